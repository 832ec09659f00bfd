/*
 * Robolectric tests that drive MainActivity's create sheet with picked lecture files, videos,
 * board photos, PDFs or a class recording, then start processing and check the lesson JSON that
 * LessonArchive stores under the job id. The usual order is newSession to pick sources, then
 * process to tap start, run the queued LessonWork intent by hand and wait for LessonWork.status()
 * to stop running, then stored to read the result. Each test gets a fresh gateway from Harness and
 * a freshly built activity, and stop destroys any service a test built before closing that
 * gateway. Other tests call static checks directly: transcript formatting for the planner, Persian
 * polishing, fact checks and chemical equation balancing. The two ffmpeg tests need an executable
 * runnable under that name.
 */
package ir.jalderex.cornellnotes;

import static ir.jalderex.cornellnotes.Harness.dialog;
import static ir.jalderex.cornellnotes.Harness.find;
import static ir.jalderex.cornellnotes.Harness.gateway;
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
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import ir.jalderex.cornellnotes.launcher.Screen;
import ir.jalderex.cornellnotes.stubs.gateway.ModelGateway;
import ir.jalderex.cornellnotes.stubs.office.ShadowPdfPage;
import ir.jalderex.cornellnotes.stubs.office.ShadowPdfRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Capture and processing, each through MainActivity and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureProcessingTest {
    /**
     * Application context, used for the profile, the archive, the cache directory and the
     * started-service queue.
     */
    private Context app;
    /**
     * Opened in start and closed in stop; the board test holds and releases it to pause a job in
     * the middle of a request.
     */
    private ModelGateway gateway;
    private MainActivity activity;
    /**
     * Stays null unless a test builds LessonWork, so stop destroys a service only when one was
     * started.
     */
    private ServiceController<LessonWork> service;

    @Before
    public void start() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Onboarding is completed before the activity is built at 78, so the activity starts from
        // a profile that has finished onboarding.
        StudentProfile.completeOnboarding(app, "مهندسی", null);
        gateway = gateway();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        gateway.close();
    }

    /** Opens the sheet from the navigation's create action and picks one source of a kind. */
    private View newSession(String button, Uri... picks) {
        // The sheet is fetched before any pick, so the returned view is the one each pick updates.
        activity.openCreate();
        idleMainLooper();
        View sheet = dialog();
        // With no picks, as in the recording tests, only the sheet is opened and returned.
        for (Uri pick : picks) {
            Screen.tap(button);
            // Each tap must launch a document chooser; the picked Uri is then fed back as if the
            // chooser had returned it.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
            activity.captureActivityResult(MainActivity.REQUEST_SESSION_SOURCE, Activity.RESULT_OK, new Intent().setData(pick));
            // Idling lets the sheet apply the pick before the next one or before the caller reads
            // it.
            idleMainLooper();
        }
        return sheet;
    }

    /** Taps start, runs the LessonWork service it starts and waits for the job to end. */
    private String process(View sheet) throws Exception {
        // The previous job id is kept so the wait below only ends once start has produced a new
        // job, even when an earlier test step left one tracked.
        String previous = activity.trackedJob;
        Screen.tap(Screen.find(sheet, "شروع ساخت جزوه"));
        Screen.waitFor("a job", () -> !Objects.equals(activity.trackedJob, previous));
        String job = activity.trackedJob;
        Intent started = shadowOf((Application) app).getNextStartedService();
        // When start queued no service, the job id is returned without running anything.
        if (started == null) return job;
        // The intent start queued is run by hand with start id 1, since Robolectric does not run
        // started services on its own.
        service = Robolectric.buildService(LessonWork.class, started).create().startCommand(0, 1);
        waitForJob();
        return job;
    }

    private void waitForJob() {
        // The job runs off the main thread, so status is polled until it reports not running.
        Screen.waitFor("job still running", () -> !LessonWork.status().running);
        // Two seconds of main-looper time let the UI updates the job posted run, such as the
        // completion message checked in the first test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private JSONObject stored(String job) throws Exception {
        return LessonArchive.open(app).load(job);
    }

    /** An imported lecture file becomes a saved lesson built from its audio. */
    @Test
    public void importedLectureBecomesHandoutDependingOnTheAudio() throws Exception {
        double[] longer = new double[40];
        // Forty values alternating 3.5 and 1.5 go to Harness.wav; the assertions below expect 20
        // transcript rows and 2 note sections from them.
        for (int i = 0; i < longer.length; i++) longer[i] = i % 2 == 0 ? 3.5 : 1.5;
        View sheet = newSession("فایل صوتی یا ویدیویی", provide("lecture-a.wav", wav(310, longer)));
        // The session title field is filled in from the picked file's name.
        assertTrue(((EditText) find(sheet, "lecture-a")).getText().toString().startsWith("lecture-a"));
        String first = process(sheet);
        JSONObject a = stored(first);
        // The default of true makes a missing flag fail as well as a flag still set.
        assertFalse(a.optBoolean("processingPending", true));
        assertEquals(20, a.getJSONArray("transcript").length());
        assertEquals(2, a.getJSONObject("notes").getJSONArray("sections").length());
        assertTrue(OnDevicePipeline.canExportNotes(a.getJSONObject("notes")));
        assertNotNull(find(activity.findViewById(android.R.id.content), "جزوه آماده است"));
    }

    /** A video's sound becomes the transcript; its three distinct slides are kept once each. */
    @Test
    public void videoLectureGivesTranscriptAndSlideKeyframes() throws Exception {
        File video = new File(app.getCacheDir(), "made.mp4");
        // Checkerboard cells grow by 20 px every 4 s: floor(T/4) is 0, 1 and 2 over the 12 s clip,
        // giving 20, 40 and 60 px cells, so 4.2 s and 7.8 s both fall in the 40 px slide.
        String cells = "(20+20*floor(T/4))";
        // The tone is loud only where mod(t, 2.5) < 1.6, giving bursts starting at 0, 2.5, 5, 7.5
        // and 10 s, which matches the five transcript rows asserted below; -g 10 at 10 fps puts a
        // keyframe every second.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "color=s=320x180:r=10:d=12,geq=lum='if(mod(floor(X/" + cells + ")+floor(Y/" + cells + "),2),230,30)':cb=128:cr=128",
                "-f", "lavfi", "-i", "sine=f=180:r=16000:d=12,volume='if(lt(mod(t,2.5),1.6),0.3,0)':eval=frame",
                "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath()).inheritIO().start();
        // A nonzero exit means ffmpeg failed to write the clip, and the test stops here.
        assertEquals(0, ffmpeg.waitFor());
        JSONObject lesson = stored(process(newSession("فایل صوتی یا ویدیویی",
                provide("lecture.mp4", Files.readAllBytes(video.toPath())))));
        assertEquals(5, lesson.getJSONArray("transcript").length());
        assertTrue(OnDevicePipeline.canExportNotes(lesson.getJSONObject("notes")));
        // Probes at 0.6, 4.2, 7.8 and 11.4 s; the one at 7.8 s shows the same slide as 4.2 s.
        JSONArray slides = lesson.getJSONArray("attachments");
        assertEquals(3, slides.length());
        // Index 1 is the second kept slide, whose probe time is 4.2 s.
        assertEquals(4.2, slides.getJSONObject(1).getDouble("audioTime"), 0.01);
        assertTrue(lesson.getString("boardHint").contains("اسلاید 3"));
    }

    /** A lecture file's error paths: an empty file stays on the sheet, an unreadable one ends the job. */
    @Test
    public void emptyOrUnreadableLectureEndsInItsMessage() throws Exception {
        // An empty file never becomes a job: start is tapped directly and the error appears on the
        // sheet itself.
        View sheet = newSession("فایل صوتی یا ویدیویی", provide("empty.mp3", new byte[0]));
        Screen.tap("شروع ساخت جزوه");
        Screen.waitFor("Empty file", () -> find(sheet, "Empty file") != null);

        // Text bytes under an audio name do become a job, which is run to its end through process.
        String job = process(newSession("فایل صوتی یا ویدیویی",
                provide("noise.mp3", "this is not audio at all, only text bytes".getBytes())));
        assertFalse(stored(job).has("notes"));
        // The status message is passed as the assertion message so a failure shows what the job
        // reported.
        assertTrue(LessonWork.status().message, LessonWork.status().message.contains("رونویسی قابل بررسی"));
    }

    /** A 32-bit float WAV, with the extensible header ffmpeg writes, gives the audio of its 16-bit original. */
    @Test
    public void floatWavLectureGivesTheSameAudioAsItsIntegerOriginal() throws Exception {
        // The 16-bit original is written to disk so ffmpeg can re-encode it as 32-bit
        // little-endian float at 181.
        byte[] original = wav(200, 1.5, 0.6, 1.5, 0.6);
        File in = new File(app.getCacheDir(), "int.wav");
        File out = new File(app.getCacheDir(), "float.wav");
        Files.write(in.toPath(), original);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", in.getPath(),
                "-c:a", "pcm_f32le", out.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // Both files go through the same splitter, and only the first chunk's audio bytes are
        // compared.
        byte[] expected = AudioChunker.split(app, provide("int.wav", original)).get(0).audio;
        byte[] actual = AudioChunker.split(app, provide("float.wav", Files.readAllBytes(out.toPath()))).get(0).audio;
        assertEquals(expected.length, actual.length);
        // The decoder's high-pass shifts the tone's phase, so each tenth of a second's loudness is compared.
        for (int at = 44; at + 3200 <= expected.length; at += 3200) assertEquals(rms(expected, at), rms(actual, at), 1500);
    }

    /**
     * Root mean square of the 1600 little-endian 16-bit samples starting at byte offset at; the
     * caller keeps at + 3200 within the array.
     */
    private static double rms(byte[] wav, int at) {
        ByteBuffer pcm = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        for (int i = at; i < at + 3200; i += 2) sum += pcm.getShort(i) * (double) pcm.getShort(i);
        return Math.sqrt(sum / 1600);
    }

    /** A long lecture of short timed lines keeps its last lines in the planner's transcript. */
    @Test
    public void longLectureKeepsItsEndInThePlannerTranscript() throws Exception {
        JSONArray segments = new JSONArray();
        // 900 rows of 6 s each run to 5400 s, so the last row spans 5394 to 5400 s, shown as
        // 1:29:54 to 1:30:00.
        for (int i = 0; i < 900; i++) {
            segments.put(new JSONObject().put("start", i * 6).put("end", i * 6 + 6)
                    .put("text", "Part " + i + ": the lecturer derives the next step of the proof."));
        }
        String planned = WholeLecturePlanner.formatTranscriptForPlanner(segments);
        // The formatted text must fit in 54,000 characters yet still end with the lecture's final
        // row.
        assertTrue(planned.length() <= 54_000);
        assertTrue(planned.contains("[1:29:54-1:30:00] Part 899:"));
    }

    /** Polishing a Persian note keeps words that merely end like a colloquial form. */
    @Test
    public void polishingKeepsWordsThatEndLikeColloquialForms() {
        // A sentence with no colloquial word comes back unchanged.
        assertEquals("این قاعده همیشه برقرار است", NoteGapFiller.polishPersianAcademic("این قاعده همیشه برقرار است"));
        // The colloquial «توی» becomes «در», while «محتوی» is left as it is.
        assertEquals("محتوی فایل در جدول آمده", NoteGapFiller.polishPersianAcademic("محتوی فایل توی جدول آمده"));
    }

    /** The microphone is asked for, then the recording becomes the session's source. */
    @Test
    public void recordingAsksForTheMicrophoneAndBecomesTheSource() throws Exception {
        View sheet = newSession("ضبط کلاس");
        // The first tap on record asks for the microphone permission instead of recording.
        Screen.tap("ضبط کلاس");
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The grant is delivered by hand with result 0, the value Android uses for a granted
        // permission.
        activity.capturePermissionResult(MainActivity.REQUEST_RECORD_AUDIO,
                new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertNotNull(activity.recording);
        // The test writes a WAV into the recording's file as the microphone would have.
        try (FileOutputStream microphone = new FileOutputStream(activity.recording.file)) {
            microphone.write(wav(200, 1.5, 0.6, 1.5, 0.6));
        }
        // The second tap stops recording, and the sheet then lists the recording as its source.
        Screen.tap("ضبط کلاس");
        assertNotNull(find(sheet, "ضبط کلاس:"));
        String job = process(sheet);
        assertTrue(stored(job).getJSONArray("transcript").length() > 0);
    }

    /** Start tapped while the class is still recording ends the recording and builds the lesson from it. */
    @Test
    public void startWhileRecordingUsesTheRecording() throws Exception {
        View sheet = newSession("ضبط کلاس");
        // Granting the permission before the tap means recording starts at once, with no
        // permission round trip.
        shadowOf(activity).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Screen.tap("ضبط کلاس");
        try (FileOutputStream microphone = new FileOutputStream(activity.recording.file)) {
            microphone.write(wav(200, 1.5, 0.6));
        }
        Screen.tap(Screen.find(sheet, "شروع ساخت جزوه"));
        assertNotNull(find(sheet, "ضبط کلاس:"));
        // No service is run here; the check is that the job stored at start already points at the
        // recorded audio.
        Screen.waitFor("a job", () -> activity.trackedJob != null);
        assertTrue(stored(activity.trackedJob).has("audioUri"));
    }

    /** Board photos alone give a board handout; a job can be paused and resumed. */
    @Test
    public void boardPhotosGiveABoardHandoutAndJobsPauseAndResume() throws Exception {
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/board/board.png")) { png = in.readAllBytes(); }
        View sheet = newSession("عکس تخته از گالری", provide("board.png", png));
        // Start is tapped directly instead of through process, so the start and pause intents both
        // stay queued until 266 and 267.
        Screen.tap("شروع ساخت جزوه");
        Screen.waitFor("a job", () -> activity.trackedJob != null);
        String job = activity.trackedJob;
        assertEquals("image", stored(job).getJSONArray("attachments").getJSONObject(0).getString("source"));

        idleMainLooper();
        // While the gateway is held, the job blocks on its request; the loop at 269 waits up to
        // 6000 × 10 ms = 60 s for a request to be waiting.
        gateway.hold(true);
        Screen.tap("توقف پردازش");
        Intent started = shadowOf((Application) app).getNextStartedService();
        Intent pause = shadowOf((Application) app).getNextStartedService();
        service = Robolectric.buildService(LessonWork.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 6000 && gateway.waiting() == 0; i++) Thread.sleep(10);
        // The pause arrives with start id 2 while the job is in the middle of its request, and the
        // gateway is only then released.
        service.withIntent(pause).startCommand(0, 2);
        gateway.hold(false);
        waitForJob();
        // The processing notification opens the lesson's page.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's saved intent is delivered as if tapped, which opens the lesson page
        // that holds the resume button.
        activity.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        idleMainLooper();
        assertTrue(stored(job).optBoolean("processingPending"));
        Screen.tap("ادامه پردازش");
        // Resume queues another LessonWork intent, run with start id 3 on the same service.
        service.withIntent(shadowOf((Application) app).getNextStartedService()).startCommand(0, 3);
        waitForJob();
        JSONObject lesson = stored(job);
        assertTrue(lesson.getJSONObject("notes").optBoolean("boardHandout"));
        assertFalse(lesson.optBoolean("processingPending"));
    }

    /** Each page of a PDF becomes a source of the handout. */
    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfPage.class})
    public void pdfPagesBecomeSourcesOfTheHandout() throws Exception {
        File pdf = new File(app.getCacheDir(), "slides.pdf");
        // Two PDF pages are written with Helvetica 28 pt at (72, 680), each reading "Slide n: F =
        // m a".
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 28);
                    text.newLineAtOffset(72, 680);
                    text.showText("Slide " + (i + 1) + ": F = m a");
                    text.endText();
                }
            }
            document.save(pdf);
        }
        String job = process(newSession("PDF استاد", Uri.fromFile(pdf)));
        JSONObject lesson = stored(job);
        JSONArray attachments = lesson.getJSONArray("attachments");
        assertEquals(2, attachments.length());
        // Page numbers count from 1, so the second attachment is page 2.
        assertEquals(2, attachments.getJSONObject(1).getInt("page"));
        assertEquals("pdf", attachments.getJSONObject(1).getString("source"));
        JSONArray sources = lesson.getJSONArray("documentSources");
        // Text pulled from each page is kept as a document source, compared after trimming
        // whitespace.
        assertEquals("Slide 1: F = m a", sources.getJSONObject(0).getString("text").trim());
        assertEquals("Slide 2: F = m a", sources.getJSONObject(1).getString("text").trim());
        assertTrue(lesson.getJSONObject("notes").optBoolean("boardHandout"));
    }

    /** The fact checks keep a correct note and faithful translations of grouped numbers and hours. */
    @Test
    public void factChecksAcceptCorrectNotesAndFaithfulNumbers() {
        // A null result means no contradiction with a known constant was found.
        assertNull(SelfEvolvingKnowledgeBrain.checkCanonicalConstantContradiction(
                "Absolute zero is 0 K, which is −273.15 °C"));
        // «۱۵۰۰» in Persian digits must count as the same quantity as "1,500", and «۲ ساعت» as "2
        // h".
        assertTrue(LessonFacts.keepsQuantities("The tank holds 1,500 liters", "مخزن ۱۵۰۰ لیتر آب دارد", true));
        assertTrue(LessonFacts.keepsQuantities("The reaction takes 2 h", "واکنش ۲ ساعت طول می کشد", true));
    }

    /** Reviewing a transcript segment changes its text in the stored lesson. */
    @Test
    public void reviewingASegmentChangesTheStoredTranscript() throws Exception {
        String job = process(newSession("فایل صوتی یا ویدیویی",
                provide("lecture.wav", wav(150, 1.5, 0.7, 2.0, 0.7, 1.2, 0.7))));
        activity.openLessonJob(job);
        String firstRow = stored(job).getJSONArray("transcript").getJSONObject(0).getString("text");
        // The transcript row is found by the first 12 characters of its stored text.
        Screen.tap(find(activity.findViewById(android.R.id.content), firstRow.substring(0, 12)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit dialog's field is prefilled with the row's current text, so the same 12
        // characters find it.
        EditText text = (EditText) find(dialog.getWindow().getDecorView(), firstRow.substring(0, 12));
        text.setText("مدرس در این بخش قانون دوم نیوتن را توضیح داد.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        JSONObject row = stored(job).getJSONArray("transcript").getJSONObject(0);
        assertEquals("مدرس در این بخش قانون دوم نیوتن را توضیح داد.", row.getString("text"));
        // The edit keeps the earlier text under originalText beside the new text.
        assertEquals(firstRow, row.getString("originalText"));
    }

    /** The notes' chemistry check reads ions written without a caret as balanced equations do. */
    @Test
    public void ionsWithoutACaretKeepBalancedEquationsBalanced() {
        // Ions written as "H+" and "Cu2+" must count as charges for the balance check.
        assertTrue(ScientificVerifier.auditChemicalEquation("NH3 + H+ -> NH4+").balanced);
        assertTrue(ScientificVerifier.auditChemicalEquation("Zn + Cu2+ -> Zn2+ + Cu").balanced);
    }
}
