/*
 * Robolectric tests that drive MainActivity from its profile tab by tapping labelled views through
 * Screen, then read back what the app stored. Settings tests change an option on one activity and
 * build a second one with profile(), so a stored choice must survive a restart. The model-download
 * test serves a small file from the ModelMirror stub and checks that it is rejected. The trial
 * test runs one lecture to the end through the LessonWork service and expects a second lecture to
 * land on the paywall. The market tests check the Bazaar intents the buttons start and the refusal
 * messages shown when no payment or market service answers.
 */
package ir.jalderex.cornellnotes;

import static ir.jalderex.cornellnotes.Harness.dialog;
import static ir.jalderex.cornellnotes.Harness.first;
import static ir.jalderex.cornellnotes.Harness.provide;
import static ir.jalderex.cornellnotes.Harness.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import ir.jalderex.cornellnotes.launcher.Screen;
import ir.jalderex.cornellnotes.stubs.gateway.ModelGateway;
import ir.jalderex.cornellnotes.stubs.models.ModelMirror;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** Paywall and trial, market tools and settings, each reached from the profile tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PurchaseSettingsTest {
    /**
     * Application context, set before each test and read by the helpers for preferences, the
     * lesson archive and system services.
     */
    private Context app;

    @Before
    public void onboarded() {
        app = ApplicationProvider.getApplicationContext();
        // Onboarding is marked done before any activity is built, so each start opens on the tabs
        // rather than the first-run screen that ShellTest covers.
        StudentProfile.completeOnboarding(app, "مهندسی", null);
    }

    private static MainActivity profile() {
        // Each call builds and sets up a fresh activity, so stored settings are read again exactly
        // as on a new start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // LABELS[3] is the profile tab, the same index refused() expects for the paywall.
        Screen.tap(JazveNavigation.LABELS[3]);
        return activity;
    }

    private static boolean selected(MainActivity activity, String label) {
        // A missing label fails the test here instead of counting as not selected.
        TextView button = (TextView) Screen.find(label);
        assertNotNull(label, button);
        // A chosen option is recognised only by its text colour matching the theme's onAccent
        // colour.
        return button.getCurrentTextColor() == activity.theme.onAccent;
    }

    @Test
    public void darkThemeIsStoredAndUsedOnTheNextStart() {
        MainActivity first = profile();
        assertFalse(first.theme.dark);
        // The tap is made on the first activity; the second start must find the dark theme already
        // in effect.
        Screen.tap("تیره");
        MainActivity next = profile();
        assertTrue(next.theme.dark);
        assertTrue(selected(next, "تیره"));
    }

    @Test
    public void handwritingStyleAndAiModeAreStoredAndShownOnTheNextStart() throws Exception {
        MainActivity first = profile();
        Screen.tap(HandwritingFont.Face.NASTALIQ.label);
        // A single tap on + must move the shown handwriting size to 110%, which the next start
        // checks.
        Screen.tap("+");
        Screen.tap(DocumentTheme.Style.HANDWRITTEN.label(false));
        Screen.tap(SmartModelRouter.Mode.ULTRA_TEXTBOOK.labelFa);

        MainActivity next = profile();
        assertTrue(selected(next, HandwritingFont.Face.NASTALIQ.label));
        assertFalse(selected(next, HandwritingFont.Face.PEN.label));
        assertNotNull(Screen.find("اندازه دست خط: 110٪"));
        assertTrue(selected(next, DocumentTheme.Style.HANDWRITTEN.label(false)));
        assertTrue(selected(next, SmartModelRouter.Mode.ULTRA_TEXTBOOK.labelFa));

        // A handout read now is written in the chosen hand at the chosen size.
        JSONObject section = new JSONObject().put("title", "Ohm").put("summary", "")
                .put("questions", new JSONArray().put("What is Ohm's law?"))
                .put("notes", new JSONArray().put(new JSONObject().put("kind", "normal").put("text", "V = IR")));
        // The lesson is saved straight into the archive, so the reader opens it without any
        // processing step.
        LessonArchive.open(app).save(new JSONObject().put("archiveId", "lesson-ohm").put("createdAt", 1L)
                .put("details", new JSONObject().put("course", "Physics").put("session", "S1"))
                .put("notes", new JSONObject().put("language", "en").put("sections", new JSONArray().put(section))));
        View reader = next.openLessonInReader("lesson-ohm").getWindow().getDecorView();
        // The WebView and its page can appear after openLessonInReader returns, so the test waits
        // until HTML has been loaded into it.
        Screen.waitFor("the handout page", () -> first(reader, WebView.class) != null
                && shadowOf(first(reader, WebView.class)).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(first(reader, WebView.class)).getLastLoadDataWithBaseURL().data;
        // The page's CSS must carry the chosen face's own line height and, in the next check, the
        // line height after the 110% size has been applied.
        assertTrue(html.contains("--hand-line:" + HandwritingFont.Face.NASTALIQ.lineHeight));
        assertTrue(html.contains("--hand-line:37.40pt"));
    }

    @Test
    public void modelDownloadsAreCheckedAndAForeignOrMissingFileIsRefused() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Total memory and the weights folder's disk figures are stubbed before the activity is
        // built, so any check on the model screen reads these values.
        memory.totalMem = 8_000_000_000L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        File folder = new File(app.getExternalFilesDir(null), "model-weights");
        ShadowStatFs.registerStats(folder, 2_000_000, 1_000_000, 1_000_000);
        MainActivity activity = profile();
        // The label shows the option as off; one tap turns the 4B tier on, which the next line
        // confirms.
        Screen.tap("استفاده از مدل 4B: خاموش");
        assertTrue(ModelFiles.isProTierEnabled(activity));

        // try-with-resources closes the mirror even when an assertion fails.
        try (ModelMirror mirror = new ModelMirror()) {
            TextView status = statusAfter(activity, "دانلود یا بررسی مدل 4B");
            assertTrue(status.getText().toString(), status.getText().toString().contains("شروع شد"));
            // The mirror has only a small file made here, not the real model.
            mirror.publish("Qwen3.5-4B-Q4_K_M.gguf", "not the model".getBytes(StandardCharsets.UTF_8));
            // deliver returns how many downloads the mirror served; one here, the published file.
            assertEquals(1, mirror.deliver(activity));
            // Until it is checked, the download sits under the model's pending name rather than
            // its final name.
            File partial = new File(folder, ModelFiles.WRITER_PRO_4B.pendingName());
            assertTrue(partial.isFile());

            // The second tap checks the partial file; its contents are not the real model, so the
            // status reports it broken, the partial file is deleted and nothing counts as
            // installed.
            status = statusAfter(activity, "دانلود یا بررسی مدل 4B");
            assertTrue(status.getText().toString(), status.getText().toString().contains("خراب بود"));
            assertFalse(partial.exists());
            assertNull(new ModelDownloads(activity).installed(ModelFiles.WRITER_PRO_4B));

            // The speech model is not on the mirror: its download fails and says so.
            status = statusAfter(activity, "دانلود یا ادامه مدل های آفلاین");
            assertTrue(status.getText().toString(), status.getText().toString().contains(ModelFiles.SPEECH.label));
            // Nothing is served for the speech model because no file under its name was published.
            assertEquals(0, mirror.deliver(activity));
            status = statusAfter(activity, "دانلود یا ادامه مدل های آفلاین");
            assertTrue(status.getText().toString(), status.getText().toString().startsWith("دانلود کامل نشد."));
            assertNull(new ModelDownloads(activity).installed(ModelFiles.SPEECH));
        }
    }

    /** Clicks the button and waits for the background work to post its message below it. */
    private static TextView statusAfter(MainActivity activity, String label) throws Exception {
        // Fails with a ClassCastException or NullPointerException if the label is missing or is
        // not a TextView.
        TextView button = (TextView) Screen.find(label);
        Screen.tap(button);
        ViewGroup card = (ViewGroup) button.getParent();
        // The status line is taken to be the sibling just after the button in the same parent; if
        // the button were the last child this would be null and the wait would fail.
        TextView status = (TextView) card.getChildAt(card.indexOfChild(button) + 1);
        // The work runs in the background and first shows the checking text, so the wait ends on
        // the first message that differs from it.
        Screen.waitFor(label, () -> !"در حال بررسی…".contentEquals(status.getText()));
        return status;
    }

    /**
     * Opens the new-session sheet, picks a lecture file and taps start; when a job starts, the
     * LessonWork service runs it to the end.
     */
    private void lecture(MainActivity activity, String name) throws Exception {
        // provide serves the generated WAV as a Uri the activity can open.
        Uri uri = provide(name + ".wav", wav(180, 1.6, 0.7, 2.2, 0.7));
        activity.openCreate();
        idleMainLooper();
        View sheet = dialog();
        Screen.tap(Screen.find(sheet, "فایل صوتی یا ویدیویی"));
        // The file picker launch is taken off the queue, and the next line feeds the chosen file
        // back as the picker's result.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.captureActivityResult(MainActivity.REQUEST_SESSION_SOURCE, Activity.RESULT_OK, new Intent().setData(uri));
        idleMainLooper();
        // The job tracked before starting, so the later wait can tell when a new job page has
        // opened.
        String before = activity.trackedJob;
        Screen.tap(Screen.find(sheet, "شروع ساخت جزوه"));
        // One-element array so the lambda can record the started service intent.
        Intent[] started = {null};
        Screen.waitFor("a job or the paywall",
                () -> (started[0] = shadowOf((Application) app).getNextStartedService()) != null || refused(activity));
        // A refused lecture returns here with no job run.
        if (started[0] == null) return;
        // The service starts on the sheet's worker thread; the page follows on the main thread.
        Screen.waitFor("the job's page", () -> activity.trackedJob != null && !activity.trackedJob.equals(before));
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and given one start command by hand.
        ServiceController<LessonWork> service = Robolectric.buildService(LessonWork.class, started[0]).create().startCommand(0, 1);
        // status() is polled until it no longer reports running, then the service is torn down.
        Screen.waitFor("the job", () -> !LessonWork.status().running);
        service.destroy();
        // A lesson with no processingPending flag counts as still pending because of the default
        // true, so the flag must be present and false; the service's message is the failure text.
        assertFalse(LessonWork.status().message,
                LessonArchive.open(app).load(activity.trackedJob).optBoolean("processingPending", true));
    }

    /** The paywall is on screen with the trial's refusal as its reason. */
    private static boolean refused(MainActivity activity) {
        // Both must hold: the profile tab is current and the trial-used refusal is on screen.
        return activity.currentTab == 3 && Screen.find("آزمایش رایگان انجام شده است.") != null;
    }

    @Test
    public void firstLectureRunsOnTheTrialAndTheSecondIsRefusedByThePaywall() throws Exception {
        // The stub gateway answers model calls for both lectures and is closed when the block
        // ends.
        try (ModelGateway ignored = Harness.gateway()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            lecture(activity, "first");
            assertFalse(refused(activity));
            String trial = activity.trackedJob;
            // The trial is tied to the first job's id, which must not change when the second
            // lecture is refused.
            assertEquals(trial, LifetimeAccess.trialJob(app));
            assertTrue(LifetimeAccess.trialUsed(app));

            lecture(activity, "second");
            assertTrue(refused(activity));
            String second = activity.trackedJob;
            assertFalse(trial.equals(second));
            assertEquals(trial, LifetimeAccess.trialJob(app));
            // The refused lecture is still saved, with its processing left pending.
            assertTrue(LessonArchive.open(app).load(second).optBoolean("processingPending", true));
            assertFalse(LifetimeAccess.owned(app));
            // Resuming it from its job page is refused the same way.
            activity.openLessonJob(second);
            Screen.tap("ادامه پردازش");
            assertTrue(refused(activity));
        }
        // After a fresh start, the profile tab shows that the trial is used up.
        MainActivity next = profile();
        assertNotNull(Screen.find("آزمایش رایگان استفاده شده است؛ برای پردازش جلسه های بعدی، جزوه شو را بخر."));
    }

    @Test
    public void buyAndRestoreGetTheMarketsRefusalAndNothingUnlocks() {
        MainActivity activity = profile();
        String refusal = "پرداخت بازار در این نسخه تنظیم نشده است.";
        // The catalog is asked for when the page opens.
        assertNotNull(Screen.find(refusal));
        TextView buy = (TextView) Screen.find("خرید دسترسی دائمی جزوه شو");
        Screen.tap(buy);
        ViewGroup card = (ViewGroup) buy.getParent();
        // The status line is the last child of the buy button's card; restore reports into the
        // same view.
        TextView status = (TextView) card.getChildAt(card.getChildCount() - 1);
        assertEquals(refusal, status.getText().toString());
        // No payment screen is launched, because the market refused.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(LifetimeAccess.owned(activity));

        Screen.tap("بازیابی خرید");
        assertEquals(refusal, status.getText().toString());
        assertFalse(LifetimeAccess.owned(activity));

        // A payment screen answering with a receipt unlocks nothing either: it must verify.
        String receipt = "{\"productId\":\"jozvesho_lifetime\",\"packageName\":\"" + activity.getPackageName()
                + "\",\"purchaseState\":0,\"orderId\":\"o-1\",\"purchaseToken\":\"t-1\"}";
        // onPurchaseResult returns true for the buy request code, meaning it took the result; the
        // receipt and signature here do not pass verification, so ownership stays false and an
        // invalid-receipt message appears.
        assertTrue(activity.onPurchaseResult(MainActivity.REQUEST_BAZAAR_BUY, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", receipt).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")));
        idleMainLooper();
        assertFalse(LifetimeAccess.owned(activity));
        assertNotNull(Screen.find("رسید خرید معتبر نیست."));
        // The trial note remains on the page, showing the paywall still stands.
        assertNotNull(Screen.find("پردازش یک جلسه برای آزمایش رایگان است."));
    }

    @Test
    public void marketToolsOpenBazaarPagesAndReportItsAbsence() {
        MainActivity activity = profile();
        // The rating page uses this plain details URI; the update page expects the modal form
        // instead.
        String details = "bazaar://details?id=" + activity.getPackageName();
        Screen.tap("صفحه به روزرسانی");
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals("bazaar://details/modal?id=" + activity.getPackageName(), update.getDataString());
        // The update intent names the Bazaar package explicitly instead of leaving the choice to
        // the system.
        assertEquals("com.farsitel.bazaar", update.getPackage());
        Screen.tap("امتیاز و نظر در بازار");
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, rate.getAction());
        assertEquals(details, rate.getDataString());
        Screen.tap("ورود به حساب بازار");
        assertEquals("bazaar://login", shadowOf(activity).getNextStartedActivity().getDataString());

        // The market app is not installed here, so neither service is bound.
        ViewGroup card = (ViewGroup) Screen.find("بررسی نسخه تازه").getParent();
        Screen.tap("بررسی نسخه تازه");
        TextView status = (TextView) card.getChildAt(card.getChildCount() - 1);
        // The answers are posted to the main looper, so it is idled before each status read.
        idleMainLooper();
        assertEquals("نسخه تازه تری در کافه بازار پیدا نشد.", status.getText().toString());
        Screen.tap("وضعیت ورود بازار");
        idleMainLooper();
        assertEquals("کافه بازار نصب نیست یا پاسخ نداد.", status.getText().toString());
    }
}
