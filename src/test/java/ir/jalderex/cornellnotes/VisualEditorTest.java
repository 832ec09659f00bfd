package ir.jalderex.cornellnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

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

import ir.jalderex.cornellnotes.stubs.graphics.ShadowImageDecoderFd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 14 (visual page editor) and job 6 (board photo crop and scan), each through MainActivity. */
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text as compared: without the bidi isolates the app's text views add. */
    private static String plain(CharSequence text) {
        return LessonText.display(text.toString()).replaceAll("[\u2066-\u2069]", "");
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && plain(text).equals(plain(((TextView) view).getText()))) return view;
        if (view instanceof EditText && ((EditText) view).getHint() != null
                && text.contentEquals(((EditText) view).getHint())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or the nearest clickable parent of it. */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View dialogRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("dialog", dialog);
        return dialog.getWindow().getDecorView();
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
        idle();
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
        View root = activity.getWindow().getDecorView();
        click(root, "افزودن +");
        click(dialogRoot(), "اشکال علمی");
        click(dialogRoot(), "ماسفت کانال P");
        click(root, "افزودن +");
        click(dialogRoot(), "نکته/نمودار");
        ((EditText) find(dialogRoot(), "متن چندخطی یادداشت، نتیجه یا نکته امتحانی...")).setText("جریان با ولتاژ متناسب است");
        click(dialogRoot(), "افزودن کارت نکته روی تخته");
        assertEquals(3, canvas.getItemsCount());
        assertTrue(activity.visualEditor.isDirty());

        click(root, "ذخیره");
        assertTrue(!activity.visualEditor.isDirty());

        // Reopened from the archive in a fresh activity, the page shows the same three items.
        JSONObject stored = LessonArchive.open(app).load(lesson.getString("archiveId"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.openVisualEditor(stored, 0);
        idle();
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
        idle();
        View root = activity.getWindow().getDecorView();
        click(root, "افزودن +");
        click(dialogRoot(), "نکته/نمودار");
        ((EditText) find(dialogRoot(), "متن چندخطی یادداشت، نتیجه یا نکته امتحانی...")).setText("یادداشت آزمایشی");
        click(dialogRoot(), "افزودن کارت نکته روی تخته");
        SketchEditorCanvas canvas = activity.visualEditor.canvas;
        assertEquals(1, canvas.getItemsCount());
        click(root, "حذف");
        assertEquals(0, canvas.getItemsCount());
        click(root, "↶");
        assertEquals(1, canvas.getItemsCount());
        assertEquals("یادداشت آزمایشی", canvas.getItemAt(0).text);
        click(root, "↷");
        assertEquals(0, canvas.getItemsCount());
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
        idle();
        View root = activity.getWindow().getDecorView();

        click(root, "فصل ۱/۳");
        click(dialogRoot(), "۲. ب");
        assertEquals("ب", activity.visualEditor.getSectionTitle());

        click(root, "فصل ۲/۳");
        click(dialogRoot(), "↓");
        org.junit.Assert.assertArrayEquals(new String[]{"ب", "الف", "ج"}, titles(LessonArchive.open(app).load(id)));
        assertEquals("ب", activity.visualEditor.getSectionTitle());

        click(root, "فصل ۱/۳");
        click(dialogRoot(), "✕");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        org.junit.Assert.assertArrayEquals(new String[]{"الف", "ج"}, titles(LessonArchive.open(app).load(id)));
        assertEquals("الف", activity.visualEditor.getSectionTitle());

        click(root, "فصل ۱/۲");
        click(dialogRoot(), "+ فصل جدید");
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
        View found = find(root, "زاویه تخته به صورت خودکار تشخیص داده شد؛ در صورت نیاز ۴ گوشه را دقیق تر بکشید.");
        return found != null ? "detected" : find(root,
                "۴ گوشه کادر را دقیقاً روی گوشه های تخته قرار دهید تا زاویه به صورت خودکار صاف شود.") != null
                ? "manual" : "none";
    }

    @Test
    public void boardPhotoIsFramedScannedAndAddedToTheLesson() throws Exception {
        JSONObject lesson = storedLesson("مدار");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicReference<JSONObject> done = new AtomicReference<>();
        activity.scanBoardPhotos(lesson, Collections.singletonList(fixture("board.png")), done::set);
        idle();
        assertEquals("detected", hint(dialogRoot()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 1200 && done.get() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        JSONObject result = done.get();
        assertNotNull("lesson after the scan", result);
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
        idle();
        assertEquals("manual", hint(dialogRoot()));
    }
}
