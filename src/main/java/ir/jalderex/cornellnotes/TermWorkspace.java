/*
 * Keeps a university term timetable (weekly classes and exam dates) in shared preferences and
 * draws it both as an embedded home section and as full-screen term screens. Every entry point
 * reads the whole stored JSON array through terms(), changes term objects inside that same array
 * in memory, then writes the whole array back through save(). renderInto draws the home section
 * and redraws itself through the caller's rerender callback. show, showArchive, createTerm and
 * showTerm open full screens, and each screen is dismissed and rebuilt after an edit. The class
 * and exam editors share the panel, field, spinner and form helpers, and form's dialog must exist
 * before the delete button inside the panel is used.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Term records are JSON objects with name, first, last, classes and exams; first and last are day
 * numbers, since the code adds 7 to them to step a week and i to step a day.
 */
final class TermWorkspace {
    /**
     * Seven day labels indexed 0 to 6; a class's stored day is an index into this array, and index
     * i is drawn at day week + i.
     */
    private static final String[] DAYS = {"شنبه", "یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};
    /**
     * Stored frequency codes, in the same order as the frequency spinner's three labels, so a
     * spinner position maps straight to a code and back.
     */
    private static final String[] FREQ = {"all", "odd", "even"};

    private final Activity activity;
    /**
     * Shared view factory used for sizes, colours, texts, rows and buttons throughout; it is built
     * here from the activity and a fresh theme.
     */
    private final JazveViews ui;
    private final Typeface regular;
    /**
     * Callback used by the term screen's menu to open the session list for a term name and its
     * first and last day numbers.
     */
    private final Sessions sessions;
    /**
     * Preferences file "university-terms"; the single key "terms" holds the whole serialized term
     * array.
     */
    private final SharedPreferences prefs;
    /**
     * Validation body for form(): it may throw JSONException or IllegalArgumentException, and form
     * keeps the dialog open and shows the message when it does.
     */
    interface Save { void run() throws JSONException; }
    /**
     * Receives the course (term) name together with the term's first and last day numbers.
     */
    interface Sessions { void open(String course, long first, long last); }

    /** Whether the home view shows the classes tab rather than the exams tab. */
    private boolean showClassesTab = true;
    /** First day (shanbe) of the week currently shown on the home strip. */
    private long homeWeekStart = -1L;

    TermWorkspace(Activity activity, Typeface typeface, Sessions sessions) {
        this.activity = activity;
        this.ui = new JazveViews(activity, new JazveTheme(activity));
        this.regular = typeface;
        this.sessions = sessions;
        // Private mode keeps this preferences file to this app; each read parses it again, so no
        // term list is cached between calls.
        prefs = activity.getSharedPreferences("university-terms", Context.MODE_PRIVATE);
    }

    /**
     * Renders the home tab's term view into `root` in place. Picks the term that
     * covers today, else the latest term, and shows the selected week — or a call
     * to action when no term exists yet.
     */
    void renderInto(LinearLayout root, Runnable rerender) {
        // The view is rebuilt from scratch on every call, so all state that must survive a
        // rerender lives in the two fields above.
        root.removeAllViews();
        root.setPaddingRelative(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(24));
        SpiralUi tUi = new SpiralUi(activity, ui.theme);
        JSONArray terms = terms();
        long today = AcademicTerm.today();
        JSONObject term = null;
        // Scans from newest to oldest, so when terms overlap the last-added term that covers today
        // wins.
        for (int i = terms.length() - 1; i >= 0; i--) {
            JSONObject t = terms.optJSONObject(i);
            if (t != null && today >= t.optLong("first") && today <= t.optLong("last")) {
                term = t;
                break;
            }
        }
        // With no term covering today, the last-added term is shown instead, even when it has
        // already ended.
        if (term == null && terms.length() > 0) {
            JSONObject latest = terms.optJSONObject(terms.length() - 1);
            if (latest != null) term = latest;
        }
        // No terms at all: draws a call-to-action card and returns without drawing the week strip
        // or the lists.
        if (term == null) {
            LinearLayout empty = ui.column();
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setBackground(ui.bordered(
                    ui.theme.dark ? ui.theme.surface : 0xFFFFFDF7, ui.theme.dark ? ui.theme.line : 0xFFD5C3A2, 1f, 16));
            empty.setPadding(ui.dp(24), ui.dp(32), ui.dp(24), ui.dp(28));
            empty.addView(new JazveIcon(activity, JazveIcon.Kind.CALENDAR, ui.theme.dark ? ui.theme.accentText : 0xFFC3491B), new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)));
            TextView emptyTitle = tUi.display("برنامه هفتگی و امتحان ها", 18f);
            emptyTitle.setGravity(Gravity.CENTER);
            empty.addView(emptyTitle, ui.margin(14));
            TextView hint = ui.text("کلاس ها و تاریخ امتحان های این ترم را یک جا ثبت کن تا یادت نرود.", 13.5f, false);
            hint.setTextColor(ui.theme.muted);
            hint.setGravity(Gravity.CENTER);
            empty.addView(hint, ui.margin(6));
            // The quick-start button creates a term running from this week's start to 120 days
            // later, with empty class and exam arrays; it saves and then rerenders so the new term
            // is picked up by the scan above.
            empty.addView(tUi.primary("شروع برنامه ترم", () -> {
                try {
                    long first = AcademicTerm.weekStart(today);
                    terms.put(new JSONObject().put("name", "ترم جاری")
                            .put("first", first).put("last", first + 120L)
                            .put("classes", new JSONArray()).put("exams", new JSONArray()));
                    save(terms);
                    rerender.run();
                } catch (JSONException ignored) {
                }
            }), ui.margin(20));
            root.addView(empty, ui.margin(16));
            return;
        }
        long first = term.optLong("first");
        long last = term.optLong("last");
        // Resets the remembered week whenever it lies before the term's first week or after its
        // last day, which the initial -1 does for non-negative day numbers. Today is clamped into
        // [first, last] first, so today before the term gives the first week and today after it
        // gives the week holding the last day.
        if (homeWeekStart < AcademicTerm.weekStart(first) || homeWeekStart > last) homeWeekStart = AcademicTerm.weekStart(Math.max(first, Math.min(today, last)));
        long week = homeWeekStart;
        final JSONObject currentTerm = term;
        // The week number drives both the odd/even label in the title and which classes meet this
        // week.
        int weekNo = AcademicTerm.week(first, week);
        // The second slash-separated part of the formatted date is read as the month and the first
        // as the year.
        String[] parts = AcademicTerm.persian(week).split("/");
        String[] months = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
        int month = 1;
        // Unparsable or out-of-range months fall back to the range 1 to 12, so months[month - 1]
        // can never be indexed out of bounds.
        try { month = Math.max(1, Math.min(12, Integer.parseInt(asciiDigits(parts[1])))); } catch (Exception ignored) { }
        // An even weekNo picks the first parity label and an odd one picks the second; for example
        // weekNo 3 gives the second.
        String title = months[month - 1] + " " + parts[0] + " · هفته " + (weekNo % 2 == 0 ? "زوج" : "فرد");
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(tUi.display(title, 14.5f), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Previous-week link only while the shown week is after the term's first week; it moves
        // homeWeekStart back 7 days and redraws.
        if (week > AcademicTerm.weekStart(first)) {
            TextView previousWeek = ui.text("هفته قبل", 12f, true);
            previousWeek.setTextColor(ui.theme.muted);
            previousWeek.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8)); previousWeek.setMinHeight(ui.dp(48)); previousWeek.setOnClickListener(v -> { homeWeekStart = week - 7L; rerender.run(); }); head.addView(previousWeek);
        }
        // Next-week link only while the following week starts on or before the last day; for
        // example week = last - 3 hides it, because week + 7 > last.
        if (week + 7L <= last) {
            TextView nextWeek = ui.text("هفته بعد", 12f, true);
            nextWeek.setTextColor(ui.theme.dark ? ui.theme.accentText : 0xFFC3491B);
            nextWeek.setPadding(ui.dp(10), ui.dp(8), ui.dp(4), ui.dp(8)); nextWeek.setMinHeight(ui.dp(48)); nextWeek.setOnClickListener(v -> { homeWeekStart = week + 7L; rerender.run(); }); head.addView(nextWeek);
        }
        root.addView(head, ui.margin(4));
        LinearLayout strip = ui.row();
        strip.setPadding(ui.dp(6), ui.dp(12), ui.dp(6), ui.dp(12));
        strip.setBackground(ui.shape(ui.theme.dark ? ui.theme.surface : 0xFFFFFFFF, 22));
        strip.setElevation(ui.dp(ui.theme.dark ? 0 : 2));
        // Seven cells for days week through week + 6; the day number is the third slash-separated
        // part of the formatted date.
        for (int i = 0; i < DAYS.length; i++) {
            long day = week + i;
            String dayNumber = AcademicTerm.persian(day).split("/")[2];
            // Drops a single leading zero digit so a day such as 05 is shown as 5; a lone zero is
            // left as it is.
            if (dayNumber.startsWith("۰") && dayNumber.length() > 1) dayNumber = dayNumber.substring(1);
            // Today's cell is filled and bold; the comparison is exact because both sides are day
            // numbers.
            boolean isToday = day == today;
            LinearLayout cell = ui.column();
            cell.setGravity(Gravity.CENTER);
            TextView dayName = ui.text(DAYS[i], 9.5f, false);
            dayName.setTextColor(ui.theme.muted);
            dayName.setGravity(Gravity.CENTER);
            dayName.setSingleLine(true);
            TextView dayNumberView = ui.text(dayNumber, 13.5f, isToday);
            dayNumberView.setGravity(Gravity.CENTER);
            if (isToday) {
                dayNumberView.setTextColor(0xFFFFFFFF);
                dayNumberView.setBackground(ui.shape(0xFFC3491B, 16));
            } else {
                dayNumberView.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFF15201B);
            }
            cell.addView(dayName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(ui.dp(30), ui.dp(30));
            numberParams.topMargin = ui.dp(5);
            cell.addView(dayNumberView, numberParams);
            strip.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(strip, ui.margin(10));
        // The toggle only redraws when the selection actually changes, and the choice is kept in
        // showClassesTab across rerenders.
        root.addView(tUi.segmentedToggle("کلاس ها", "امتحان ها", showClassesTab, on -> {
            if (showClassesTab != on) {
                showClassesTab = on;
                rerender.run();
            }
        }), ui.margin(14));
        if (showClassesTab) {
            List<JSONObject> classes = new ArrayList<>();
            JSONArray classArray = term.optJSONArray("classes");
            // Keeps only the classes whose stored frequency meets this week's number; null entries
            // are skipped.
            for (int i = 0; classArray != null && i < classArray.length(); i++) {
                JSONObject item = classArray.optJSONObject(i);
                if (item != null && AcademicTerm.meets(item.optString("frequency"), weekNo)) classes.add(item);
            }
            // Sorts by day index, then by the time string; times are saved zero-padded as HH:MM,
            // so string order matches clock order.
            classes.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("day")).thenComparing(item -> item.optString("time")));
            // The empty card appears only when no class meets this week, even if the term has
            // classes on other weeks.
            if (classes.isEmpty()) {
                LinearLayout classEmpty = ui.column();
                classEmpty.setGravity(Gravity.CENTER_HORIZONTAL);
                classEmpty.setPadding(ui.dp(24), ui.dp(32), ui.dp(24), ui.dp(28));
                classEmpty.setBackground(ui.shape(ui.theme.dark ? ui.theme.surface : 0xFFEBF2EA, 24));
                FrameLayout iconBubble = new FrameLayout(activity);
                iconBubble.setBackground(ui.shape(ui.theme.dark ? ui.theme.raised : 0xFFD6E6D4, 28));
                iconBubble.addView(new JazveIcon(activity, JazveIcon.Kind.EMOJI_COFFEE, ui.theme.dark ? ui.theme.accentText : 0xFFC3491B), new FrameLayout.LayoutParams(ui.dp(26), ui.dp(26), Gravity.CENTER));
                classEmpty.addView(iconBubble, new LinearLayout.LayoutParams(ui.dp(56), ui.dp(56)));
                TextView classEmptyTitle = tUi.display("هفته ات فعلا خالی است", 16f);
                classEmptyTitle.setGravity(Gravity.CENTER);
                classEmpty.addView(classEmptyTitle, ui.margin(14));
                TextView classEmptyHint = ui.text("ساعت کلاس های ترم را اضافه کن تا همیشه جلوی چشمت باشد.", 12.5f, false);
                classEmptyHint.setTextColor(ui.theme.muted);
                classEmptyHint.setGravity(Gravity.CENTER);
                classEmpty.addView(classEmptyHint, ui.margin(4));
                // Every edit from the home view goes through editEventEmbedded with the live terms
                // array and the chosen term object, so a save changes what terms() returns on the
                // rerender.
                classEmpty.addView(tUi.greenPill(JazveIcon.Kind.PLUS, "افزودن کلاس", 14f, 44, () -> editEventEmbedded(terms, currentTerm, false, null, rerender)), ui.margin(18));
                root.addView(classEmpty, ui.margin(16));
            } else {
                LinearLayout classList = ui.listGroup();
                for (JSONObject item : classes) {
                    // Clamps a bad stored day into 0 to 6 for display only; the record itself
                    // stays unchanged.
                    int day = Math.max(0, Math.min(DAYS.length - 1, item.optInt("day")));
                    String time = SpiralUi.persianDigits(item.optString("time"));
                    addEditableEvent(classList, JazveIcon.Kind.CLOCK, item.optString("course"),
                            DAYS[day] + " · " + time, () -> editEventEmbedded(terms, currentTerm, false, item, rerender));
                }
                root.addView(classList, ui.margin(10));
                root.addView(tUi.primary("افزودن کلاس", () -> editEventEmbedded(terms, currentTerm, false, null, rerender)), ui.margin(16));
            }
        } else {
            // The exams tab lists every exam of the term, whatever week is shown, sorted by date
            // and then by time.
            JSONArray allExams = term.optJSONArray("exams");
            List<JSONObject> allExamList = new ArrayList<>();
            for (int j = 0; allExams != null && j < allExams.length(); j++) {
                JSONObject item = allExams.optJSONObject(j);
                if (item != null) allExamList.add(item);
            }
            allExamList.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("date")).thenComparing(item -> item.optString("time")));
            if (allExamList.isEmpty()) {
                LinearLayout examEmpty = ui.column();
                examEmpty.setGravity(Gravity.CENTER_HORIZONTAL);
                examEmpty.setPadding(ui.dp(24), ui.dp(32), ui.dp(24), ui.dp(28));
                examEmpty.setBackground(ui.shape(ui.theme.dark ? ui.theme.surface : 0xFFEFEBF6, 24));
                FrameLayout iconBubble = new FrameLayout(activity);
                iconBubble.setBackground(ui.shape(ui.theme.dark ? ui.theme.raised : 0xFFDFD5EE, 28));
                iconBubble.addView(new JazveIcon(activity, JazveIcon.Kind.EMOJI_NIGHT_STUDY, ui.theme.dark ? ui.theme.accentText : 0xFF49326E), new FrameLayout.LayoutParams(ui.dp(26), ui.dp(26), Gravity.CENTER));
                examEmpty.addView(iconBubble, new LinearLayout.LayoutParams(ui.dp(56), ui.dp(56)));
                TextView examEmptyTitle = tUi.display("هنوز امتحانی ثبت نشده", 16f);
                examEmptyTitle.setGravity(Gravity.CENTER);
                examEmpty.addView(examEmptyTitle, ui.margin(14));
                TextView examEmptyHint = ui.text("تاریخ میان ترم و پایان ترم ها را همین جا نگهدار.", 12.5f, false);
                examEmptyHint.setTextColor(ui.theme.muted);
                examEmptyHint.setGravity(Gravity.CENTER);
                examEmpty.addView(examEmptyHint, ui.margin(4));
                examEmpty.addView(tUi.greenPill(JazveIcon.Kind.PLUS, "افزودن امتحان", 14f, 44, () -> editEventEmbedded(terms, currentTerm, true, null, rerender)), ui.margin(18));
                root.addView(examEmpty, ui.margin(16));
            } else {
                LinearLayout examList = ui.listGroup();
                for (JSONObject item : allExamList) {
                    // The exam's day number is formatted as a full date for the detail line.
                    String date = AcademicTerm.persian(item.optLong("date"));
                    String time = SpiralUi.persianDigits(item.optString("time"));
                    addEditableEvent(examList, JazveIcon.Kind.CALENDAR, item.optString("course"),
                            date + " · " + time, () -> editEventEmbedded(terms, currentTerm, true, item, rerender));
                }
                root.addView(examList, ui.margin(10));
                root.addView(tUi.primary("افزودن امتحان", () -> editEventEmbedded(terms, currentTerm, true, null, rerender)), ui.margin(16));
            }
        }
    }

    /** Stable editable home row with one action and a discoverable pencil. */
    private void addEditableEvent(LinearLayout card, JazveIcon.Kind kind, String title, String detail, Runnable edit) {
        // Separator lines go only between rows, never before the first one in the card.
        if (card.getChildCount() > 0) {
            View separator = new View(activity);
            separator.setBackgroundColor(ui.theme.line);
            card.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        LinearLayout row = ui.listAction(kind, title, detail, JazveIcon.Kind.EDIT, edit);
        // The spoken label names the edit action with the title and detail, because the row's
        // pencil is only an icon.
        row.setContentDescription("ویرایش " + title + "، " + detail);
        card.addView(row);
    }

    /** Event editor for the home view; re-renders the home view after a change. */
    private void editEventEmbedded(JSONArray terms, JSONObject term, boolean exam, JSONObject item, Runnable rerender) {
        // Builds the same editor as editEvent, but when done it calls rerender instead of
        // reopening a term screen.
        LinearLayout c = panel();
        EditText course = field(c, "نام درس");
        EditText time = field(c, "ساعت آغاز، مثل 08:30");
        EditText date = null;
        Spinner day = null;
        // Exams get a date field and classes get a day spinner; exactly one of date and day stays
        // null, and the later code branches on that.
        if (exam) date = field(c, "تاریخ شمسی امتحان");
        else day = spinner(c, DAYS);
        // The frequency spinner exists only for classes, and its positions line up with FREQ.
        Spinner freq = !exam ? spinner(c, new String[]{"هر هفته", "هفته فرد", "هفته زوج"}) : null;
        // New exams default to today's date; existing ones show their stored date.
        if (date != null) date.setText(AcademicTerm.persian(item == null ? AcademicTerm.today() : item.optLong("date")));
        if (item != null) {
            course.setText(item.optString("course"));
            time.setText(item.optString("time"));
            if (day != null) {
                // Restores the stored day index; the frequency loop leaves position 0 when the
                // stored code matches no FREQ entry.
                day.setSelection(item.optInt("day"));
                for (int i = 0; i < FREQ.length; i++) if (FREQ[i].equals(item.optString("frequency"))) freq.setSelection(i);
            }
        }
        // The delete action appears only when an existing record is being edited.
        final JSONObject target = item;
        if (target != null) {
            c.addView(action(exam ? "حذف این امتحان" : "حذف این کلاس", () -> {
                JazveDialogs.builder(activity, ui.theme).setTitle("حذف از برنامه ترم")
                        .setNegativeButton("لغو", null).setPositiveButton("حذف", (x, y) -> {
                            // Finds the record by object identity: item came from this same term's
                            // array in memory, so == locates the exact entry, even among
                            // duplicates with equal content.
                            JSONArray array = term.optJSONArray(exam ? "exams" : "classes");
                            for (int i = 0; array != null && i < array.length(); i++) {
                                if (array.optJSONObject(i) == target) { array.remove(i); break; }
                            }
                            // After removing, the whole array is saved, then the editor dialog
                            // stored in the panel's tag by form() is dismissed and the home view
                            // is redrawn.
                            save(terms);
                            ((AlertDialog) c.getTag()).dismiss();
                            rerender.run();
                        }).show();
            }));
        }
        final EditText finalTime = time;
        final EditText finalDate = date;
        final Spinner finalDay = day;
        final Spinner finalFreq = freq;
        // The save body runs inside form's button handler; any exception thrown here keeps the
        // editor open with its message shown.
        form(exam ? "امتحان" : "کلاس هفتگی", c, () -> {
            String cleanCourse = course.getText().toString().trim();
            // Converts any Unicode decimal digits to ASCII before matching, so times typed with
            // Persian digits pass the check.
            String clock = asciiDigits(finalTime.getText().toString().trim());
            // Accepts H:MM or HH:MM with hours 0 to 23; for example 8:30 and 23:59 pass, while
            // 24:00 and 8:5 fail.
            if (cleanCourse.isEmpty() || !clock.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]"))
                throw new IllegalArgumentException("نام درس و ساعت معتبر را وارد کن.");
            // Pads a one-digit hour, so 8:30 is stored as 08:30; this keeps the sorting by time
            // string correct.
            if (clock.length() == 4) clock = "0" + clock;
            // Edits change the existing JSON object in place; only new records are appended
            // further down.
            JSONObject row = target == null ? new JSONObject() : target;
            // parsePersian runs only for exams; whatever it throws on a bad date reaches form's
            // handler.
            long when = exam ? AcademicTerm.parsePersian(finalDate.getText().toString()) : 0;
            row.put("course", cleanCourse).put("time", clock);
            if (exam) row.put("date", when);
            else row.put("day", finalDay.getSelectedItemPosition())
                .put("frequency", FREQ[finalFreq.getSelectedItemPosition()]);
            // getJSONArray throws JSONException when the term lacks the array, and form reports
            // that as a toast.
            if (target == null) term.getJSONArray(exam ? "exams" : "classes").put(row);
            save(terms);
            // Redraws the home view; the dialog itself is closed by form after this body returns
            // without throwing.
            rerender.run();
        });
    }

    /**
     * Opens the full-screen term view for the newest term covering today, at today's week; with no
     * such term it opens the term list.
     */
    void show() {
        JSONArray terms = terms();
        long today = AcademicTerm.today();
        for (int i = terms.length() - 1; i >= 0; i--) {
            JSONObject value = terms.optJSONObject(i);
            if (value != null && today >= value.optLong("first") && today <= value.optLong("last")) {
                showTerm(terms, value, AcademicTerm.weekStart(today));
                return;
            }
        }
        // Reached only when no stored term covers today, including when there are no terms at all.
        showArchive(terms);
    }

    /**
     * Public entry point that reads the terms fresh from preferences.
     */
    void showArchive() { showArchive(terms()); }

    /**
     * Lists terms newest first, each tagged current or archived by whether today falls within its
     * first and last days.
     */
    private void showArchive(JSONArray terms) {
        LinearLayout panel = panel();
        SpiralUi sUi = new SpiralUi(activity, ui.theme);
        Dialog screen = sUi.screenDialog(activity);
        // The screen is dismissed before the new-term form opens, so the two never stack.
        panel.addView(action("＋ ترم جدید", () -> { screen.dismiss(); createTerm(terms); }));
        if (terms.length() == 0) panel.addView(label("برای برنامه هفتگی و آرشیو جلسات، اول یک ترم بساز."));
        // Tapping a term opens its screen at the week of today clamped into the term's range.
        for (int i = terms.length() - 1; i >= 0; i--) {
            JSONObject value = terms.optJSONObject(i);
            if (value != null) {
                long today = AcademicTerm.today();
                boolean current = today >= value.optLong("first")
                        && today <= value.optLong("last");
                String dates = AcademicTerm.persian(value.optLong("first"))
                        + " تا " + AcademicTerm.persian(value.optLong("last"));
                panel.addView(action(value.optString("name") + (current ? " · ترم جاری" : " · بایگانی")
                        + "\n" + dates, () -> {
                    screen.dismiss();
                    showTerm(terms, value, AcademicTerm.weekStart(Math.max(value.optLong("first"), Math.min(today, value.optLong("last")))));
                }));
            }
        }
        sUi.showScreen(screen, "برنامه ترم", panel, null);
    }

    /**
     * New-term form prefilled with today as the start and today plus 16 weeks (112 days) as the
     * end.
     */
    private void createTerm(JSONArray terms) {
        LinearLayout panel = panel();
        EditText name = field(panel, "نام ترم");
        EditText first = field(panel, "شروع شمسی");
        first.setText(AcademicTerm.persian(AcademicTerm.today()));
        EditText last = field(panel, "پایان شمسی");
        last.setText(AcademicTerm.persian(AcademicTerm.today() + 16L * 7L));
        form("ترم جدید", panel, () -> {
            // Checks the trimmed name, so a name made only of spaces is refused here.
            if (name.getText().toString().trim().isEmpty()) throw new IllegalArgumentException("نام ترم را وارد کن.");
            long start = AcademicTerm.parsePersian(first.getText().toString());
            long end = AcademicTerm.parsePersian(last.getText().toString());
            // Rejects an end before the start or a span over 370 days; for example start 100 and
            // end 480 is a 380-day span and is refused.
            if (end < start || end - start > 370) throw new IllegalArgumentException("بازه ترم را بررسی کن.");
            JSONObject value = new JSONObject().put("name", name.getText().toString().trim())
                    .put("first", start).put("last", end).put("classes", new JSONArray()).put("exams", new JSONArray());
            // The new term is appended last, which makes it the first match in the newest-first
            // scans when it covers today.
            terms.put(value);
            save(terms);
            // Opens the new term at the week that holds its start day.
            showTerm(terms, value, AcademicTerm.weekStart(start));
        });
    }

    /**
     * Draws one week of a term as a full screen, with a header, a day strip, a lined timetable of
     * that week's classes and a hidden exam list; its menu steps between weeks by dismissing this
     * screen and calling itself again.
     */
    private void showTerm(JSONArray terms, JSONObject term, long week) {
        long first = term.optLong("first");
        long last = term.optLong("last");
        // Week number used for the parity label and the class frequency filter.
        int weekNo = AcademicTerm.week(first, week);
        LinearLayout panel = panel();
        SpiralUi sUi = new SpiralUi(activity, ui.theme);
        Dialog screen = sUi.screenDialog(activity);
        panel.setPaddingRelative(ui.dp(14), ui.dp(18), ui.dp(14), ui.dp(20));
        LinearLayout headerRow = ui.row();
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleColumn = ui.column();
        titleColumn.addView(sUi.display("برنامه ترم", 26f));
        View rule = new View(activity);
        rule.setBackgroundColor(ui.theme.dark ? ui.theme.accent : 0xFFC3491B);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(ui.dp(116), ui.dp(2));
        ruleParams.topMargin = ui.dp(4);
        titleColumn.addView(rule, ruleParams);
        headerRow.addView(titleColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View inkDivider = new View(activity);
        inkDivider.setBackgroundColor(ui.theme.dark ? ui.theme.line : 0xFFA59984);
        LinearLayout.LayoutParams inkParams = new LinearLayout.LayoutParams(Math.max(1, ui.dp(1)), ui.dp(34));
        inkParams.setMarginEnd(ui.dp(10));
        headerRow.addView(inkDivider, inkParams);
        // Month label is derived as in renderInto: the second date part names the month, with a
        // fallback to 1.
        String[] dateParts = AcademicTerm.persian(week).split("/");
        String[] monthNames = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
        int monthNumber = 1;
        try { monthNumber = Math.max(1, Math.min(12, Integer.parseInt(asciiDigits(dateParts[1])))); } catch (Exception ignored) { }
        String monthLabel = monthNames[monthNumber - 1] + " " + dateParts[0];
        TextView weekInfo = ui.text(monthLabel + "\nهفته " + (weekNo % 2 == 0 ? "زوج" : "فرد"), 12f, false);
        weekInfo.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFFC3491B);
        weekInfo.setGravity(Gravity.CENTER);
        weekInfo.setLineSpacing(0, 1.25f);
        headerRow.addView(weekInfo);
        panel.addView(headerRow);
        LinearLayout strip = ui.row();
        strip.setBackground(ui.bordered(0, ui.theme.dark ? ui.theme.line : 0xFFCCBCA0, .8f, 0));
        long today = AcademicTerm.today();
        // Same seven-day strip as on the home view; cells after the first get a thin border to
        // draw column lines.
        for (int i = 0; i < DAYS.length; i++) {
            long day = week + i;
            String dayNumber = AcademicTerm.persian(day).split("/")[2];
            if (dayNumber.startsWith("۰") && dayNumber.length() > 1) dayNumber = dayNumber.substring(1);
            boolean isToday = day == today;
            LinearLayout cell = ui.column();
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(ui.dp(1), ui.dp(6), ui.dp(1), ui.dp(8));
            if (i > 0) cell.setBackground(ui.bordered(0, ui.theme.dark ? ui.theme.line : 0x66CCBCA0, .5f, 0));
            TextView dayName = ui.text(DAYS[i], 9.5f, false);
            dayName.setTextColor(ui.theme.dark ? ui.theme.muted : 0xFF474136);
            dayName.setGravity(Gravity.CENTER);
            dayName.setSingleLine(true);
            TextView dateText = ui.text(dayNumber, 13.5f, isToday);
            dateText.setGravity(Gravity.CENTER);
            if (isToday) {
                dateText.setTextColor(0xFFFFF4E5);
                dateText.setBackground(ui.shape(0xFFB83227, 16));
            } else {
                dateText.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFF201D16);
            }
            cell.addView(dayName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(20)));
            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(ui.dp(28), ui.dp(28));
            dateParams.topMargin = ui.dp(4);
            cell.addView(dateText, dateParams);
            strip.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        panel.addView(strip, ui.margin(16));
        LinearLayout schedule = ui.column();
        int gridColor = ui.theme.dark ? ui.theme.line : 0xFFC4B395;
        View topLine = new View(activity);
        topLine.setBackgroundColor(gridColor);
        schedule.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ui.dp(1))));
        // Classes are filtered by frequency and sorted by day and then time, as on the home view.
        List<JSONObject> classes = new ArrayList<>();
        JSONArray classArray = term.optJSONArray("classes");
        for (int i = 0; classArray != null && i < classArray.length(); i++) {
            JSONObject item = classArray.optJSONObject(i);
            if (item != null && AcademicTerm.meets(item.optString("frequency"), weekNo)) classes.add(item);
        }
        classes.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("day")).thenComparing(item -> item.optString("time")));
        for (JSONObject item : classes) {
            int dayIndex = item.optInt("day");
            // Unlike the home view, classes with an out-of-range day are skipped here rather than
            // clamped.
            if (dayIndex < 0 || dayIndex >= DAYS.length) continue;
            long day = week + dayIndex;
            // A class is only drawn when its actual day falls inside the term, so the first and
            // last weeks may show fewer rows.
            if (day >= first && day <= last) {
                LinearLayout classRow = ui.row();
                classRow.setMinimumHeight(ui.dp(56));
                String time = item.optString("time");
                // Turns each ASCII digit into the matching Persian digit by offset from the
                // Persian zero, since those ten digits are consecutive code points.
                for (int digit = 0; digit < 10; digit++) time = time.replace((char) ('0' + digit), (char) ('۰' + digit));
                TextView clock = ui.text(time, 14f, false);
                clock.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFF2C2922);
                clock.setGravity(Gravity.CENTER);
                // Forces left-to-right direction so the hour stays before the minutes inside the
                // right-to-left layout.
                clock.setTextDirection(View.TEXT_DIRECTION_LTR);
                classRow.addView(clock, new LinearLayout.LayoutParams(ui.dp(58), ViewGroup.LayoutParams.MATCH_PARENT));
                View verticalDivider = new View(activity);
                verticalDivider.setBackgroundColor(gridColor);
                classRow.addView(verticalDivider, new LinearLayout.LayoutParams(Math.max(1, ui.dp(1)), ViewGroup.LayoutParams.MATCH_PARENT));
                TextView course = sUi.display(item.optString("course"), 16f);
                course.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                course.setPaddingRelative(ui.dp(14), ui.dp(10), ui.dp(6), ui.dp(10));
                classRow.addView(course, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                classRow.setContentDescription(DAYS[dayIndex] + "، " + time + "، " + item.optString("course"));
                classRow.setFocusable(true);
                // Tapping a class opens editEvent with this screen as parent, so saving or
                // deleting dismisses it and reopens the same week.
                classRow.setOnClickListener(v -> editEvent(terms, term, week, false, item, screen));
                schedule.addView(classRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(56)));
                View bottomLine = new View(activity);
                bottomLine.setBackgroundColor(gridColor);
                schedule.addView(bottomLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ui.dp(1))));
            }
        }
        // The placeholder row depends on the filtered list; classes dropped by the day checks
        // above don't add it.
        if (classes.isEmpty()) {
            LinearLayout emptyRow = ui.row();
            emptyRow.setMinimumHeight(ui.dp(54));
            emptyRow.addView(new View(activity), new LinearLayout.LayoutParams(ui.dp(58), ViewGroup.LayoutParams.MATCH_PARENT));
            View middleDivider = new View(activity);
            middleDivider.setBackgroundColor(gridColor);
            emptyRow.addView(middleDivider, new LinearLayout.LayoutParams(Math.max(1, ui.dp(1)), ViewGroup.LayoutParams.MATCH_PARENT));
            TextView label = ui.text("برای این هفته کلاسی ثبت نشده است", 13.5f, false);
            label.setTextColor(ui.theme.muted);
            label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            label.setPaddingRelative(ui.dp(14), 0, ui.dp(6), 0);
            emptyRow.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            schedule.addView(emptyRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(54)));
            View bottomEmptyLine = new View(activity);
            bottomEmptyLine.setBackgroundColor(gridColor);
            schedule.addView(bottomEmptyLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ui.dp(1))));
        }
        // Adds blank ruled rows so the page looks filled: max(5, 8 - n) for n filtered classes, so
        // 2 classes give 6 rows and 4 or more give 5.
        int displayCount = Math.max(5, 8 - classes.size());
        for (int row = 0; row < displayCount; row++) {
            LinearLayout ghost = ui.row();
            ghost.addView(new View(activity), new LinearLayout.LayoutParams(ui.dp(58), ui.dp(46)));
            View line = new View(activity);
            line.setBackgroundColor(gridColor);
            ghost.addView(line, new LinearLayout.LayoutParams(Math.max(1, ui.dp(1)), ui.dp(46)));
            ghost.addView(new View(activity), new LinearLayout.LayoutParams(0, ui.dp(46), 1));
            schedule.addView(ghost);
            View bottom = new View(activity);
            bottom.setBackgroundColor(gridColor);
            schedule.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ui.dp(1))));
        }
        panel.addView(schedule, ui.margin(16));
        LinearLayout examPanel = ui.column();
        // The exam list starts hidden and is shown only through toggleExams.
        examPanel.setVisibility(View.GONE);
        examPanel.setPadding(0, ui.dp(12), 0, 0);
        JSONArray examArray = term.optJSONArray("exams");
        List<JSONObject> exams = new ArrayList<>();
        for (int i = 0; examArray != null && i < examArray.length(); i++) {
            JSONObject item = examArray.optJSONObject(i);
            if (item != null) exams.add(item);
        }
        // Exams are sorted by date and then by time; all of the term's exams are listed, not just
        // this week's.
        exams.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("date"))
                .thenComparing(item -> item.optString("time")));
        // The exam time is shown as stored here, without the digit conversion used for class rows.
        for (JSONObject item : exams) examPanel.addView(sUi.ruledAction(JazveIcon.Kind.CALENDAR, item.optString("course"),
                AcademicTerm.persian(item.optLong("date")) + " · " + item.optString("time"),
                () -> editEvent(terms, term, week, true, item, screen)));
        examPanel.addView(sUi.outlinedAction(JazveIcon.Kind.PLUS, "افزودن امتحان",
            () -> editEvent(terms, term, week, true, null, screen)), ui.margin(8));
        panel.addView(examPanel);
        LinearLayout screenContent = ui.row();
        screenContent.setGravity(Gravity.TOP);
        panel.setBackground(SpiralUi.paper(ui.theme, false));
        // Flips the exam list's visibility; after showing it, the scroll request is posted so it
        // runs after layout, when width and height are measured.
        Runnable toggleExams = () -> {
            boolean showExams = examPanel.getVisibility() != View.VISIBLE;
            examPanel.setVisibility(showExams ? View.VISIBLE : View.GONE);
            if (showExams) examPanel.post(() -> examPanel.requestRectangleOnScreen(
                    new Rect(0, 0, examPanel.getWidth(), examPanel.getHeight())));
        };
        // Light theme puts a side spine that opens the exams; dark theme adds a row inside the
        // panel instead.
        if (!ui.theme.dark) screenContent.addView(sUi.termSpine("امتحان ها", toggleExams), new LinearLayout.LayoutParams(ui.dp(42), ViewGroup.LayoutParams.MATCH_PARENT));
        else panel.addView(sUi.ruledAction(JazveIcon.Kind.CALENDAR, "امتحان ها", "", toggleExams));
        screenContent.addView(panel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The menu callback builds its labels and actions as parallel lists, so the tapped index
        // picks the matching action.
        sUi.showScreen(screen, null, screenContent, null, () -> {
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            // Week navigation uses the same bounds as the home view: back while after the first
            // week, forward while week + 7 <= last.
            if (week > AcademicTerm.weekStart(first)) { labels.add("هفته قبل"); actions.add(() -> { screen.dismiss(); showTerm(terms, term, week - 7); }); }
            if (week + 7L <= last) { labels.add("هفته بعد"); actions.add(() -> { screen.dismiss(); showTerm(terms, term, week + 7); }); }
            // Adding a class keeps this screen open until the form saves, and the save then
            // reopens it.
            labels.add("افزودن کلاس هفتگی"); actions.add(() -> editEvent(terms, term, week, false, null, screen));
            // Hands the term name and its day range to the sessions callback after closing this
            // screen.
            labels.add("جلسه های این ترم"); actions.add(() -> { screen.dismiss(); sessions.open(term.optString("name"), first, last); });
            labels.add("همه ترم ها"); actions.add(() -> { screen.dismiss(); showArchive(terms); });
            JazveDialogs.builder(activity, ui.theme).setTitle("برنامه ترم")
                    .setItems(labels.toArray(new String[0]), (x, which) -> actions.get(which).run()).show();
        });
    }

    /**
     * Full-screen counterpart of editEventEmbedded; it also requires an exam's date to lie in the
     * term, and after a change it dismisses parent and reopens the same week.
     */
    private void editEvent(JSONArray terms, JSONObject term, long week, boolean exam, JSONObject item, Dialog parent) {
        LinearLayout c = panel();
        EditText course = field(c, "نام درس");
        EditText time = field(c, "ساعت آغاز، مثل 08:30");
        EditText date = null; Spinner day = null;
        if (exam) date = field(c, "تاریخ شمسی امتحان"); else day = spinner(c, DAYS);
        Spinner freq = !exam ? spinner(c, new String[] {"هر هفته", "هفته فرد", "هفته زوج"}) : null;
        // New exams default to today; that date is checked against the term range only when
        // saving.
        if (date != null) date.setText(AcademicTerm.persian(item == null ? AcademicTerm.today() : item.optLong("date")));
        if (item != null) {
            course.setText(item.optString("course"));
            time.setText(item.optString("time"));
            if (day != null) {
                day.setSelection(item.optInt("day"));
                for (int i = 0; i < FREQ.length; i++) if (FREQ[i].equals(item.optString("frequency"))) freq.setSelection(i);
            }
        }
        final JSONObject target = item;
        // Delete asks for confirmation, then removes the record by identity as in
        // editEventEmbedded.
        if (target != null) c.addView(action(exam ? "حذف این امتحان" : "حذف این کلاس", () -> {
            JazveDialogs.builder(activity, ui.theme).setTitle("حذف از برنامه ترم")
                    .setNegativeButton("لغو", null).setPositiveButton("حذف", (x, y) -> {
                        JSONArray array = term.optJSONArray(exam ? "exams" : "classes");
                        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) == target) { array.remove(i); break; }
                        // Order matters: save first, then close the editor from the panel's tag,
                        // close the old screen, and open a fresh one built from the changed term.
                        save(terms); ((AlertDialog) c.getTag()).dismiss(); parent.dismiss(); showTerm(terms, term, week);
                    }).show();
        }));
        // Copies the locals into effectively-final variables so the lambda can capture them; date,
        // day and freq may each be null depending on exam.
        final EditText finalTime = time; final EditText finalDate = date; final Spinner finalDay = day; final Spinner finalFreq = freq;
        String title = exam ? "امتحان" : "کلاس هفتگی";
        form(title, c, () -> {
            String cleanCourse = course.getText().toString().trim();
            String clock = asciiDigits(finalTime.getText().toString().trim());
            if (cleanCourse.isEmpty() || !clock.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]")) throw new IllegalArgumentException("نام درس و ساعت معتبر را وارد کن.");
            if (clock.length() == 4) clock = "0" + clock;
            JSONObject row = target == null ? new JSONObject() : target;
            long when = exam ? AcademicTerm.parsePersian(finalDate.getText().toString()) : 0;
            // Exam dates must lie within [first, last] of the term; for example a date one day
            // after last is refused with a toast.
            if (exam && (when < term.optLong("first") || when > term.optLong("last"))) throw new IllegalArgumentException("تاریخ امتحان باید داخل همین ترم باشد.");
            row.put("course", cleanCourse).put("time", clock);
            if (exam) row.put("date", when);
            else row.put("day", finalDay.getSelectedItemPosition()).put("frequency", FREQ[finalFreq.getSelectedItemPosition()]);
            // Only new records are appended; edited ones were changed in place above.
            if (target == null) term.getJSONArray(exam ? "exams" : "classes").put(row);
            // Saves the whole array, then swaps the screen for a rebuilt one; form closes the
            // editor after this returns.
            save(terms); parent.dismiss(); showTerm(terms, term, week);
        });
    }

    /**
     * Maps every character that Character.digit reads as a base-10 digit to its ASCII digit and
     * leaves the rest, so Persian digits in 08:30 become ASCII while the colon is kept.
     */
    private String asciiDigits(String source) {
        StringBuilder output = new StringBuilder();
        for (char ch : source.toCharArray()) {
            int digit = Character.digit(ch, 10);
            output.append(digit >= 0 ? (char) ('0' + digit) : ch);
        }
        return output.toString();
    }

    /**
     * Parses the stored array on every call and returns a new object each time; callers work with
     * the array they got and pass it back to save().
     */
    private JSONArray terms() {
        // A missing key gives an empty array; unparsable stored text also gives an empty one,
        // which the next save would write over the stored text.
        try { return new JSONArray(prefs.getString("terms", "[]")); }
        catch (JSONException ignored) { return new JSONArray(); }
    }
    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a terms()
     * call right after sees the change.
     */
    private void save(JSONArray terms) { prefs.edit().putString("terms", terms.toString()).apply(); }
    /**
     * Vertical right-to-left container used for forms and screens, with fixed padding in dp.
     */
    private LinearLayout panel() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout.setPaddingRelative(JozveUi.dp(activity, 20), JozveUi.dp(activity, 12), JozveUi.dp(activity, 20), JozveUi.dp(activity, 16));
        return layout;
    }
    private TextView label(String text) { return ui.text(text, 14f, false); }
    /**
     * Start-aligned button for list-style actions such as delete, new term and term rows.
     */
    private Button action(String text, Runnable click) {
        Button button = ui.button(text, false, click);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return button;
    }
    /**
     * Single-line input added to the panel with an 8dp margin.
     */
    private EditText field(LinearLayout panel, String hint) {
        EditText input = ui.input(hint);
        input.setSingleLine(true);
        // Keeps the first filter already on the input and adds a 120-character cap; any filters
        // after the first are replaced.
        input.setFilters(new InputFilter[] {input.getFilters()[0], new InputFilter.LengthFilter(120)});
        panel.addView(input, ui.margin(8));
        return input;
    }
    /**
     * Spinner in dialog mode, filled with the given labels; the selected position is the stored
     * index.
     */
    private Spinner spinner(LinearLayout panel, String[] values) {
        Spinner spinner = new Spinner(activity, Spinner.MODE_DIALOG);
        ArrayAdapter<String> adapter = new JazveArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Minimum height of 48dp for the touch target.
        spinner.setMinimumHeight(JozveUi.dp(activity, 48));
        panel.addView(spinner);
        return spinner;
    }
    /**
     * Wraps the panel in a ScrollView so long forms scroll, and adds a close button that simply
     * dismisses.
     */
    private AlertDialog.Builder dialog(String title, LinearLayout panel) {
        ScrollView scroller = new ScrollView(activity); scroller.addView(panel);
        return JazveDialogs.builder(activity, ui.theme).setTitle(title).setView(scroller)
                .setNegativeButton("بستن", null);
    }
    /**
     * Shows a dialog whose save button runs the listener and closes only when it succeeds.
     */
    private void form(String title, LinearLayout panel, Save listener) {
        // The positive listener is null here and replaced on show, because the default listener
        // would close the dialog even when validation fails.
        AlertDialog dialog = dialog(title, panel).setPositiveButton("ذخیره", null).create();
        // Stores the dialog on the panel so delete handlers inside the panel can dismiss it
        // through getTag().
        panel.setTag(dialog);
        // The button exists only once the dialog is shown, so the real click handler is attached
        // in the show listener.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                view -> {
                    // dismiss runs only if the listener returns normally; on an exception the
                    // dialog stays open with the user's input.
                    try { listener.run(); dialog.dismiss(); }
                    catch (IllegalArgumentException | JSONException error) {
                        // Shows the validation or JSON error message for a long duration; other
                        // exception types are not caught here.
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }));
        // Showing the dialog triggers the show listener, which wires up the save button.
        dialog.show();
    }
}
