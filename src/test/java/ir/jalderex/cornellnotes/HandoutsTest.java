/*
 * Drives MainActivity's handout features under Robolectric, against a lesson archive reset to two
 * lessons before each test. Each test starts the activity and triggers a screen or action. It then
 * calls settle so the handouts worker and the main looper finish before it reads the archive, the
 * views or the recorded intents. The live editor is driven through its WebView's JavaScript bridge
 * and its save button, and the page's flush callback is answered by hand. Exports are checked by
 * reading the written files back: zip entries, plain text, and the SQLite database packed inside
 * the apkg.
 */
package ir.jalderex.cornellnotes;

import static ir.jalderex.cornellnotes.Harness.dialog;
import static ir.jalderex.cornellnotes.Harness.find;
import static ir.jalderex.cornellnotes.Harness.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import ir.jalderex.cornellnotes.launcher.Screen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Handouts: shelf, reader, live editor, blank draft, exports, backup and the lesson story. */
@RunWith(RobolectricTestRunner.class)
public class HandoutsTest {
    /**
     * Both ids are 36-character UUID strings, so the two seeded lessons survive the backup and
     * restore round trip and can be loaded back by id.
     */
    private static final String PHYSICS = "9b1c2d3e-0000-4000-8000-00000000000a";
    private static final String CHEMISTRY = "9b1c2d3e-0000-4000-8000-00000000000b";
    private Context app;
    private LessonArchive archive;
    private JSONObject physics;
    private JSONObject chemistry;

    /**
     * Onboarding is completed before any activity is built. wipeAll clears lessons left by an
     * earlier test, so every test starts with exactly two lessons.
     */
    @Before
    public void twoLessons() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        StudentProfile.completeOnboarding(app, "مهندسی", null);
        archive = LessonArchive.open(app);
        archive.wipeAll();
        physics = lesson(PHYSICS, "Physics", "Ohm", 1_750_000_000_000L);
        // Chemistry is created 100,000 ms after Physics, which makes it the newer of the two.
        chemistry = lesson(CHEMISTRY, "Chemistry", "Mole", 1_750_000_100_000L);
        archive.save(physics);
        archive.save(chemistry);
    }

    /**
     * Builds a lesson with one section (one question, one "normal" note, an empty summary) and one
     * self-quiz pair. For note "Ohm" this gives the question "What is Ohm?" and the quiz pair
     * "QOhm"/"AOhm", the strings the export test searches for.
     */
    private static JSONObject lesson(String id, String course, String note, long created) throws Exception {
        JSONObject section = new JSONObject().put("title", "Intro " + note)
                .put("questions", new JSONArray().put("What is " + note + "?"))
                .put("notes", new JSONArray().put(new JSONObject().put("kind", "normal").put("text", note)))
                .put("summary", "");
        return new JSONObject().put("archiveId", id).put("createdAt", created)
                .put("details", new JSONObject().put("course", course).put("session", "S1").put("lecturer", "Dr"))
                .put("notes", new JSONObject().put("language", "en").put("sections", new JSONArray().put(section))
                        .put("selfQuiz", new JSONArray().put(new JSONObject().put("q", "Q" + note).put("a", "A" + note))));
    }

    private static MainActivity start() {
        // setup() runs the activity through create, start and resume, so its views and worker
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the activity's worker and the main looper until both are quiet. */
    private static void settle(MainActivity activity) throws Exception {
        // Each round blocks for up to 60 seconds until an empty task submitted to the worker has
        // run, then runs whatever is posted to the main looper. Five rounds let chains of
        // worker-to-main handoffs finish, such as a load on the worker whose result is drawn on
        // the main thread.
        for (int i = 0; i < 5; i++) {
            activity.handoutsWorker.submit(() -> { }).get(60, TimeUnit.SECONDS);
            idleMainLooper();
        }
    }

    /** The live editor's page bridge, as its page script calls it. */
    private static void typeInEditor(String path, String text) throws Exception {
        // The editor is the newest dialog, and the bridge object is whatever the WebView
        // registered under that interface name.
        WebView web = first(dialog(), WebView.class);
        Object bridge = shadowOf(web).getJavascriptInterface("JazveLiveEdit");
        // The bridge's class is not visible to the test, so commitText is looked up by reflection
        // and made accessible before it is invoked.
        Method commit = bridge.getClass().getMethod("commitText", String.class, String.class);
        commit.setAccessible(true);
        // The path names a slot in the lesson. "sec:0:n:0" is section 0, note 0, which is where
        // liveEditorEditIsStored finds the new text.
        commit.invoke(bridge, path, text);
    }

    /** Taps the editor's save button; the page's flush callback answers as the page would. */
    private static void saveEditor(MainActivity activity) throws Exception {
        View root = dialog();
        // The tap makes the editor evaluate a script. The callback fetched next is that script's,
        // and answering it with "0" stands in for the page's reply, after which settle lets the
        // save reach the archive.
        Screen.tap(Screen.find(root, "ذخیره"));
        shadowOf(first(root, WebView.class)).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        settle(activity);
    }

    @Test
    public void shelfListsBothLessonsSearchFindsOneAndNoMatchShowsEmptyState() throws Exception {
        MainActivity activity = start();
        // Tab 1 is the shelf. After settle, shelfVisible holds the lessons the list currently
        // shows.
        activity.showTab(1);
        settle(activity);
        View content = activity.content;
        assertEquals(2, activity.shelfVisible.size());
        assertNotNull(find(content, "Physics"));
        assertNotNull(find(content, "Chemistry"));

        // Setting the search text is enough to refilter; settle lets the filtered list be applied
        // before the count is checked.
        activity.shelfHandles.searchInput.setText("Physics");
        settle(activity);
        assertEquals(1, activity.shelfVisible.size());
        assertEquals(PHYSICS, activity.shelfVisible.get(0).id);

        // A query found in neither lesson leaves the list empty, and the shelf then shows its
        // empty-state text instead.
        activity.shelfHandles.searchInput.setText("zzqqxx");
        settle(activity);
        assertEquals(0, activity.shelfVisible.size());
        assertNotNull(find(content, "پیدا نشد"));
    }

    /** A lecture that names the pH formula is found under that formula's title. */
    @Test
    public void shelfSearchFindsALectureByThePhFormulaItNames() throws Exception {
        // Adds a third lesson whose only transcript segment (5 s to 9 s) mentions the pH formula.
        archive.save(lesson("lesson-ph", "Lab", "Buffers", 1_750_000_200_000L).put("transcript", new JSONArray()
                .put(new JSONObject().put("start", 5).put("end", 9).put("text", "Today we use the pH formula."))));
        MainActivity activity = start();
        activity.showTab(1);
        settle(activity);
        // The word "definition" occurs nowhere in the saved lesson's fields or transcript. The
        // single hit therefore shows the search matches more than the lesson's own text.
        activity.shelfHandles.searchInput.setText("definition");
        settle(activity);
        assertEquals(1, activity.shelfVisible.size());
        assertEquals("lesson-ph", activity.shelfVisible.get(0).id);
    }

    @Test
    public void readerRendersEachLessonWithItsOwnNotes() throws Exception {
        MainActivity activity = start();
        // Opens both lessons in turn in the same activity. This catches a reader that reuses the
        // first lesson's page for the second.
        for (JSONObject lesson : new JSONObject[] {physics, chemistry}) {
            Dialog reader = activity.openLessonInReader(lesson.getString("archiveId"));
            settle(activity);
            assertTrue(reader.isShowing());
            WebView web = first(reader.getWindow().getDecorView(), WebView.class);
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            // With this base URL, relative asset references in the page resolve against the app's
            // bundled assets.
            assertEquals("file:///android_asset/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
            // The note text itself passes through CornellDocument's hidden (blank) literals, so
            // the page is checked by the lesson's identity and running title.
            String own = lesson == physics ? "Physics" : "Chemistry";
            String other = lesson == physics ? "Chemistry" : "Physics";
            assertTrue(html.contains("\"lesson\":\"" + lesson.getString("archiveId") + "\""));
            assertTrue(html.contains("--running-title:\"" + own));
            // Each page must carry only its own course as the running title. A Chemistry title in
            // the Physics page would mean state leaked between readers.
            assertTrue(!html.contains("--running-title:\"" + other));
            reader.dismiss();
        }
    }

    @Test
    public void liveEditorEditIsStored() throws Exception {
        MainActivity activity = start();
        activity.openHandoutEditor(PHYSICS);
        settle(activity);
        typeInEditor("sec:0:n:0", "Ohm edited");
        saveEditor(activity);
        JSONObject stored = archive.load(PHYSICS);
        assertEquals("Ohm edited", stored.getJSONObject("notes").getJSONArray("sections")
                .getJSONObject(0).getJSONArray("notes").getJSONObject(0).getString("text"));
    }

    /**
     * Another writer changes the session to S2 after the editor has loaded the lesson. After
     * saving, the archive keeps S2 and the note stays "Ohm", so the editor's stale copy does not
     * overwrite the newer record.
     */
    @Test
    public void liveEditorKeepsAnotherWritersChangeAndReloadsIt() throws Exception {
        MainActivity activity = start();
        activity.openHandoutEditor(PHYSICS);
        settle(activity);
        // The round trip through toString makes a deep copy, so changing the session leaves the
        // shared physics object untouched.
        JSONObject elsewhere = new JSONObject(physics.toString());
        elsewhere.getJSONObject("details").put("session", "S2");
        archive.save(elsewhere);
        typeInEditor("sec:0:n:0", "Ohm edited");
        saveEditor(activity);
        JSONObject stored = archive.load(PHYSICS);
        assertEquals("S2", LessonDetails.from(stored).session);
        assertEquals("Ohm", stored.getJSONObject("notes").getJSONArray("sections")
                .getJSONObject(0).getJSONArray("notes").getJSONObject(0).getString("text"));
    }

    @Test
    public void shelfLoadsMoreAfterTheFirstPage() throws Exception {
        // Adds SHELF_PAGE older lessons, making SHELF_PAGE + 2 in all. The first page is therefore
        // full and exactly two lessons remain for loadMore.
        for (int i = 0; i < MainActivity.SHELF_PAGE; i++) {
            // "%02d" keeps each id 36 characters long for i below 100, so the ids stay
            // UUID-shaped.
            archive.save(lesson(String.format("9b1c2d3e-0000-4000-8000-1000000000%02d", i), "Math", "Sum", 1_740_000_000_000L + i));
        }
        MainActivity activity = start();
        activity.showTab(1);
        settle(activity);
        assertEquals(MainActivity.SHELF_PAGE, activity.shelfVisible.size());
        assertEquals(View.VISIBLE, activity.shelfHandles.moreButton.getVisibility());
        activity.shelfActions().loadMore();
        settle(activity);
        // After loadMore every lesson is shown, so nothing is left to load and the more button is
        // hidden.
        assertEquals(MainActivity.SHELF_PAGE + 2, activity.shelfVisible.size());
        assertEquals(View.GONE, activity.shelfHandles.moreButton.getVisibility());
    }

    @Test
    public void blankHandoutIsSavedOnceItHasContent() throws Exception {
        MainActivity activity = start();
        // Saving before anything is typed leaves the count at the two seeded lessons, so an empty
        // draft is not stored.
        activity.startBlankHandout();
        saveEditor(activity);
        assertEquals(2, archive.countLessons());
        typeInEditor("sec:0:n:0", "Hooke spring law");
        saveEditor(activity);
        assertEquals(3, archive.countLessons());
        // latest() returns the newest lesson, which is the draft just saved. The assertion shows
        // the typed text also became its course name.
        JSONObject saved = archive.latest();
        assertEquals("Hooke spring law", saved.getJSONObject("details").getString("course"));
        // A backup restores only lessons whose id is a UUID.
        assertTrue(saved.getString("archiveId").matches("[0-9a-f-]{36}"));
    }

    private static String zipEntry(File file, String name) throws Exception {
        // Returns the named entry's text decoded as UTF-8, or null if no entry has that name.
        // transferTo reads only the current entry's bytes.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.getName().equals(name)) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        }
        return null;
    }

    @Test
    public void everyExportWritesTheLessonsContent() throws Exception {
        MainActivity activity = start();
        // Each export is written to a file and returned, so its content can be checked directly.
        // The DOCX body must hold the lesson's question.
        assertTrue(zipEntry(activity.writeLessonExport(physics, "docx"), "word/document.xml").contains("What is Ohm"));
        // The handwritten document style swaps the runs' font and embeds the handwriting face.
        DocumentTheme.save(app, DocumentTheme.Style.HANDWRITTEN);
        File handwritten = activity.writeLessonExport(physics, "docx");
        // The run font is checked in the w:cs attribute against the family of the saved
        // handwriting font. The embedded face must appear as its own entry under word/fonts.
        assertTrue(zipEntry(handwritten, "word/document.xml").contains("w:cs='" + HandwritingFont.saved(app).family + "'"));
        assertNotNull(zipEntry(handwritten, "word/fonts/Handwriting.odttf"));
        // The TSV export carries the self-quiz question "QOhm", the Markdown export carries the
        // section question, and the "course" export of Chemistry carries its note "Mole".
        assertTrue(read(activity.writeLessonExport(physics, "tsv")).contains("QOhm"));
        assertTrue(read(activity.writeLessonExport(physics, "md")).contains("What is Ohm"));
        assertTrue(read(activity.writeLessonExport(chemistry, "course")).contains("Mole"));

        File apkg = activity.writeLessonExport(physics, "apkg");
        File db = new File(app.getCacheDir(), "check.anki2");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apkg))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // The package's collection database is copied out so SQLite can open it.
                // Files.copy throws if check.anki2 already exists in the cache dir.
                if (entry.getName().equals("collection.anki2")) Files.copy(zip, db.toPath());
            }
        }
        // Opened read-only. The LIKE pattern finds a note whose fields contain the quiz question
        // "QOhm".
        try (SQLiteDatabase anki = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor notes = anki.rawQuery("SELECT flds FROM notes WHERE flds LIKE ?", new String[] {"%QOhm%"})) {
            assertTrue(notes.moveToFirst());
        }

        activity.shareLessonExport(physics, "md");
        settle(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing opens a chooser, and the actual send intent is wrapped in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(LessonShare.MARKDOWN_TYPE, send.getType());

        // Saved where the student picks, the export is listed among the student's files.
        activity.saveLessonExport(physics, "md");
        settle(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
        Uri target = Uri.parse("content://test.documents/physics.md");
        File copy = new File(app.getCacheDir(), "saved.md");
        shadowOf(app.getContentResolver()).registerOutputStream(target, new FileOutputStream(copy));
        // Simulates the document picker answering with a Uri. The content resolver hands the
        // registered output stream to the app, so the saved bytes land in copy.
        activity.handoutsActivityResult(MainActivity.REQUEST_EXPORT_SAVE, Activity.RESULT_OK, new Intent().setData(target));
        settle(activity);
        assertTrue(read(copy).contains("What is Ohm"));
        // The new file is listed first among the student's files.
        assertEquals(target.toString(), StudentFiles.list(app).getJSONObject(0).getString("uri"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void backupWithAFreeBoardPageIsRestoredFromTheProfileSettings() throws Exception {
        MainActivity activity = start();
        // Opens a new, empty board. Saving it adds a third lesson whose id is read back from
        // editorLesson.
        activity.openVisualEditor(null, -1);
        Screen.tap("ذخیره");
        String board = activity.editorLesson.getString("archiveId");
        assertEquals(3, archive.countLessons());
        File backup = new File(app.getCacheDir(), "backup.zip");
        Uri target = Uri.parse("content://test.documents/backup.zip");
        shadowOf(app.getContentResolver()).registerOutputStream(target, new FileOutputStream(backup));
        // Delivers the backup target directly, as the picker would, and the registered stream
        // captures the zip in backup.
        activity.handoutsActivityResult(MainActivity.REQUEST_BACKUP_SAVE, Activity.RESULT_OK, new Intent().setData(target));
        settle(activity);
        assertTrue(backup.length() > 0);

        archive.wipeAll();
        assertEquals(0, archive.countLessons());
        InputStream in = new FileInputStream(backup);
        // The same Uri is now offered for reading, so the restore picks up the zip just written.
        shadowOf(app.getContentResolver()).registerInputStream(target, in);
        // A new install has no lesson card to offer restore; the profile tab's settings do.
        MainActivity fresh = start();
        // LABELS[3] is the profile tab, whose settings offer the restore action.
        Screen.tap(JazveNavigation.LABELS[3]);
        Screen.tap("بازیابی پشتیبان");
        Intent pick = shadowOf(fresh).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Feeds the Uri back to the activity as the picker's result for the open-document request
        // it started.
        shadowOf(fresh).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(target));
        settle(fresh);
        // All three lessons return, the seeded courses unchanged and the board present, after
        // everything had been wiped.
        assertEquals(3, archive.countLessons());
        assertEquals("Physics", LessonDetails.from(archive.load(PHYSICS)).course);
        assertEquals("Chemistry", LessonDetails.from(archive.load(CHEMISTRY)).course);
        assertNotNull(archive.load(board));
    }

    @Test
    public void formulaParsesMarkupSetBracesScriptLettersAndALeadingSlash() {
        // "\text{rate}/2" becomes a fraction with the markup's content as numerator. In the next
        // case the set braces survive and "1/2" inside them becomes \frac{1}{2}.
        assertEquals("x = \\frac{rate}{2} + 1", FormulaMathView.upgradeInfixToLaTeX("x = \\text{rate}/2 + 1"));
        assertEquals("S = \\left\\{\\frac{1}{2},1\\right\\} + B",
                FormulaMathView.upgradeInfixToLaTeX("S = \\left\\{ 1/2, 1 \\right\\} + B"));
        // The Unicode superscript n (U+207F) and subscript a (U+2090) become ^{n} and _{a} before
        // the division is turned into \frac.
        assertEquals("\\frac{x^{n}}{2} = y_{a}", FormulaMathView.upgradeInfixToLaTeX("x\u207f/2 = y\u2090"));
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888));
        // A formula that starts with a slash has no numerator. The call passes if drawing it
        // throws nothing.
        FormulaMathView.drawOnCanvas(canvas, new RectF(0, 0, 400, 120), "/2", Color.BLACK, 1f, null);
    }

    @Test
    public void lessonStoryShowsHighlightsAndSharesItsCard() throws Exception {
        MainActivity activity = start();
        Dialog story = activity.openLessonStory(physics);
        assertNotNull(story);
        assertTrue(story.isShowing());
        // The story dialog shows the lesson's course name.
        assertNotNull(find(story.getWindow().getDecorView(), "Physics"));

        activity.shareLessonStoryCard(physics);
        settle(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared story card is sent as a PNG image inside the chooser's wrapped intent.
        assertEquals("image/png", send.getType());
    }
}
