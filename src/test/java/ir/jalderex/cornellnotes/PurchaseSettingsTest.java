package ir.jalderex.cornellnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import ir.jalderex.cornellnotes.stubs.gateway.ModelGateway;
import ir.jalderex.cornellnotes.stubs.models.ModelMirror;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Paywall and trial, market tools and settings, each reached from the profile tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PurchaseSettingsTest {
    private Context app;

    @Before
    public void onboarded() {
        app = ApplicationProvider.getApplicationContext();
        StudentProfile.completeOnboarding(app, "مهندسی", null);
    }

    private static MainActivity profile() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = find(activity.getWindow().getDecorView(), JazveNavigation.LABELS[3], true);
        assertNotNull("profile tab", tab);
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The view whose text (or, for icons, description) is the label as the app displays it. */
    private static View find(View view, String label, boolean description) {
        CharSequence seen = description ? view.getContentDescription()
                : view instanceof TextView ? ((TextView) view).getText() : null;
        if (seen != null && (label.contentEquals(seen)
                || LessonText.display(label).contentEquals(seen))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, description);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView click(MainActivity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label, false);
        assertNotNull(label, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) view;
    }

    private static boolean selected(MainActivity activity, String label) {
        TextView button = (TextView) find(activity.getWindow().getDecorView(), label, false);
        assertNotNull(label, button);
        return button.getCurrentTextColor() == activity.theme.onAccent;
    }

    @Test
    public void darkThemeIsStoredAndUsedOnTheNextStart() {
        MainActivity first = profile();
        assertFalse(first.theme.dark);
        click(first, "تیره");
        MainActivity next = profile();
        assertTrue(next.theme.dark);
        assertTrue(selected(next, "تیره"));
    }

    @Test
    public void handwritingStyleAndAiModeAreStoredAndShownOnTheNextStart() throws Exception {
        MainActivity first = profile();
        click(first, HandwritingFont.Face.NASTALIQ.label);
        click(first, "+");
        click(first, DocumentTheme.Style.HANDWRITTEN.label(false));
        click(first, SmartModelRouter.Mode.ULTRA_TEXTBOOK.labelFa);

        MainActivity next = profile();
        assertTrue(selected(next, HandwritingFont.Face.NASTALIQ.label));
        assertFalse(selected(next, HandwritingFont.Face.PEN.label));
        assertNotNull(find(next.getWindow().getDecorView(), "اندازه دست خط: 110٪", false));
        assertTrue(selected(next, DocumentTheme.Style.HANDWRITTEN.label(false)));
        assertTrue(selected(next, SmartModelRouter.Mode.ULTRA_TEXTBOOK.labelFa));

        // A handout read now is written in the chosen hand at the chosen size.
        JSONObject section = new JSONObject().put("title", "Ohm").put("summary", "")
                .put("questions", new JSONArray().put("What is Ohm's law?"))
                .put("notes", new JSONArray().put(new JSONObject().put("kind", "normal").put("text", "V = IR")));
        LessonArchive.open(app).save(new JSONObject().put("archiveId", "lesson-ohm").put("createdAt", 1L)
                .put("details", new JSONObject().put("course", "Physics").put("session", "S1"))
                .put("notes", new JSONObject().put("language", "en").put("sections", new JSONArray().put(section))));
        android.app.Dialog reader = next.openLessonInReader("lesson-ohm");
        String html = null;
        for (int i = 0; i < 3000 && html == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            android.webkit.WebView web = findWeb(reader.getWindow().getDecorView());
            if (web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            }
        }
        assertNotNull(html);
        assertTrue(html.contains("--hand-line:" + HandwritingFont.Face.NASTALIQ.lineHeight));
        assertTrue(html.contains("--hand-line:37.40pt"));
    }

    private static android.webkit.WebView findWeb(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = findWeb(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void modelDownloadsAreCheckedAndAForeignOrMissingFileIsRefused() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8_000_000_000L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        File folder = new File(app.getExternalFilesDir(null), "model-weights");
        ShadowStatFs.registerStats(folder, 2_000_000, 1_000_000, 1_000_000);
        MainActivity activity = profile();
        click(activity, "استفاده از مدل 4B: خاموش");
        assertTrue(ModelFiles.isProTierEnabled(activity));

        try (ModelMirror mirror = new ModelMirror()) {
            TextView status = statusAfter(activity, "دانلود یا بررسی مدل 4B");
            assertTrue(status.getText().toString(), status.getText().toString().contains("شروع شد"));
            // The mirror has only a small file made here, not the real model.
            mirror.publish("Qwen3.5-4B-Q4_K_M.gguf", "not the model".getBytes(StandardCharsets.UTF_8));
            assertEquals(1, mirror.deliver(activity));
            File partial = new File(folder, ModelFiles.WRITER_PRO_4B.pendingName());
            assertTrue(partial.isFile());

            status = statusAfter(activity, "دانلود یا بررسی مدل 4B");
            assertTrue(status.getText().toString(), status.getText().toString().contains("خراب بود"));
            assertFalse(partial.exists());
            assertNull(new ModelDownloads(activity).installed(ModelFiles.WRITER_PRO_4B));

            // The speech model is not on the mirror: its download fails and says so.
            status = statusAfter(activity, "دانلود یا ادامه مدل های آفلاین");
            assertTrue(status.getText().toString(), status.getText().toString().contains(ModelFiles.SPEECH.label));
            assertEquals(0, mirror.deliver(activity));
            status = statusAfter(activity, "دانلود یا ادامه مدل های آفلاین");
            assertTrue(status.getText().toString(), status.getText().toString().startsWith("دانلود کامل نشد."));
            assertNull(new ModelDownloads(activity).installed(ModelFiles.SPEECH));
        }
    }

    /** Clicks the button and waits for the background work to post its message below it. */
    private static TextView statusAfter(MainActivity activity, String label) throws Exception {
        TextView button = click(activity, label);
        ViewGroup card = (ViewGroup) button.getParent();
        TextView status = (TextView) card.getChildAt(card.indexOfChild(button) + 1);
        for (int i = 0; i < 2400 && "در حال بررسی…".contentEquals(status.getText()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status;
    }

    /** A 16 kHz mono WAV: a tone of the pitch, sounding and pausing by turns (seconds). */
    private static byte[] lectureAudio(double pitch, double... onOff) {
        int rate = 16_000, total = 0;
        for (double part : onOff) total += (int) (part * rate);
        ByteBuffer out = ByteBuffer.allocate(44 + total * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + total * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(total * 2);
        for (int p = 0, n = 0; p < onOff.length; p++) {
            for (int i = 0; i < (int) (onOff[p] * rate); i++, n++) {
                out.putShort(p % 2 == 0 ? (short) (9000 * Math.sin(2 * Math.PI * pitch * n / rate)) : 0);
            }
        }
        return out.array();
    }

    /**
     * Opens the new-session sheet, picks a lecture file and taps start; when a job starts, the
     * LessonWork service runs it to the end.
     */
    private void lecture(MainActivity activity, String name) throws Exception {
        Uri uri = Uri.parse("content://lecture.files/" + name + ".wav");
        byte[] audio = lectureAudio(180, 1.6, 0.7, 2.2, 0.7);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(audio));
        activity.openCreate();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(sheet, "فایل صوتی یا ویدیویی", false).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).getNextStartedActivityForResult();
        activity.captureActivityResult(MainActivity.REQUEST_SESSION_SOURCE, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        String before = activity.trackedJob;
        find(sheet, "شروع ساخت جزوه", false).performClick();
        Intent started = null;
        for (int i = 0; i < 3000 && started == null && !refused(activity); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf((Application) app).getNextStartedService();
        }
        if (started == null) return;
        assertTrue(activity.trackedJob != null && !activity.trackedJob.equals(before));
        org.robolectric.android.controller.ServiceController<LessonWork> service =
                Robolectric.buildService(LessonWork.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 6000 && LessonWork.status().running; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.destroy();
        assertFalse(LessonWork.status().message,
                LessonArchive.open(app).load(activity.trackedJob).optBoolean("processingPending", true));
    }

    /** The paywall is on screen with the trial's refusal as its reason. */
    private static boolean refused(MainActivity activity) {
        return activity.currentTab == 3
                && find(activity.getWindow().getDecorView(), "آزمایش رایگان انجام شده است.", false) != null;
    }

    private ModelGateway gateway() throws Exception {
        ModelGateway gateway = ModelGateway.start("test-key");
        app.getSharedPreferences(JozveshoEngine.PREFS, Context.MODE_PRIVATE).edit()
                .putString(JozveshoEngine.KEY_BASE_URL, gateway.baseUrl())
                .putString(JozveshoEngine.KEY_API_KEYS, "test-key").commit();
        return gateway;
    }

    @Test
    public void firstLectureRunsOnTheTrialAndTheSecondIsRefusedByThePaywall() throws Exception {
        try (ModelGateway ignored = gateway()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            lecture(activity, "first");
            assertFalse(refused(activity));
            String trial = activity.trackedJob;
            assertEquals(trial, LifetimeAccess.trialJob(app));
            assertTrue(LifetimeAccess.trialUsed(app));

            lecture(activity, "second");
            assertTrue(refused(activity));
            String second = activity.trackedJob;
            assertFalse(trial.equals(second));
            assertEquals(trial, LifetimeAccess.trialJob(app));
            assertTrue(LessonArchive.open(app).load(second).optBoolean("processingPending", true));
            assertFalse(LifetimeAccess.owned(app));
            // Resuming it from its job page is refused the same way.
            activity.openLessonJob(second);
            click(activity, "ادامه پردازش");
            assertTrue(refused(activity));
        }
        MainActivity next = profile();
        assertNotNull(find(next.getWindow().getDecorView(),
                "آزمایش رایگان استفاده شده است؛ برای پردازش جلسه های بعدی، جزوه شو را بخر.", false));
    }

    @Test
    public void buyAndRestoreGetTheMarketsRefusalAndNothingUnlocks() {
        MainActivity activity = profile();
        String refusal = "پرداخت بازار در این نسخه تنظیم نشده است.";
        // The catalog is asked for when the page opens.
        assertNotNull(find(activity.getWindow().getDecorView(), refusal, false));
        TextView buy = click(activity, "خرید دسترسی دائمی جزوه شو");
        ViewGroup card = (ViewGroup) buy.getParent();
        TextView status = (TextView) card.getChildAt(card.getChildCount() - 1);
        assertEquals(refusal, status.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(LifetimeAccess.owned(activity));

        click(activity, "بازیابی خرید");
        assertEquals(refusal, status.getText().toString());
        assertFalse(LifetimeAccess.owned(activity));

        // A payment screen answering with a receipt unlocks nothing either: it must verify.
        String receipt = "{\"productId\":\"jozvesho_lifetime\",\"packageName\":\"" + activity.getPackageName()
                + "\",\"purchaseState\":0,\"orderId\":\"o-1\",\"purchaseToken\":\"t-1\"}";
        assertTrue(activity.onPurchaseResult(MainActivity.REQUEST_BAZAAR_BUY, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", receipt).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LifetimeAccess.owned(activity));
        assertNotNull(find(activity.getWindow().getDecorView(), "رسید خرید معتبر نیست.", false));
        assertNotNull(find(activity.getWindow().getDecorView(), "پردازش یک جلسه برای آزمایش رایگان است.", false));
    }

    @Test
    public void marketToolsOpenBazaarPagesAndReportItsAbsence() {
        MainActivity activity = profile();
        String details = "bazaar://details?id=" + activity.getPackageName();
        click(activity, "صفحه به روزرسانی");
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals("bazaar://details/modal?id=" + activity.getPackageName(), update.getDataString());
        assertEquals("com.farsitel.bazaar", update.getPackage());
        click(activity, "امتیاز و نظر در بازار");
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, rate.getAction());
        assertEquals(details, rate.getDataString());
        click(activity, "ورود به حساب بازار");
        assertEquals("bazaar://login", shadowOf(activity).getNextStartedActivity().getDataString());

        // The market app is not installed here, so neither service is bound.
        ViewGroup card = (ViewGroup) click(activity, "بررسی نسخه تازه").getParent();
        TextView status = (TextView) card.getChildAt(card.getChildCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("نسخه تازه تری در کافه بازار پیدا نشد.", status.getText().toString());
        click(activity, "وضعیت ورود بازار");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("کافه بازار نصب نیست یا پاسخ نداد.", status.getText().toString());
    }
}
