/*
 * Robolectric tests of MainActivity's community features: home cards and stories, phone sign-in
 * and sign-out, classes with invites, chat and shared Word files, publishing to the feed, and the
 * profile editor. Each test starts a local CommunityServer and writes its address into the social
 * client's preferences before the activity is built, so the app talks to that server. The app's
 * side is driven through Screen taps and waits, while a second account acts straight over HTTP
 * through peerSignIn, call and upload, as another device would; both sides share the server's
 * state. Sign-in codes are read from CommunityServer.codeFor, and signIn builds on openSignIn.
 */
package ir.jalderex.cornellnotes;

import static ir.jalderex.cornellnotes.Harness.dialog;
import static ir.jalderex.cornellnotes.Harness.field;
import static ir.jalderex.cornellnotes.Harness.find;
import static ir.jalderex.cornellnotes.Harness.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import ir.jalderex.cornellnotes.launcher.Screen;
import ir.jalderex.cornellnotes.stubs.community.CommunityServer;
import ir.jalderex.cornellnotes.stubs.keystore.AndroidKeyStoreStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, sign-in, classes and chat, publishing and the profile editor, each from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private Context app;
    /**
     * Root address of the local server, used both by the app's client and by the direct HTTP
     * helpers.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StudentProfile.completeOnboarding(app, "فیزیک و ریاضی", null);
        // The keystore class is installed before any activity is built, so code the app runs at
        // start can use it.
        AndroidKeyStoreStandIn.install();
        base = CommunityServer.start();
        // commit writes synchronously, so the endpoint is stored before start builds the activity.
        app.getSharedPreferences(JazveSocialClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString("endpoint", base).commit();
    }

    @Test
    public void homeShowsSavedLessonsAsCardsAndStories() throws Exception {
        // The lesson is saved before the activity starts, so home builds its card and story from
        // the archive.
        LessonArchive.open(app).save(Harness.lesson("lesson-a", "مکانیک", "قوانین نیوتن"));
        MainActivity activity = start();
        Screen.waitFor("the lesson card", () -> Screen.find("قوانین نیوتن") != null);
        // The story strip shows it too, and a tap opens the lesson's story.
        Screen.tap(Screen.find(activity.home.stories, "قوانین نیوتن"));
        assertNotNull(find(dialog(), "مکانیک"));
    }

    @Test
    public void phoneSignInWithTheServiceCodeAndSignOut() throws Exception {
        MainActivity activity = start();
        signIn(activity, "09121110001");
        assertTrue(activity.community.client.signedIn());
        // After sign-in the account state holds a subject hash 64 characters long.
        assertEquals(64, JazveAccountState.subjectHash(app).length());
        Screen.waitFor("the phone", () -> Screen.find(JazveAccountState.formatPhoneDisplay("09121110001")) != null);
        Screen.tap("خروج از حساب");
        // Sign-out must clear both the client's session and the stored account state.
        Screen.waitFor("signed out", () -> !activity.community.client.signedIn() && !JazveAccountState.known(app));
    }

    @Test
    public void wrongCodeShowsTheServiceError() throws Exception {
        MainActivity activity = start();
        AlertDialog dialog = openSignIn(activity, "09121110002");
        EditText code = field(dialog.getWindow().getDecorView(), "کد تایید");
        // Whatever the server's code is, the one entered differs: 111111 if the real code is
        // 000000, otherwise 000000.
        code.setText("000000".equals(CommunityServer.codeFor("09121110002")) ? "111111" : "000000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor("the error", () -> Screen.find(dialog.getWindow().getDecorView(), "کد تایید درست نیست.") != null);
        // On a wrong code the dialog stays open with the error instead of closing.
        assertTrue(dialog.isShowing());
        assertFalse(activity.community.client.signedIn());
    }

    @Test
    public void classCreatedJoinedFromSecondAccountChatBothWaysAndASharedWordFileKeepsAnEdit() throws Exception {
        MainActivity activity = start();
        signIn(activity, "09121110003");
        Screen.tap("کلاس ها");
        Screen.tap("کلاس جدید");
        field(activity.getWindow().getDecorView(), "نام درس یا کلاس").setText("فیزیک پایه");
        Screen.tap("ساخت کلاس");
        Screen.waitFor("the class list", () -> field(activity.getWindow().getDecorView(), "جستجو در کلاس ها") != null);
        Screen.tap("فیزیک پایه");
        Screen.tap("ساخت و اشتراک دعوت");
        // Sharing the invite starts a chooser, whose wrapped intent carries the share text.
        Screen.waitFor("the invite", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The invite token is taken from the last line of the shared text.
        String[] lines = share.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        // The second account, on another device: signs in, joins with the invite and writes.
        String peer = peerSignIn("09121110004");
        call(peer, "POST", "/v1/classrooms/join-invite", new JSONObject().put("token", lines[lines.length - 1]));
        // The peer has joined only this class, so its first listed class is the one just created.
        String classId = call(peer, "GET", "/v1/classrooms?mine=true", null).getJSONArray("items").getJSONObject(0).getString("id");
        String chatId = call(peer, "GET", "/v1/classrooms/" + classId, null).getString("conversation_id");
        // The chat is opened before the peer writes, so the message must arrive in the open
        // conversation.
        Screen.tap("گفتگوی کلاس");
        call(peer, "POST", "/v1/conversations/" + chatId + "/messages",
                new JSONObject().put("body", "سلام از طرف دوم").put("client_id", "0123456789abcdef0123456789abcdef"));
        Screen.waitFor("the peer's message", () -> listed(activity, "سلام از طرف دوم"));
        // Typing notices travel only over the realtime channel.
        call(peer, "POST", "/v1/conversations/" + chatId + "/typing", new JSONObject());
        Screen.waitFor("typing", () -> find(activity.getWindow().getDecorView(), "در حال نوشتن است") != null);
        field(activity.getWindow().getDecorView(), "پیام").setText("سلام از طرف اول");
        Screen.tap("ارسال");
        Screen.waitFor("the own message", () -> listed(activity, "سلام از طرف اول"));
        // The peer reads the conversation back, and its newest message must be the one sent from
        // the app.
        JSONArray seen = call(peer, "GET", "/v1/conversations/" + chatId + "/messages", null).getJSONArray("items");
        assertEquals("سلام از طرف اول", seen.getJSONObject(seen.length() - 1).getString("body"));
        // A Word file the second account shares: edited and saved in the viewer, the edit is there on the next open.
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("قانون اول");
            doc.write(docx);
        }
        // The file is uploaded first, and its returned source id is then attached to the class.
        call(peer, "POST", "/v1/classrooms/" + classId + "/sources", new JSONObject().put("source_id", upload(peer, "notes.docx", docx.toByteArray())));
        activity.onBackPressed();
        Screen.tap("فایل های کلاس");
        Screen.tap("notes.docx");
        Screen.tap("باز کردن فایل");
        Screen.waitFor("the Word file", () -> Screen.find("قانون اول") != null);
        Screen.tap("ویرایش");
        ((EditText) Screen.find("قانون اول")).setText("قانون دوم");
        Screen.tap("ذخیره فایل ورد");
        Screen.waitFor("saved", () -> "فایل ورد با موفقیت ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));
        // The viewer is closed and the file reopened, so the edited text must come from the saved
        // file.
        Screen.tap("بستن");
        Screen.tap("notes.docx");
        Screen.tap("باز کردن فایل");
        Screen.waitFor("the edit", () -> Screen.find("قانون دوم") != null);
    }

    @Test
    public void classesTabListsTheLocalCoursesWhileSignedIn() throws Exception {
        // A local lesson gives the classes tab a local course to list beside the shared-class
        // search.
        LessonArchive.open(app).save(Harness.lesson("lesson-c", "ترمودینامیک", "قانون اول"));
        MainActivity activity = start();
        signIn(activity, "09121110007");
        Screen.tap("کلاس ها");
        // The shared-class search starts at once; the local courses still arrive beside it.
        Screen.waitFor("the local course", () -> Screen.find("ترمودینامیک") != null);
    }

    @Test
    public void replyAndEditChosenWhileASendIsPendingOutlastItsSuccess() throws Exception {
        MainActivity activity = start();
        List<Object[]> sends = new ArrayList<>();
        // The proxy records each send call's arguments: index 2 is the id of the message replied
        // to and index 3 is the callback that completes the send.
        JazveConversationView.Actions actions = (JazveConversationView.Actions) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { JazveConversationView.Actions.class },
                (proxy, method, args) -> { if ("send".equals(method.getName())) sends.add(args); return null; });
        JazveConversationView chat = new JazveConversationView(activity, activity.theme, "me", "c1", actions);
        activity.setContentView(chat);
        chat.merge(new JSONArray().put(new JSONObject().put("id", "m1").put("author_id", "peer").put("body", "سوال اول")), false);
        field(chat, "پیام").setText("پیام اول");
        Screen.tap("ارسال");
        // While the first message is on its way, a reply to the peer's message is chosen.
        Screen.tap("سوال اول");
        Screen.tap("پاسخ (ریپلای)");
        ((JazveConversationView.Result) sends.get(0)[3]).success(new JSONObject().put("id", "m2").put("author_id", "me").put("body", "پیام اول"));
        idleMainLooper();
        field(chat, "پیام").setText("پیام دوم");
        Screen.tap("ارسال");
        // The second send must carry the reply to m1 chosen while the first send was pending.
        assertEquals("m1", sends.get(1)[2]);
        // While the second is on its way, editing the first begins; the edit text stays.
        Screen.tap("پیام اول");
        Screen.tap("ویرایش پیام");
        field(chat, "پیام").setText("پیام اول، ویرایش شده");
        ((JazveConversationView.Result) sends.get(1)[3]).success(new JSONObject().put("id", "m3").put("author_id", "me").put("body", "پیام دوم"));
        idleMainLooper();
        assertEquals("پیام اول، ویرایش شده", field(chat, "پیام").getText().toString());
    }

    @Test
    public void publishedNoteAppearsInTheFeed() throws Exception {
        LessonArchive.open(app).save(Harness.lesson("lesson-p", "مکانیک", "حرکت پرتابی"));
        MainActivity activity = start();
        signIn(activity, "09121110005");
        Screen.tap("انتشار");
        Screen.tap("حرکت پرتابی");
        Screen.tap("عمومی");
        Screen.tap("تایید و ذخیره نسخه");
        // The confirm dialog's positive button is pressed to go ahead with publishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The page previews come from an off-screen WebView; its timeout is passed on the clock.
        for (int i = 0; i < 100 && Screen.find("خواندن جزوه") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        Screen.waitFor("the feed", () -> Screen.find("خواندن جزوه") != null);
        // A different account reads the feed from the server, and the new note must come first.
        JSONArray feed = call(peerSignIn("09121110006"), "GET", "/v1/feed?filter=all", null).getJSONArray("items");
        assertEquals("حرکت پرتابی", feed.getJSONObject(0).getString("title"));
        Screen.tap("حساب");
        Screen.tap("جزوه های منتشر شده من");
        Screen.waitFor("the publication", () -> Screen.find("حرکت پرتابی") != null);
    }

    @Test
    public void profileEditorSavesTheProfile() throws Exception {
        MainActivity activity = start();
        Screen.tap("حساب");
        Screen.tap("ویرایش پروفایل دانشجو");
        field(activity.getWindow().getDecorView(), "نام و نام خانوادگی").setText("سارا احمدی");
        field(activity.getWindow().getDecorView(), "دانشگاه یا مدرسه").setText("دانشگاه تهران");
        field(activity.getWindow().getDecorView(), "ترم").setText("۳");
        Screen.tap("ذخیره پروفایل");
        assertEquals("سارا احمدی", StudentProfile.name(app));
        assertEquals("دانشگاه تهران", StudentProfile.institution(app));
        // After these entries the saved role is expected to be the university one.
        assertEquals(StudentProfile.ROLE_UNIVERSITY, StudentProfile.role(app));
        assertNotNull(Screen.find("سارا احمدی"));
    }

    // ---------- helpers ----------

    private MainActivity start() {
        // Idling after setup lets the first screen's posted work run before the test taps
        // anything.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleMainLooper();
        return activity;
    }

    /**
     * The same dialog goes on to ask for the code, so it is returned once its code field appears.
     */
    private AlertDialog openSignIn(MainActivity activity, String phone) throws Exception {
        Screen.tap("حساب");
        Screen.tap("ورود با شماره موبایل");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        View window = dialog.getWindow().getDecorView();
        field(window, "شماره موبایل").setText(phone);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor("the code field", () -> field(window, "کد تایید") != null);
        return dialog;
    }

    private void signIn(MainActivity activity, String phone) throws Exception {
        AlertDialog dialog = openSignIn(activity, phone);
        field(dialog.getWindow().getDecorView(), "کد تایید").setText(CommunityServer.codeFor(phone));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-in counts as done once the dialog has closed.
        Screen.waitFor("signed in", () -> !dialog.isShowing());
    }

    /** Signs a second account in straight at the service, as another device would; returns its token. */
    private String peerSignIn(String phone) throws Exception {
        // A challenge is requested for the phone, then verified with the server's code to get the
        // access token.
        String challenge = call(null, "POST", "/v1/auth/phone/request",
                new JSONObject().put("phone", phone).put("link_existing", false)).getString("challenge_id");
        return call(null, "POST", "/v1/auth/phone/verify", new JSONObject().put("challenge_id", challenge)
                .put("code", CommunityServer.codeFor(phone))).getString("access_token");
    }

    /**
     * Sends an optional JSON body as UTF-8 with an optional bearer token, fails the test with the
     * path as message unless the status is 200, and returns the response parsed as JSON.
     */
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
        // A multipart body with the boundary "part" is written by hand, holding one part named
        // "file"; unlike call, the status code is not checked before reading.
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
        // Looks only at the first ListView in the window; with no list it returns false, and each
        // item is read as a JSON message.
        ListView list = first(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            if (body.equals(((JSONObject) list.getAdapter().getItem(i)).optString("body"))) return true;
        return false;
    }
}
