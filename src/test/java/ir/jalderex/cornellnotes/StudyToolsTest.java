/*
 * Robolectric tests for the tools tab: each opens a study tool by its label, types or taps in it,
 * and checks what it shows or stores. Most tests first save the bundled stoichiometry handout with
 * saveLesson(), so the tools work from a known lesson. Model-backed tools run inside a
 * Harness.gateway() block, the library and podcast talk to the CommunityServer stub through a
 * stored endpoint, and exam rescue receives PDFs built here with PDFBox. tools() sets the activity
 * field that screen() reads, so it must run before any lookup through screen().
 */
package ir.jalderex.cornellnotes;

import static ir.jalderex.cornellnotes.Harness.dialog;
import static ir.jalderex.cornellnotes.Harness.field;
import static ir.jalderex.cornellnotes.Harness.find;
import static ir.jalderex.cornellnotes.Harness.first;
import static ir.jalderex.cornellnotes.Harness.showing;
import static ir.jalderex.cornellnotes.Harness.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ir.jalderex.cornellnotes.launcher.Screen;
import ir.jalderex.cornellnotes.stubs.community.CommunityServer;
import ir.jalderex.cornellnotes.stubs.gateway.ModelGateway;
import ir.jalderex.cornellnotes.stubs.keystore.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowToast;

/** Each study tool reached from the tools tab, computing from what is typed in. */
@RunWith(RobolectricTestRunner.class)
public class StudyToolsTest {
    /**
     * Application context, set before each test.
     */
    Context app;
    /**
     * Set by tools(); screen() reads it, so it stays null until tools() has run.
     */
    MainActivity activity;

    @Before
    public void onboarded() {
        app = RuntimeEnvironment.getApplication();
        StudentProfile.completeOnboarding(app, "شیمی", null);
    }

    private static String html(View root) {
        // Reads the HTML last loaded into the first WebView under root; if nothing was loaded yet,
        // getLastLoadDataWithBaseURL returns null and this throws.
        return shadowOf(first(root, WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    /** Starts the app and opens the tools tab. */
    MainActivity tools() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(JazveNavigation.LABELS[2]);
        return activity;
    }

    /** Saves a handout like a finished lesson (the bundled stoichiometry handout). */
    static JSONObject saveLesson(Context app) throws Exception {
        // The bundled asset is read whole as UTF-8 JSON and given the fixed id lesson-chem, so
        // saving it again in one test would reuse that id.
        JSONObject lesson = new JSONObject(new String(app.getAssets().open("official_handouts/chem-stoichiometry.json")
                .readAllBytes(), StandardCharsets.UTF_8));
        lesson.put("archiveId", "lesson-chem").put("createdAt", System.currentTimeMillis());
        LessonArchive.open(app).save(lesson);
        return lesson;
    }

    @Test
    public void toolsHubOpensTheToolsItLists() throws Exception {
        saveLesson(app);
        tools();
        assertNotNull(find(screen(), "شیمی عمومی"));
        Screen.tap("تغییر جزوه");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the first picker item must store that lesson's id under activeLesson in the
        // study-tools preferences, checked against the first entry the archive lists.
        shadowOf(picker).clickOnItem(0);
        idleMainLooper();
        assertEquals(LessonArchive.open(app).list("", "", 0, 1).get(0).id,
                app.getSharedPreferences("study-tools", Context.MODE_PRIVATE).getString("activeLesson", ""));
        for (String tile : new String[]{"فلش کارت هوشمند", "آزمون تمرینی", "پرسش از جزوه", "نقشه مفهومی",
                "مرور شب امتحان", "بانک منابع و مراجع", "پادکست کلاسی", "برنامه ریز مطالعه و یادآور روزانه"}) {
            assertNotNull(tile, Screen.find(tile));
        }
        Screen.tap("فرمول و محاسبه");
        assertNotNull(find(dialog(), "فرمول ها و محاسبات علمی"));
        // The formula tool opens as a dialog, which is dismissed so the next tile tap reaches the
        // hub.
        ShadowDialog.getLatestDialog().dismiss();
        Screen.tap("برنامه ریز مطالعه و یادآور روزانه");
        assertNotNull(Screen.find("افزودن امتحان"));
        // The back label returns from the planner to the hub, where the tiles are shown again.
        Screen.tap("‹ ابزارها");
        assertNotNull(Screen.find("فرمول و محاسبه"));
    }

    @Test
    public void flashcardsFromASavedLessonAreGradedAndScheduled() throws Exception {
        saveLesson(app);
        tools();
        Screen.tap("فلش کارت هوشمند");
        // All four cards drawn from the handout are due on the first visit.
        assertNotNull(find(screen(), "۴ کارت آماده مرور از ۴"));
        Screen.tap("نمایش پاسخ");
        // One card is graded as known and one as forgotten, leaving two of the four.
        Screen.tap("خوب");
        Screen.tap("نمایش پاسخ");
        Screen.tap("بلد نبودم");
        assertNotNull(find(screen(), "۲ کارت باقی مانده"));
        // Only graded cards get a stored state, each a JSON string with a due time.
        Map<String, ?> states = app.getSharedPreferences("study-cards", Context.MODE_PRIVATE).getAll();
        assertEquals(2, states.size());
        long now = System.currentTimeMillis();
        List<Long> due = new ArrayList<>();
        // Due times are made relative to now and sorted, so index 0 is the sooner card: the
        // forgotten one within 10 minutes, the known one at least a day away.
        for (Object state : states.values()) due.add(new JSONObject((String) state).getLong("due") - now);
        due.sort(null);
        assertTrue("forgotten card again in 10 minutes", due.get(0) <= 10 * 60 * 1000L);
        assertTrue("known card in days", due.get(1) >= 24 * 3600 * 1000L);
        // A review session today starts the streak at one.
        assertEquals(1, StudyStreak.currentStreak(app));
    }

    @Test
    public void practiceExamIsGradedOfflineAndByTheModel() throws Exception {
        saveLesson(app);
        tools();
        Screen.tap("آزمون تمرینی");
        // The offline exam from this handout has exactly two multiple-choice groups.
        List<View> groups = views(screen(), v -> v instanceof RadioGroup);
        assertEquals(2, groups.size());
        String[] correct = {"n = m / M", "M = n / V"};
        for (int g = 0; g < 2; g++) {
            for (View option : views(groups.get(g), v -> v instanceof RadioButton)) {
                boolean right = Screen.visible(((RadioButton) option).getText()).equals(correct[g]);
                // The first group gets its correct option and the second a wrong one, which gives
                // the expected one of two right, 50%, and a review hint for the missed topic.
                if (g == 0 ? right : !right) {
                    option.performClick();
                    break;
                }
            }
        }
        Screen.tap("تصحیح آزمون");
        assertNotNull(find(screen(), "۱ از ۲ درست · ۵۰٪"));
        assertNotNull(find(screen(), "مرور کن: مولاریته و رقیق سازی"));
        // The model-written exam replaces the offline one; its questions are left unanswered, so
        // grading gives zero of two.
        try (ModelGateway ignored = Harness.gateway()) {
            Screen.tap("آزمون هوشمند با مدل");
            Screen.waitFor("model exam", () -> find(screen(), "کدام جمله درباره «مولاریته و رقیق سازی» در جزوه آمده است؟") != null);
        }
        assertNotNull(find(screen(), "تشریحی ۲. «مولاریته و رقیق سازی» را شرح دهید."));
        Screen.tap("تصحیح آزمون");
        assertNotNull(find(screen(), "۰ از ۲ درست · ۰٪"));
    }

    @Test
    public void practiceExamSkipsANullFirstNote() throws Exception {
        JSONObject lesson = saveLesson(app);
        JSONObject exam = OfflineExamBuilder.build("آزمون", Arrays.asList(null, lesson), 7L);
        // A null first entry must be skipped, so the exam built with the same title and seed 7
        // equals the one built from the lesson alone.
        assertEquals(OfflineExamBuilder.build("آزمون", Arrays.asList(lesson), 7L).toString(), exam.toString());
    }

    @Test
    public void askMyHandoutsAnswersFromTheHandout() throws Exception {
        saveLesson(app);
        try (ModelGateway ignored = Harness.gateway()) {
            tools();
            Screen.tap("پرسش از جزوه");
            Screen.tap("بپرس");
            // Asking with an empty field puts the prompt on the field as its error instead of
            // sending anything.
            assertEquals("سوالت را بنویس.", String.valueOf(field(screen(), "سوالت را").getError()));
            field(screen(), "سوالت را").setText("در رقیق سازی چه ثابت می ماند؟");
            Screen.tap("بپرس");
            Screen.waitFor("answer shown", () -> find(screen(), "پاسخ با استناد به جزوه:") != null);
            assertNotNull(find(screen(), "حاصل ضرب غلظت در حجم ثابت می ماند"));
        }
        // Without a model connection the answer comes from the handout text itself.
        app.getSharedPreferences(JozveshoEngine.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        // With the model settings cleared, this second question is answered offline and must quote
        // the formula from the handout.
        Screen.tap("فرمول های مهم این جلسه");
        Screen.waitFor("offline answer", () -> find(screen(), "پاسخ از متن جزوه (بدون مدل):") != null);
        assertNotNull(find(screen(), "M = n / V"));
    }

    @Test
    public void mindMapAndNightBeforeSummaryRenderTheLesson() throws Exception {
        saveLesson(app);
        tools();
        Screen.tap("نقشه مفهومی");
        // The mind map and the night-before review each render into a WebView in a dialog, and
        // each must carry a section title from the lesson.
        assertTrue(html(dialog()).contains("مولاریته و رقیق سازی"));
        ShadowDialog.getLatestDialog().dismiss();
        Screen.tap("‹ ابزارها");
        Screen.tap("مرور شب امتحان");
        assertTrue(html(dialog()).contains("مول و جرم مولی"));
    }

    @Test
    public void arrowCommandsInMapTextBecomeArrows() {
        // Each LaTeX arrow command maps to its own Unicode arrow; the reversible-reaction harpoons
        // become U+21CC.
        assertEquals("A \u2192 B \u2194 C \u21cc D", MathTypesetter.toUnicodeScientific(
                "A \\rightarrow B \\leftrightarrow C \\rightleftharpoons D"));
    }

    /** A PDF made here: one page for each array of lines. */
    Uri pdf(String name, String[]... pages) throws Exception {
        // The file goes in the app cache directory and is returned as a file Uri.
        File file = new File(app.getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            // Each page starts at 72, 700 in 14-point Helvetica, and each line sits 24 units below
            // the one before; a page with no lines gets no text.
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
        return Uri.fromFile(file);
    }

    /** Taps exam rescue and hands pdf back through the system picker. */
    void rescue(Uri pdf) {
        Screen.tap("بسته نجات شب امتحان از PDF استاد");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker must ask for PDFs only; the test then answers it with the given file and
        // idles the main looper so the result is handled.
        assertEquals("application/pdf", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pdf));
        idleMainLooper();
    }

    @Test
    public void examRescueTurnsAProfessorsPdfIntoAnExamPackage() throws Exception {
        try (ModelGateway ignored = Harness.gateway()) {
            tools();
            Screen.tap("نقشه مفهومی");
            rescue(pdf("kinematics.pdf",
                    new String[]{"Velocity", "Velocity is the rate of change of position", "Speed has no direction", "v = d / t"},
                    new String[]{"Acceleration", "Acceleration is the change of velocity", "Gravity pulls down", "a = F / m"}));
            // The package shows up under the PDF's file name stem once the background work ends.
            Screen.waitFor("package", () -> find(screen(), "kinematics") != null);
            Screen.tap("نقشه ذهنی");
            String map = html(dialog());
            assertTrue(map.contains("Velocity") && map.contains("Acceleration") && map.contains("direction"));
            ShadowDialog.getLatestDialog().dismiss();
            Screen.tap("تمرین تعاملی");
            String study = html(dialog());
            assertTrue(study.contains("کدام جمله درباره «Acceleration» در جزوه آمده است؟"));
            // The practice page carries its questions as JSON, with the explanation taken verbatim
            // from a line of the PDF.
            assertTrue(study.contains("\"explanation\":\"Acceleration is the change of velocity\""));
            assertTrue(study.contains("Speed has no direction"));
            ShadowDialog.getLatestDialog().dismiss();

            rescue(pdf("optics.pdf", new String[]{"Refraction", "Light bends entering glass", "Lenses focus light"},
                    new String[]{"Reflection", "Mirrors reflect light", "Angles are equal"}));
            Screen.waitFor("second package", () -> find(screen(), "optics") != null);
            Screen.tap("نقشه ذهنی");
            map = html(dialog());
            // The second rescue replaces the first package: its map has the new topics and none of
            // the old ones.
            assertTrue(map.contains("Refraction") && !map.contains("Velocity"));
            ShadowDialog.getLatestDialog().dismiss();

            // A single page with no lines gives a PDF with no text, which is reported as
            // unreadable and offers no map button.
            rescue(pdf("blank.pdf", new String[0]));
            Screen.waitFor("no text", () -> find(screen(), "فایل PDF خوانده نشد.") != null);
            assertNull(find(screen(), "نقشه ذهنی"));
        }
    }

    @Test
    public void academicLibrarySearchesItsCatalogAndOpensASource() throws Exception {
        // The client's endpoint is pointed at the community server stub, which start() returns.
        app.getSharedPreferences(JazveSocialClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString("endpoint", CommunityServer.start()).commit();
        tools();
        Screen.tap("بانک منابع و مراجع");
        View library = dialog();
        field(library, "جستجو").setText("تیتراسیون");
        // The main looper is advanced 200 ms so that delayed search work posted after typing gets
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(find(library, "جزوه دست نویس تیتراسیون"));
        // Only matching entries stay in the list.
        assertNull(find(library, "Calculus I worked solutions"));
        Screen.tap("باز کردن فایل");
        Screen.waitFor("the PDF viewer", () -> find(dialog(), "صفحه 1 از 24") != null);
        assertNotNull(find(dialog(), "جزوه دست نویس تیتراسیون"));
    }

    @Test
    public void officialHandoutOpensInTheStudioAndSavesAPersonalCopy() throws Exception {
        tools();
        Screen.tap("بانک منابع و مراجع");
        Screen.tap("★ جزوه های اختصاصی (۲)");
        View shelf = dialog();
        // The count in the shelf button's label matches the two studio buttons shown.
        assertEquals(2, showing(shelf, "مطالعه در استودیو جزوه شو").size());
        View card = Screen.find(shelf, "استوکیومتری و محلول ها");
        while (Screen.find(card, "مطالعه در استودیو جزوه شو") == null) card = (View) card.getParent();
        Screen.tap(Screen.find(card, "مطالعه در استودیو جزوه شو"));
        Screen.waitFor("studio open", () -> find(dialog(), "پیش نمایش چاپ") != null);
        View studio = dialog();
        List<View> titles = views(studio, v -> v instanceof EditText
                && Screen.visible(((EditText) v).getText()).startsWith("استوکیومتری"));
        EditText title = (EditText) titles.get(0);
        // Focus is moved by calling the listener by hand, since setText does not change focus
        // here; the save follows the focus loss and the test waits for the saved mark.
        title.getOnFocusChangeListener().onFocusChange(title, true);
        title.setText("استوکیومتری برای میان ترم");
        title.getOnFocusChangeListener().onFocusChange(title, false);
        Screen.waitFor("saved", () -> find(studio, "ذخیره شد ✓") != null);
        LessonArchive archive = LessonArchive.open(app);
        JSONObject personal = null;
        // Up to 50 archive entries are scanned, and the last one whose id has the personal-copy
        // prefix is loaded.
        for (LessonArchive.Entry entry : archive.list("", "", 0, 50)) {
            if (entry.id.startsWith("official_edit_chem-stoichiometry_")) personal = archive.load(entry.id);
        }
        assertNotNull("personal copy saved", personal);
        assertEquals("استوکیومتری برای میان ترم", personal.getString("title"));
        assertEquals("chem-stoichiometry", personal.getString("officialSourceId"));
        ShadowDialog.getLatestDialog().dismiss();
        // Adding to my handouts saves a separate copy under a copy_ prefix, done in the
        // background, hence the wait.
        Screen.tap(Screen.find(card, "افزودن به جزوه های من"));
        Screen.waitFor("copied", () -> {
            for (LessonArchive.Entry entry : archive.list("", "", 0, 50)) if (entry.id.startsWith("copy_chem-stoichiometry_")) return true;
            return false;
        });
    }

    @Test
    public void oralExamAsksGradesAndFollowsUp() throws Exception {
        saveLesson(app);
        try (ModelGateway ignored = Harness.gateway()) {
            tools();
            Screen.tap("امتحان شفاهی با استاد هوشمند");
            Screen.tap("شروع جلسه");
            Screen.waitFor("first question", () -> find(screen(), "مفهوم «مول و جرم مولی» را با زبان علمی توضیح دهید.") != null);
            Screen.tap("ثبت پاسخ");
            // An empty answer is refused with a prompt on the field.
            assertEquals("پاسخت را بنویس.", String.valueOf(field(screen(), "پاسخت را").getError()));
            field(screen(), "پاسخت را").setText("جرم مولی از جمع جرم اتمی همه اتم های فرمول به دست می آید");
            Screen.tap("ثبت پاسخ");
            // The stub model's grading gives full marks, and the next topic's question follows
            // with a running average over one answer.
            Screen.waitFor("graded", () -> find(screen(), "۱۰۰/۱۰۰ · عالی") != null);
            assertNotNull(find(screen(), "مفهوم «مولاریته و رقیق سازی» را با زبان علمی توضیح دهید."));
            assertNotNull(find(screen(), "میانگین ۱۰۰ از ۱۰۰ در ۱ پاسخ"));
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
        try (ModelGateway ignored = Harness.gateway()) {
            tools();
            Screen.tap("پادکست کلاسی");
            Screen.tap("ساخت پادکست");
            Screen.waitFor("podcast ready", () -> find(screen(), "پادکست آماده است.") != null);
            assertNotNull(Screen.find("پخش / توقف"));
        }
        File wav = new File(app.getCacheDir(), "exam-podcast.wav");
        // A WAV file has a 44-byte header, so the length check asks for more than 4 × 7,680 bytes
        // of audio after it.
        assertTrue("speech for four turns", wav.length() > 44 + 4 * 7_680);
    }

    @Test
    public void defenceSimulatorGradesEachAnswer() throws Exception {
        saveLesson(app);
        tools();
        Screen.tap("شبیه ساز جلسه دفاع");
        // Empty answers are refused; then only the first of four answers is correct, giving a
        // final score of 25 out of 100.
        assertNotNull(find(screen(), "سوال ۱ از ۴"));
        Screen.tap("ثبت پاسخ");
        assertEquals("پاسخت را بنویس.", String.valueOf(field(screen(), "پاسخت را").getError()));
        for (int i = 0; i < 4; i++) {
            field(screen(), "پاسخت را").setText(i == 0 ? "n = m / M" : "نمی دانم");
            Screen.tap("ثبت پاسخ");
            Screen.tap("سوال بعد");
        }
        assertNotNull(find(screen(), "پایان تمرین · ۴ سوال"));
        assertNotNull(find(screen(), "نمره نهایی: ۲۵ از ۱۰۰"));
    }

    @Test
    public void termTimetableHoldsTwoClasses() {
        tools();
        Screen.tap("برنامه هفتگی و امتحان های ترم");
        Screen.tap("شروع برنامه ترم");
        String[][] classes = {{"شیمی عمومی", "08:30"}, {"ریاضی ۱", "10:15"}};
        for (String[] item : classes) {
            Screen.tap("افزودن کلاس");
            View form = dialog();
            field(form, "نام درس").setText(item[0]);
            field(form, "ساعت آغاز").setText(item[1]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleMainLooper();
        }
        assertNotNull(find(screen(), "شیمی عمومی"));
        assertNotNull(find(screen(), "ریاضی ۱"));
        // The start time typed as 10:15 is shown in Persian digits.
        assertNotNull(find(screen(), "۱۰:۱۵"));
    }

    @Test
    public void termNameOfSpacesIsRefused() {
        tools();
        Screen.tap("برنامه هفتگی و امتحان های ترم");
        Screen.tap("همه ترم ها و جلسه ها");
        Screen.tap("＋ ترم جدید");
        // A name of only spaces counts as empty: a toast asks for a name and no terms are written
        // to preferences.
        field(dialog(), "نام ترم").setText("   ");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals("نام ترم را وارد کن.", ShadowToast.getTextOfLatestToast());
        assertNull(app.getSharedPreferences("university-terms", Context.MODE_PRIVATE).getString("terms", null));
    }

    @Test
    public void plannerWithTwoExamsGivesADayByDayListAndAReminder() throws Exception {
        tools();
        Screen.tap("برنامه ریز مطالعه و یادآور روزانه");
        Screen.tap("افزودن امتحان");
        // Adding with empty fields puts the prompt on the course name field.
        assertEquals("نام درس را بنویس.", String.valueOf(field(screen(), "نام درس").getError()));
        // Each row is course name, days until the exam and chapter count.
        String[][] exams = {{"شیمی عمومی", "3", "4"}, {"ریاضی ۱", "6", "5"}};
        for (String[] exam : exams) {
            field(screen(), "نام درس").setText(exam[0]);
            field(screen(), "چند روز").setText(exam[1]);
            field(screen(), "تعداد فصل").setText(exam[2]);
            Screen.tap("افزودن امتحان");
        }
        assertNotNull(find(screen(), "۳ روز تا امتحان"));
        assertNotNull(find(screen(), "۶ روز تا امتحان"));
        assertNotNull(Screen.find("فردا"));
        assertNotNull(Screen.find("۲ روز دیگر"));
        assertNotNull(find(screen(), "امروز · "));
        // The stored plan must rebuild a snapshot holding both exams.
        assertEquals(2, StudyPlanner.buildSnapshot(StudyPlanner.load(app), System.currentTimeMillis()).exams.size());

        Screen.tap("یادآوری روزانه ساعت");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The reminder alarm's intent is handed to the receiver by hand, and exactly one
        // notification must follow.
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        new StudyReminderReceiver().onReceive(app, shadowOf(operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
