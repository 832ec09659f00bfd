package ir.jalderex.cornellnotes;

import static ir.jalderex.cornellnotes.Harness.dialog;
import static ir.jalderex.cornellnotes.Harness.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import ir.jalderex.cornellnotes.launcher.Screen;
import ir.jalderex.cornellnotes.stubs.graphics.ShadowImageDecoderFd;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The visual page editor and the board photo crop and scan, each through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowImageDecoderFd.class)
public class VisualEditorTest {
    private Context app;

    @Before
    public void onboarded() {
        app = ApplicationProvider.getApplicationContext();
        StudentProfile.completeOnboarding(app, "مهندسی", null);
    }

    private JSONObject storedLesson(String title) throws Exception {
        JSONObject lesson = HandoutDocumentMutator.createBlankCornellDraft(1_700_000_000_000L);
        lesson.getJSONObject("notes").getJSONArray("sections").getJSONObject(0).put("title", title);
        lesson = HandoutDocumentMutator.finalizeDraftForSave(lesson);
        LessonArchive.open(app).save(lesson);
        return lesson;
    }

    private static void touch(View view, int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void editorDrawsStampsAndNotesThatSurviveSaveAndReopen() throws Exception {
        JSONObject lesson = storedLesson("قانون اهم");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openVisualEditor(lesson, 0);
        idleMainLooper();
        SketchEditorCanvas canvas = activity.visualEditor.canvas;
        if (canvas.getWidth() == 0) canvas.layout(0, 0, 600, 800);

        // A pen stroke across the page.
        long down = SystemClock.uptimeMillis();
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 100, down);
        touch(canvas, MotionEvent.ACTION_MOVE, 180, 140, down);
        touch(canvas, MotionEvent.ACTION_MOVE, 260, 210, down);
        touch(canvas, MotionEvent.ACTION_UP, 260, 210, down);
        assertEquals(1, canvas.getItemsCount());

        // A science stamp and a note card from the quick-insert sheet of the dock.
        Screen.tap("افزودن +");
        Screen.tap("اشکال علمی");
        Screen.tap("ماسفت کانال P");
        Screen.tap("افزودن +");
        Screen.tap("نکته/نمودار");
        field(dialog(), "متن چندخطی یادداشت، نتیجه یا نکته امتحانی...").setText("جریان با ولتاژ متناسب است");
        Screen.tap("افزودن کارت نکته روی تخته");
        assertEquals(3, canvas.getItemsCount());
        assertTrue(activity.visualEditor.isDirty());

        Screen.tap("ذخیره");
        assertTrue(!activity.visualEditor.isDirty());

        // Reopened from the archive in a fresh activity, the page shows the same three items.
        JSONObject stored = LessonArchive.open(app).load(lesson.getString("archiveId"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.openVisualEditor(stored, 0);
        idleMainLooper();
        SketchEditorCanvas reopened = again.visualEditor.canvas;
        assertEquals(3, reopened.getItemsCount());
        assertEquals(SketchEditorCanvas.Tool.PEN, reopened.getItemAt(0).kind);
        assertEquals(SketchEditorCanvas.Tool.STAMP, reopened.getItemAt(1).kind);
        assertEquals("ELEC_MOSFET_P", reopened.getItemAt(1).stampId);
        assertEquals(SketchEditorCanvas.Tool.NOTE, reopened.getItemAt(2).kind);
        assertEquals("جریان با ولتاژ متناسب است", reopened.getItemAt(2).text);
        // The saved sketches are the user's own and render into the handout as an image.
        JSONArray sketches = ScienceStampPack.filterUserSketches(
                LessonEditor.section(stored, 0).getJSONArray("sketches"));
        assertEquals(3, sketches.length());
        assertTrue(ScienceStampPack.renderSketchesToDataUri(app, sketches, 720, 640).startsWith("data:image/png;base64,"));
    }

    @Test
    public void deletedBoardItemComesBackWithUndoAndGoesAgainWithRedo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openVisualEditor(null, -1);
        idleMainLooper();
        Screen.tap("افزودن +");
        Screen.tap("نکته/نمودار");
        field(dialog(), "متن چندخطی یادداشت، نتیجه یا نکته امتحانی...").setText("یادداشت آزمایشی");
        Screen.tap("افزودن کارت نکته روی تخته");
        SketchEditorCanvas canvas = activity.visualEditor.canvas;
        assertEquals(1, canvas.getItemsCount());
        Screen.tap("حذف");
        assertEquals(0, canvas.getItemsCount());
        Screen.tap("↶");
        assertEquals(1, canvas.getItemsCount());
        assertEquals("یادداشت آزمایشی", canvas.getItemAt(0).text);
        Screen.tap("↷");
        assertEquals(0, canvas.getItemsCount());
    }

    /** A page's saved original and undo step follow it when another page is deleted or pages swap. */
    @Test
    public void restoreAndUndoFollowThePageAfterDeleteOrMove() throws Exception {
        JSONObject lesson = storedLesson("الف");
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        sections.put(new JSONObject(sections.getJSONObject(0).toString()).put("title", "ب"));
        sections.put(new JSONObject(sections.getJSONObject(0).toString()).put("title", "ج"));
        JSONObject edited = LessonEditor.editRich(lesson, 2, "ج تازه",
                Collections.singletonList("نکته تازه"), null, "", "", null);
        JSONObject shifted = LessonEditor.deleteSection(edited, 0);
        assertArrayEquals(new String[]{"ب", "ج"}, titles(LessonEditor.restore(shifted, 1)));
        assertArrayEquals(new String[]{"ب", "ج"}, titles(LessonEditor.undo(shifted, 1)));
        JSONObject moved = LessonEditor.moveSection(edited, 2, 0);
        assertArrayEquals(new String[]{"ج", "ب", "الف"}, titles(LessonEditor.restore(moved, 0)));
        assertArrayEquals(new String[]{"ج تازه", "ب", "الف"}, titles(LessonEditor.restore(moved, 2)));
    }

    private static String[] titles(JSONObject lesson) throws Exception {
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        String[] out = new String[sections.length()];
        for (int i = 0; i < out.length; i++) out[i] = sections.getJSONObject(i).getString("title");
        return out;
    }

    @Test
    public void lessonHubSwitchesMovesDeletesAndAddsPages() throws Exception {
        JSONObject lesson = storedLesson("الف");
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        sections.put(new JSONObject(sections.getJSONObject(0).toString()).put("title", "ب"));
        sections.put(new JSONObject(sections.getJSONObject(0).toString()).put("title", "ج"));
        LessonArchive.open(app).save(lesson);
        String id = lesson.getString("archiveId");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openVisualEditor(lesson, 0);
        idleMainLooper();

        Screen.tap("فصل ۱/۳");
        Screen.tap("۲. ب");
        assertEquals("ب", activity.visualEditor.getSectionTitle());

        Screen.tap("فصل ۲/۳");
        Screen.tap("↓");
        assertArrayEquals(new String[]{"ب", "الف", "ج"}, titles(LessonArchive.open(app).load(id)));
        assertEquals("ب", activity.visualEditor.getSectionTitle());

        Screen.tap("فصل ۱/۳");
        Screen.tap("✕");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertArrayEquals(new String[]{"الف", "ج"}, titles(LessonArchive.open(app).load(id)));
        assertEquals("الف", activity.visualEditor.getSectionTitle());

        Screen.tap("فصل ۱/۲");
        Screen.tap("+ فصل جدید");
        assertEquals(3, titles(LessonArchive.open(app).load(id)).length);
        assertEquals(2, activity.editorSection);
    }

    private Uri fixture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (InputStream in = getClass().getResourceAsStream("/board/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(file);
    }

    private static String hint(View root) {
        View found = Screen.find(root, "زاویه تخته به صورت خودکار تشخیص داده شد؛ در صورت نیاز ۴ گوشه را دقیق تر بکشید.");
        return found != null ? "detected" : Screen.find(root,
                "۴ گوشه کادر را دقیقاً روی گوشه های تخته قرار دهید تا زاویه به صورت خودکار صاف شود.") != null
                ? "manual" : "none";
    }

    @Test
    public void boardPhotoIsFramedScannedAndAddedToTheLesson() throws Exception {
        JSONObject lesson = storedLesson("مدار");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicReference<JSONObject> done = new AtomicReference<>();
        activity.scanBoardPhotos(lesson, Collections.singletonList(fixture("board.png")), done::set);
        idleMainLooper();
        assertEquals("detected", hint(dialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor("lesson after the scan", () -> done.get() != null);
        JSONObject result = done.get();
        JSONObject attachment = result.getJSONArray("attachments").getJSONObject(0);
        File saved = new File(LessonMedia.directory(app), attachment.getString("file"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        // The stored image is the detected board alone, straightened (about 510 by 340 pixels of
        // the 640 by 480 photo).
        assertTrue(bounds.outWidth + "x" + bounds.outHeight,
                Math.abs(bounds.outWidth - 510) < 30 && Math.abs(bounds.outHeight - 340) < 30);
        // Debian's fas.traineddata fails LocalOcr's model check, so recognition stays unavailable
        // and the board text is kept out of the transcript.
        assertEquals("ocr-unavailable", attachment.getString("textSource"));
        JSONObject stored = LessonArchive.open(app).load(lesson.getString("archiveId"));
        assertEquals(1, stored.getJSONArray("attachments").length());
    }

    @Test
    public void photoWithoutABoardFallsBackToTheManualFrame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.scanBoardPhotos(storedLesson("مدار"), Collections.singletonList(fixture("noboard.png")), null);
        idleMainLooper();
        assertEquals("manual", hint(dialog()));
    }
}
