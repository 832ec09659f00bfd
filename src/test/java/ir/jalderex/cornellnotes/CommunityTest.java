package ir.jalderex.cornellnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import ir.jalderex.cornellnotes.launcher.Screen;
import ir.jalderex.cornellnotes.stubs.community.CommunityServer;
import ir.jalderex.cornellnotes.stubs.keystore.AndroidKeyStoreStandIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, sign-in, classes and chat, publishing and the profile editor, each from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private Context app;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StudentProfile.completeOnboarding(app, "فیزیک و ریاضی", null);
        AndroidKeyStoreStandIn.install();
        base = CommunityServer.start();
        app.getSharedPreferences(JazveSocialClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString("endpoint", base).commit();
    }

    @Test
    public void homeShowsSavedLessonsAsCardsAndStories() throws Exception {
        LessonArchive.open(app).save(lesson("lesson-a", "مکانیک", "قوانین نیوتن"));
        MainActivity activity = start();
        waitFor(() -> find(activity, "قوانین نیوتن") != null);
        // The story strip shows it too, and a tap opens the lesson's story.
        tappable(activity.home.stories, "قوانین نیوتن").performClick();
        idle();
        assertTrue(showing(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "مکانیک"));
    }

    @Test
    public void phoneSignInWithTheServiceCodeAndSignOut() throws Exception {
        MainActivity activity = start();
        signIn(activity, "09121110001");
        assertTrue(activity.community.client.signedIn());
        assertEquals(64, JazveAccountState.subjectHash(app).length());
        waitFor(() -> find(activity, JazveAccountState.formatPhoneDisplay("09121110001")) != null);
        click(activity, "خروج از حساب");
        waitFor(() -> !activity.community.client.signedIn() && !JazveAccountState.known(app));
    }

    @Test
    public void wrongCodeShowsTheServiceError() throws Exception {
        MainActivity activity = start();
        AlertDialog dialog = openSignIn(activity, "09121110002");
        EditText code = edit(dialog.getWindow().getDecorView(), "کد تایید");
        code.setText("000000".equals(CommunityServer.codeFor("09121110002")) ? "111111" : "000000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> find(dialog.getWindow().getDecorView(), "کد تایید درست نیست.") != null);
        assertTrue(dialog.isShowing());
        assertFalse(activity.community.client.signedIn());
    }

    @Test
    public void classCreatedJoinedFromSecondAccountChatBothWaysAndASharedWordFileKeepsAnEdit() throws Exception {
        MainActivity activity = start();
        signIn(activity, "09121110003");
        click(activity, "کلاس ها");
        click(activity, "کلاس جدید");
        edit(activity, "نام درس یا کلاس").setText("فیزیک پایه");
        click(activity, "ساخت کلاس");
        waitFor(() -> edit(activity, "جستجو در کلاس ها") != null);
        click(activity, "فیزیک پایه");
        click(activity, "ساخت و اشتراک دعوت");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String[] lines = share.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        // The second account, on another device: signs in, joins with the invite and writes.
        String peer = peerSignIn("09121110004");
        call(peer, "POST", "/v1/classrooms/join-invite", new JSONObject().put("token", lines[lines.length - 1]));
        String classId = call(peer, "GET", "/v1/classrooms?mine=true", null).getJSONArray("items").getJSONObject(0).getString("id");
        String chatId = call(peer, "GET", "/v1/classrooms/" + classId, null).getString("conversation_id");
        click(activity, "گفتگوی کلاس");
        call(peer, "POST", "/v1/conversations/" + chatId + "/messages",
                new JSONObject().put("body", "سلام از طرف دوم").put("client_id", "0123456789abcdef0123456789abcdef"));
        waitFor(() -> listed(activity, "سلام از طرف دوم"));
        // Typing notices travel only over the realtime channel.
        call(peer, "POST", "/v1/conversations/" + chatId + "/typing", new JSONObject());
        waitFor(() -> showing(activity.getWindow().getDecorView(), "در حال نوشتن است"));
        edit(activity, "پیام").setText("سلام از طرف اول");
        click(activity, "ارسال");
        waitFor(() -> listed(activity, "سلام از طرف اول"));
        JSONArray seen = call(peer, "GET", "/v1/conversations/" + chatId + "/messages", null).getJSONArray("items");
        assertEquals("سلام از طرف اول", seen.getJSONObject(seen.length() - 1).getString("body"));
        // A Word file the second account shares: edited and saved in the viewer, the edit is there on the next open.
        java.io.ByteArrayOutputStream docx = new java.io.ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("قانون اول");
            doc.write(docx);
        }
        call(peer, "POST", "/v1/classrooms/" + classId + "/sources", new JSONObject().put("source_id", upload(peer, "notes.docx", docx.toByteArray())));
        activity.onBackPressed();
        click(activity, "فایل های کلاس");
        click(activity, "notes.docx");
        Screen.tap("باز کردن فایل");
        waitFor(() -> Screen.find("قانون اول") != null);
        Screen.tap("ویرایش");
        ((EditText) Screen.find("قانون اول")).setText("قانون دوم");
        Screen.tap("ذخیره فایل ورد");
        waitFor(() -> "فایل ورد با موفقیت ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));
        Screen.tap("بستن");
        click(activity, "notes.docx");
        Screen.tap("باز کردن فایل");
        waitFor(() -> Screen.find("قانون دوم") != null);
    }

    @Test
    public void publishedNoteAppearsInTheFeed() throws Exception {
        LessonArchive.open(app).save(lesson("lesson-p", "مکانیک", "حرکت پرتابی"));
        MainActivity activity = start();
        signIn(activity, "09121110005");
        click(activity, "انتشار");
        click(activity, "حرکت پرتابی");
        click(activity, "عمومی");
        click(activity, "تایید و ذخیره نسخه");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The page previews come from an off-screen WebView; its timeout is passed on the clock.
        for (int i = 0; i < 100 && find(activity, "خواندن جزوه") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        waitFor(() -> find(activity, "خواندن جزوه") != null);
        JSONArray feed = call(peerSignIn("09121110006"), "GET", "/v1/feed?filter=all", null).getJSONArray("items");
        assertEquals("حرکت پرتابی", feed.getJSONObject(0).getString("title"));
        click(activity, "حساب");
        click(activity, "جزوه های منتشر شده من");
        waitFor(() -> find(activity, "حرکت پرتابی") != null);
    }

    @Test
    public void profileEditorSavesTheProfile() throws Exception {
        MainActivity activity = start();
        click(activity, "حساب");
        click(activity, "ویرایش پروفایل دانشجو");
        edit(activity, "نام و نام خانوادگی").setText("سارا احمدی");
        edit(activity, "دانشگاه یا مدرسه").setText("دانشگاه تهران");
        edit(activity, "ترم").setText("۳");
        click(activity, "ذخیره پروفایل");
        assertEquals("سارا احمدی", StudentProfile.name(app));
        assertEquals("دانشگاه تهران", StudentProfile.institution(app));
        assertEquals(StudentProfile.ROLE_UNIVERSITY, StudentProfile.role(app));
        assertNotNull(find(activity, "سارا احمدی"));
    }

    // ---------- helpers ----------

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private AlertDialog openSignIn(MainActivity activity, String phone) throws Exception {
        click(activity, "حساب");
        click(activity, "ورود با شماره موبایل");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        View window = dialog.getWindow().getDecorView();
        edit(window, "شماره موبایل").setText(phone);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> edit(window, "کد تایید") != null);
        return dialog;
    }

    private void signIn(MainActivity activity, String phone) throws Exception {
        AlertDialog dialog = openSignIn(activity, phone);
        edit(dialog.getWindow().getDecorView(), "کد تایید").setText(CommunityServer.codeFor(phone));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    static JSONObject lesson(String id, String course, String session) throws Exception {
        JSONObject section = new JSONObject().put("title", "Second law of motion")
                .put("summary", "Force and acceleration are linked by mass.")
                .put("notes", new JSONArray().put(new JSONObject().put("text", "Force equals mass times acceleration.")))
                .put("questions", new JSONArray().put("What does the second law state?"));
        return new JSONObject().put("archiveId", id).put("createdAt", System.currentTimeMillis())
                .put("details", new JSONObject().put("course", course).put("session", session).put("lecturer", "دکتر رضایی"))
                .put("notes", new JSONObject().put("language", "en").put("sections", new JSONArray().put(section)));
    }

    /** Signs a second account in straight at the service, as another device would; returns its token. */
    private String peerSignIn(String phone) throws Exception {
        String challenge = call(null, "POST", "/v1/auth/phone/request",
                new JSONObject().put("phone", phone).put("link_existing", false)).getString("challenge_id");
        return call(null, "POST", "/v1/auth/phone/verify", new JSONObject().put("challenge_id", challenge)
                .put("code", CommunityServer.codeFor(phone))).getString("access_token");
    }

    private JSONObject call(String token, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        assertEquals(path, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Uploads a file straight at the service, as another device would; returns its source id. */
    private String upload(String token, String filename, byte[] data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/v1/sources").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
        }
    }

    /** True when the open conversation lists a message with this body. */
    private static boolean listed(MainActivity activity, String body) {
        ListView list = first(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            if (body.equals(((JSONObject) list.getAdapter().getItem(i)).optString("body"))) return true;
        return false;
    }

    private static boolean showing(View view, String part) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showing(((ViewGroup) view).getChildAt(i), part)) return true;
        return false;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static EditText edit(MainActivity activity, String hint) {
        return edit(activity.getWindow().getDecorView(), hint);
    }

    /** The visible text field with this hint. */
    private static EditText edit(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && ((EditText) view).getHint() != null
                && (hint.contentEquals(((EditText) view).getHint()) || LessonText.display(hint).contentEquals(((EditText) view).getHint())))
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }

    private static View find(MainActivity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    /** The view whose text or hint is the label as the app displays it. */
    private static View find(View view, String label) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            TextView text = (TextView) view;
            for (CharSequence seen : new CharSequence[] {text.getText(), text.getHint()})
                if (seen != null && (label.contentEquals(seen) || LessonText.display(label).contentEquals(seen)))
                    return view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the first view showing the label that (itself or a parent) reacts to taps. */
    private static void click(MainActivity activity, String label) throws InterruptedException {
        View[] target = {null};
        waitFor(() -> (target[0] = tappable(activity.getWindow().getDecorView(), label)) != null);
        target[0].performClick();
        idle();
    }

    private static View tappable(View view, String label) {
        if (find(view, label) == view) {
            for (View up = view; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null)
                if (up.hasOnClickListeners()) return up;
            return null;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tappable(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
