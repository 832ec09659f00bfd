package ir.jalderex.cornellnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ir.jalderex.cornellnotes.stubs.community.CommunityServer;
import ir.jalderex.cornellnotes.stubs.gateway.ModelGateway;
import ir.jalderex.cornellnotes.stubs.keystore.AndroidKeyStoreStandIn;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Each study tool reached from the tools tab, computing from what is typed in. */
@RunWith(RobolectricTestRunner.class)
public class StudyToolsTest {
    Context app;
    MainActivity activity;

    @Before
    public void onboarded() {
        app = RuntimeEnvironment.getApplication();
        StudentProfile.completeOnboarding(app, "شیمی", null);
    }

    // ---- helpers shared with CalculatorsTest

    /** Text as the user reads it: bidi isolates dropped. */
    static String plain(CharSequence text) {
        return text == null ? "" : text.toString().replaceAll("[\u2066-\u2069\u200e\u200f]", "");
    }

    static List<View> views(View root, Predicate<View> match) {
        List<View> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (match.test(root)) out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i), match));
        }
        return out;
    }

    static boolean shows(View view, String label) {
        String wanted = plain(LessonText.display(label));
        return view instanceof TextView && !(view instanceof EditText)
                && (plain(((TextView) view).getText()).equals(wanted) || plain(((TextView) view).getText()).equals(label))
                || label.equals(plain(view.getContentDescription()));
    }

    static View find(View root, String label) {
        List<View> found = views(root, v -> shows(v, label));
        assertTrue("no view shows «" + label + "»", !found.isEmpty());
        return found.get(0);
    }

    static boolean has(View root, String part) {
        return !views(root, v -> v instanceof TextView && plain(((TextView) v).getText()).contains(part)).isEmpty();
    }

    static EditText field(View root, String hint) {
        List<View> found = views(root, v -> v instanceof EditText && plain(((EditText) v).getHint()).contains(hint));
        assertTrue("no field «" + hint + "»", !found.isEmpty());
        return (EditText) found.get(0);
    }

    /** Taps the view that shows label, or its nearest clickable ancestor. */
    static void click(View root, String label) {
        View view = find(root, label);
        while (!view.hasOnClickListeners() && !(view instanceof android.widget.CompoundButton)
                && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View debugRoot;
    static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!done.getAsBoolean() && debugRoot != null) for (View v : views(debugRoot, x -> x instanceof TextView)) System.out.println("DUMP " + plain(((TextView) v).getText()));
        assertTrue(what, done.getAsBoolean());
    }

    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is open", dialog);
        return dialog.getWindow().getDecorView();
    }

    static String html(View root) {
        List<View> webs = views(root, v -> v instanceof WebView);
        assertTrue("a web view", !webs.isEmpty());
        return shadowOf((WebView) webs.get(0)).getLastLoadDataWithBaseURL().data;
    }

    View screen() {
        debugRoot = activity.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** Starts the app and opens the tools tab. */
    MainActivity tools() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(screen(), JazveNavigation.LABELS[2]);
        return activity;
    }

    /** Saves a handout like a finished lesson (the bundled stoichiometry handout). */
    static JSONObject saveLesson(Context app) throws Exception {
        JSONObject lesson = new JSONObject(new String(app.getAssets().open("official_handouts/chem-stoichiometry.json")
                .readAllBytes(), StandardCharsets.UTF_8));
        lesson.put("archiveId", "lesson-chem").put("createdAt", System.currentTimeMillis());
        LessonArchive.open(app).save(lesson);
        return lesson;
    }

    /** Starts the model gateway stand-in and points the app's processing setting at it. */
    ModelGateway gateway() throws Exception {
        ModelGateway gateway = ModelGateway.start("test-key");
        app.getSharedPreferences(JozveshoEngine.PREFS, Context.MODE_PRIVATE).edit()
                .putString(JozveshoEngine.KEY_BASE_URL, gateway.baseUrl())
                .putString(JozveshoEngine.KEY_API_KEYS, "test-key").commit();
        return gateway;
    }

    // ---- jobs

    @Test
    public void toolsHubOpensTheToolsItLists() throws Exception {
        saveLesson(app);
        tools();
        assertTrue(has(screen(), "شیمی عمومی"));
        click(screen(), "تغییر جزوه");
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(0);
        idle();
        assertEquals(LessonArchive.open(app).list("", "", 0, 1).get(0).id,
                app.getSharedPreferences("study-tools", Context.MODE_PRIVATE).getString("activeLesson", ""));
        for (String tile : new String[]{"فلش\u200cکارت هوشمند", "آزمون تمرینی", "پرسش از جزوه", "نقشه مفهومی",
                "مرور شب امتحان", "بانک منابع و مراجع", "پادکست کلاسی", "برنامه ریز مطالعه و یادآور روزانه"}) {
            find(screen(), tile);
        }
        click(screen(), "فرمول و محاسبه");
        assertTrue(has(dialog(), "فرمول ها و محاسبات علمی"));
        ShadowDialog.getLatestDialog().dismiss();
        click(screen(), "برنامه ریز مطالعه و یادآور روزانه");
        find(screen(), "افزودن امتحان");
        click(screen(), "‹ ابزارها");
        find(screen(), "فرمول و محاسبه");
    }

    @Test
    public void flashcardsFromASavedLessonAreGradedAndScheduled() throws Exception {
        saveLesson(app);
        tools();
        click(screen(), "فلش\u200cکارت هوشمند");
        assertTrue(has(screen(), "۴ کارت آماده مرور از ۴"));
        click(screen(), "نمایش پاسخ");
        click(screen(), "خوب");
        click(screen(), "نمایش پاسخ");
        click(screen(), "بلد نبودم");
        assertTrue(has(screen(), "۲ کارت باقی مانده"));
        Map<String, ?> states = app.getSharedPreferences("study-cards", Context.MODE_PRIVATE).getAll();
        assertEquals(2, states.size());
        long now = System.currentTimeMillis();
        List<Long> due = new ArrayList<>();
        for (Object state : states.values()) due.add(new JSONObject((String) state).getLong("due") - now);
        due.sort(null);
        assertTrue("forgotten card again in 10 minutes", due.get(0) <= 10 * 60 * 1000L);
        assertTrue("known card in days", due.get(1) >= 24 * 3600 * 1000L);
        assertEquals(1, StudyStreak.currentStreak(app));
    }

    @Test
    public void practiceExamIsGradedOfflineAndByTheModel() throws Exception {
        saveLesson(app);
        tools();
        click(screen(), "آزمون تمرینی");
        List<View> groups = views(screen(), v -> v instanceof RadioGroup);
        assertEquals(2, groups.size());
        String[] correct = {"n = m / M", "M = n / V"};
        for (int g = 0; g < 2; g++) {
            for (View option : views(groups.get(g), v -> v instanceof RadioButton)) {
                boolean right = plain(((RadioButton) option).getText()).equals(correct[g]);
                if (g == 0 ? right : !right) {
                    option.performClick();
                    break;
                }
            }
        }
        click(screen(), "تصحیح آزمون");
        assertTrue(has(screen(), "۱ از ۲ درست · ۵۰٪"));
        assertTrue(has(screen(), "مرور کن: مولاریته و رقیق سازی"));
        try (ModelGateway ignored = gateway()) {
            click(screen(), "آزمون هوشمند با مدل");
            waitFor("model exam", () -> has(screen(), "کدام جمله درباره «مولاریته و رقیق سازی» در جزوه آمده است؟"));
        }
        assertTrue(has(screen(), "تشریحی ۲. «مولاریته و رقیق سازی» را شرح دهید."));
        click(screen(), "تصحیح آزمون");
        assertTrue(has(screen(), "۰ از ۲ درست · ۰٪"));
    }

    @Test
    public void askMyHandoutsAnswersFromTheHandout() throws Exception {
        saveLesson(app);
        try (ModelGateway ignored = gateway()) {
            tools();
            click(screen(), "پرسش از جزوه");
            click(screen(), "بپرس");
            assertEquals("سوالت را بنویس.", plain(field(screen(), "سوالت را").getError()));
            field(screen(), "سوالت را").setText("در رقیق سازی چه ثابت می ماند؟");
            click(screen(), "بپرس");
            waitFor("answer shown", () -> has(screen(), "پاسخ با استناد به جزوه:"));
            assertTrue(has(screen(), "حاصل ضرب غلظت در حجم ثابت می ماند"));
        }
        // Without a model connection the answer comes from the handout text itself.
        app.getSharedPreferences(JozveshoEngine.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        click(screen(), "فرمول های مهم این جلسه");
        waitFor("offline answer", () -> has(screen(), "پاسخ از متن جزوه (بدون مدل):"));
        assertTrue(has(screen(), "M = n / V"));
    }

    @Test
    public void mindMapAndNightBeforeSummaryRenderTheLesson() throws Exception {
        saveLesson(app);
        tools();
        click(screen(), "نقشه مفهومی");
        assertTrue(html(dialog()).contains("مولاریته و رقیق سازی"));
        ShadowDialog.getLatestDialog().dismiss();
        click(screen(), "‹ ابزارها");
        click(screen(), "مرور شب امتحان");
        assertTrue(html(dialog()).contains("مول و جرم مولی"));
    }

    /** A PDF made here: one page for each array of lines. */
    android.net.Uri pdf(String name, String[]... pages) throws Exception {
        java.io.File file = new java.io.File(app.getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            for (String[] lines : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    text.newLineAtOffset(72, 700);
                    for (String line : lines) {
                        text.showText(line);
                        text.newLineAtOffset(0, -24);
                    }
                    text.endText();
                }
            }
            document.save(file);
        }
        return android.net.Uri.fromFile(file);
    }

    /** Taps exam rescue and hands pdf back through the system picker. */
    void rescue(android.net.Uri pdf) {
        click(screen(), "بسته نجات شب امتحان از PDF استاد");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pdf));
        idle();
    }

    @Test
    public void examRescueTurnsAProfessorsPdfIntoAnExamPackage() throws Exception {
        try (ModelGateway ignored = gateway()) {
            tools();
            click(screen(), "نقشه مفهومی");
            rescue(pdf("kinematics.pdf",
                    new String[]{"Velocity", "Velocity is the rate of change of position", "Speed has no direction", "v = d / t"},
                    new String[]{"Acceleration", "Acceleration is the change of velocity", "Gravity pulls down", "a = F / m"}));
            waitFor("package", () -> has(screen(), "kinematics"));
            click(screen(), "نقشه ذهنی");
            String map = html(dialog());
            assertTrue(map.contains("Velocity") && map.contains("Acceleration") && map.contains("direction"));
            ShadowDialog.getLatestDialog().dismiss();
            click(screen(), "تمرین تعاملی");
            String study = html(dialog());
            assertTrue(study.contains("کدام جمله درباره «Acceleration» در جزوه آمده است؟"));
            assertTrue(study.contains("\"explanation\":\"Acceleration is the change of velocity\""));
            assertTrue(study.contains("Speed has no direction"));
            ShadowDialog.getLatestDialog().dismiss();

            rescue(pdf("optics.pdf", new String[]{"Refraction", "Light bends entering glass", "Lenses focus light"},
                    new String[]{"Reflection", "Mirrors reflect light", "Angles are equal"}));
            waitFor("second package", () -> has(screen(), "optics"));
            click(screen(), "نقشه ذهنی");
            map = html(dialog());
            assertTrue(map.contains("Refraction") && !map.contains("Velocity"));
            ShadowDialog.getLatestDialog().dismiss();

            rescue(pdf("blank.pdf", new String[0]));
            waitFor("no text", () -> has(screen(), "فایل PDF خوانده نشد."));
            assertTrue(!has(screen(), "نقشه ذهنی"));
        }
    }

    @Test
    public void academicLibrarySearchesItsCatalogAndOpensASource() throws Exception {
        app.getSharedPreferences(JazveSocialClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString("endpoint", CommunityServer.start()).commit();
        tools();
        click(screen(), "بانک منابع و مراجع");
        View library = dialog();
        field(library, "جستجو").setText("تیتراسیون");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(has(library, "جزوه دست نویس تیتراسیون"));
        assertTrue(!has(library, "Calculus I worked solutions"));
        click(library, "باز کردن فایل");
        waitFor("the PDF viewer", () -> has(dialog(), "صفحه 1 از 24"));
        assertTrue(has(dialog(), "جزوه دست نویس تیتراسیون"));
    }

    @Test
    public void officialHandoutOpensInTheStudioAndSavesAPersonalCopy() throws Exception {
        tools();
        click(screen(), "بانک منابع و مراجع");
        click(dialog(), "★ جزوه های اختصاصی (۲)");
        View shelf = dialog();
        assertEquals(2, views(shelf, v -> shows(v, "مطالعه در استودیو جزوه شو")).size());
        View card = find(shelf, "استوکیومتری و محلول ها");
        while (views(card, v -> shows(v, "مطالعه در استودیو جزوه شو")).isEmpty()) card = (View) card.getParent();
        click(card, "مطالعه در استودیو جزوه شو");
        waitFor("studio open", () -> has(dialog(), "پیش نمایش چاپ"));
        View studio = dialog();
        List<View> titles = views(studio, v -> v instanceof EditText
                && plain(((EditText) v).getText()).startsWith("استوکیومتری"));
        EditText title = (EditText) titles.get(0);
        title.getOnFocusChangeListener().onFocusChange(title, true);
        title.setText("استوکیومتری برای میان ترم");
        title.getOnFocusChangeListener().onFocusChange(title, false);
        waitFor("saved", () -> has(studio, "ذخیره شد ✓"));
        LessonArchive archive = LessonArchive.open(app);
        JSONObject personal = null;
        for (LessonArchive.Entry entry : archive.list("", "", 0, 50)) {
            if (entry.id.startsWith("official_edit_chem-stoichiometry_")) personal = archive.load(entry.id);
        }
        assertNotNull("personal copy saved", personal);
        assertEquals("استوکیومتری برای میان ترم", personal.getString("title"));
        assertEquals("chem-stoichiometry", personal.getString("officialSourceId"));
        ShadowDialog.getLatestDialog().dismiss();
        click(card, "افزودن به جزوه های من");
        waitFor("copied", () -> {
            for (LessonArchive.Entry entry : archive.list("", "", 0, 50)) if (entry.id.startsWith("copy_chem-stoichiometry_")) return true;
            return false;
        });
    }

    @Test
    public void oralExamAsksGradesAndFollowsUp() throws Exception {
        saveLesson(app);
        try (ModelGateway ignored = gateway()) {
            tools();
            click(screen(), "امتحان شفاهی با استاد هوشمند");
            click(screen(), "شروع جلسه");
            waitFor("first question", () -> has(screen(), "مفهوم «مول و جرم مولی» را با زبان علمی توضیح دهید."));
            click(screen(), "ثبت پاسخ");
            assertEquals("پاسخت را بنویس.", plain(field(screen(), "پاسخت را").getError()));
            field(screen(), "پاسخت را").setText("جرم مولی از جمع جرم اتمی همه اتم های فرمول به دست می آید");
            click(screen(), "ثبت پاسخ");
            waitFor("graded", () -> has(screen(), "۱۰۰/۱۰۰ · عالی"));
            assertTrue(has(screen(), "مفهوم «مولاریته و رقیق سازی» را با زبان علمی توضیح دهید."));
            assertTrue(has(screen(), "میانگین ۱۰۰ از ۱۰۰ در ۱ پاسخ"));
        }
    }

    @Test
    public void examPodcastIsWrittenAndSpoken() throws Exception {
        saveLesson(app);
        AndroidKeyStoreStandIn.install();
        app.getSharedPreferences(JazveSocialClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString("endpoint", CommunityServer.start()).commit();
        JazveSocialClient client = new JazveSocialClient(app);
        String phone = "09121110077";
        client.confirmPhoneCode(client.requestPhoneCode(phone, false), CommunityServer.codeFor(phone), false);
        try (ModelGateway ignored = gateway()) {
            tools();
            click(screen(), "پادکست کلاسی");
            click(screen(), "ساخت پادکست");
            waitFor("podcast ready", () -> has(screen(), "پادکست آماده است."));
            find(screen(), "پخش / توقف");
        }
        java.io.File wav = new java.io.File(app.getCacheDir(), "exam-podcast.wav");
        assertTrue("speech for four turns", wav.length() > 44 + 4 * 7_680);
    }

    @Test
    public void defenceSimulatorGradesEachAnswer() throws Exception {
        saveLesson(app);
        tools();
        click(screen(), "شبیه ساز جلسه دفاع");
        assertTrue(has(screen(), "سوال ۱ از ۴"));
        click(screen(), "ثبت پاسخ");
        assertEquals("پاسخت را بنویس.", plain(field(screen(), "پاسخت را").getError()));
        for (int i = 0; i < 4; i++) {
            field(screen(), "پاسخت را").setText(i == 0 ? "n = m / M" : "نمی دانم");
            click(screen(), "ثبت پاسخ");
            click(screen(), "سوال بعد");
        }
        assertTrue(has(screen(), "پایان تمرین · ۴ سوال"));
        assertTrue(has(screen(), "نمره نهایی: ۲۵ از ۱۰۰"));
    }

    @Test
    public void termTimetableHoldsTwoClasses() {
        tools();
        click(screen(), "برنامه هفتگی و امتحان های ترم");
        click(screen(), "شروع برنامه ترم");
        String[][] classes = {{"شیمی عمومی", "08:30"}, {"ریاضی ۱", "10:15"}};
        for (String[] item : classes) {
            click(screen(), "افزودن کلاس");
            View form = dialog();
            field(form, "نام درس").setText(item[0]);
            field(form, "ساعت آغاز").setText(item[1]);
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(has(screen(), "شیمی عمومی"));
        assertTrue(has(screen(), "ریاضی ۱"));
        assertTrue(has(screen(), "۱۰:۱۵"));
    }

    @Test
    public void plannerWithTwoExamsGivesADayByDayListAndAReminder() throws Exception {
        tools();
        click(screen(), "برنامه ریز مطالعه و یادآور روزانه");
        click(screen(), "افزودن امتحان");
        assertEquals("نام درس را بنویس.", plain(field(screen(), "نام درس").getError()));
        String[][] exams = {{"شیمی عمومی", "3", "4"}, {"ریاضی ۱", "6", "5"}};
        for (String[] exam : exams) {
            field(screen(), "نام درس").setText(exam[0]);
            field(screen(), "چند روز").setText(exam[1]);
            field(screen(), "تعداد فصل").setText(exam[2]);
            click(screen(), "افزودن امتحان");
        }
        assertTrue(has(screen(), "۳ روز تا امتحان"));
        assertTrue(has(screen(), "۶ روز تا امتحان"));
        find(screen(), "فردا");
        find(screen(), "۲ روز دیگر");
        assertTrue(has(screen(), "امروز · "));
        assertEquals(2, StudyPlanner.buildSnapshot(StudyPlanner.load(app), System.currentTimeMillis()).exams.size());

        click(screen(), "یادآوری روزانه ساعت");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        new StudyReminderReceiver().onReceive(app, shadowOf(operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
