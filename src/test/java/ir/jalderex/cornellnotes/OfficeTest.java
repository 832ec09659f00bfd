package ir.jalderex.cornellnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import ir.jalderex.cornellnotes.launcher.Screen;
import ir.jalderex.cornellnotes.stubs.gateway.ModelGateway;
import ir.jalderex.cornellnotes.stubs.office.ShadowOfficeNativeEngine;
import ir.jalderex.cornellnotes.stubs.office.ShadowPdfPage;
import ir.jalderex.cornellnotes.stubs.office.ShadowPdfRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Office viewers (DOCX, XLSX, PPTX, PDF) and the PowerPoint, Excel, lab report, homework and paper studios. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowOfficeNativeEngine.class, ShadowPdfRenderer.class, ShadowPdfPage.class})
public class OfficeTest {
    private MainActivity activity;
    private File dir;

    @Before
    public void start() {
        StudentProfile.completeOnboarding(ApplicationProvider.getApplicationContext(), "مهندسی", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = new File(activity.getFilesDir(), "incoming");
        dir.mkdirs();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView) {
            CharSequence seen = ((TextView) view).getText();
            if (seen != null && seen.toString().contains(text)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View described(View view, String description) {
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText input(View view, String hint) {
        if (view instanceof EditText && ((EditText) view).getHint() != null
                && ((EditText) view).getHint().toString().contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (viewers parse and save on their own threads). */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out: " + what + " (last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
    }

    private static View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a viewer window", dialog);
        return dialog.getWindow().getDecorView();
    }

    private void click(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        gate.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File studioOutput(String ext) {
        File[] files = new File(activity.getFilesDir(), "office-studio").listFiles((d, n) -> n.endsWith("." + ext));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void docxOpensAndAnEditSavedInPlaceShowsWhenReopened() throws Exception {
        File docx = new File(dir, "notes.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText("قانون دوم نیوتن");
            doc.write(out);
        }
        activity.openLocalFile(docx, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "جزوه");
        await("docx text", () -> find(window(), "قانون دوم نیوتن") != null);

        View viewer = window();
        find(viewer, "ویرایش").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText paragraph = (EditText) find(window(), "قانون دوم نیوتن");
        paragraph.setText("قانون سوم نیوتن");
        described(window(), "ذخیره فایل ورد").performClick();
        await("saved", () -> {
            try (XWPFDocument saved = new XWPFDocument(new FileInputStream(docx))) {
                return saved.getParagraphs().get(0).getText().equals("قانون سوم نیوتن");
            } catch (Exception e) {
                return false;
            }
        });

        activity.openLocalFile(docx, null, "جزوه");
        await("reopened", () -> find(window(), "قانون سوم نیوتن") != null);
    }

    @Test
    public void xlsxAndPptxOpenWithTheirOwnCellsAndSlides() throws Exception {
        File xlsx = new File(dir, "grades.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet("نمرات");
            sheet.createRow(0).createCell(0).setCellValue("دانشجو");
            sheet.getRow(0).createCell(1).setCellValue("نمره");
            sheet.createRow(1).createCell(0).setCellValue("سارا");
            sheet.getRow(1).createCell(1).setCellValue(18.5);
            sheet.createRow(2).createCell(1).setCellFormula("B2*2");
            wb.write(out);
        }
        activity.openLocalFile(xlsx, null, "نمرات");
        await("xlsx cells", () -> find(window(), "سارا") != null);
        assertNotNull("the formula's value", exact(window(), "37"));
        tap(window(), "18.5");
        input(window(), "مقدار یا فرمول").setText("=2*10+1.5");
        described(window(), "اعمال").performClick();
        await("formula saved and re-read", () -> exact(window(), "21.5") != null);
        activity.openLocalFile(xlsx, null, "نمرات");
        await("reopened with the formula", () -> exact(window(), "21.5") != null && exact(window(), "سارا") != null);

        File pptx = new File(dir, "deck.pptx");
        try (XMLSlideShow ppt = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(pptx)) {
            for (String title : new String[]{"مقدمه", "جمع بندی"}) {
                XSLFTextBox box = ppt.createSlide().createTextBox();
                box.setAnchor(new java.awt.Rectangle(50, 50, 400, 80));
                box.setText(title);
            }
            ppt.write(out);
        }
        activity.openLocalFile(pptx, null, "ارائه");
        await("pptx deck", () -> find(window(), "اسلاید 1 از 2") != null);
        View player = window();

        find(player, "+ متن").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        input(window(), "متن خود را بنویسید").setText("نکته تازه");
        tap(window(), "افزودن");
        await("text box saved", () -> slideTexts(pptx).contains("نکته تازه"));

        await("player rebuilt", () -> find(player, "حذف اسلاید") != null);
        find(player, "حذف اسلاید").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(window(), "حذف");
        await("slide deleted", () -> find(player, "اسلاید 1 از 1") != null);
    }

    private static View exact(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = exact(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(View root, String label) {
        View view = exact(root, label);
        assertNotNull(label, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String slideTexts(File pptx) {
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(pptx))) {
            StringBuilder all = new StringBuilder();
            for (org.apache.poi.xslf.usermodel.XSLFSlide slide : ppt.getSlides()) {
                for (org.apache.poi.xslf.usermodel.XSLFShape shape : slide.getShapes()) {
                    if (shape instanceof org.apache.poi.xslf.usermodel.XSLFTextShape) {
                        all.append(((org.apache.poi.xslf.usermodel.XSLFTextShape) shape).getText()).append('\n');
                    }
                }
            }
            return all.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void corruptFilesShowTheViewersOwnError() throws Exception {
        File bad = new File(dir, "broken.docx");
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        activity.openLocalFile(bad, null, "خراب");
        await("docx error", () -> find(window(), "متن سند قابل نمایش نبود") != null);

        File badDeck = new File(dir, "broken.pptx");
        Files.write(badDeck.toPath(), new byte[]{1, 2, 3});
        activity.openLocalFile(badDeck, null, "خراب");
        await("pptx error", () -> find(window(), "باز کردن مستقیم این پاورپوینت ممکن نشد") != null);
    }

    @Test
    public void excelStudioBuildsAWorkbookThatOpensWithItsFormulas() throws Exception {
        activity.openExcelStudio();
        shadowOf(Looper.getMainLooper()).idle();
        input(activity.getWindow().getDecorView(), "عنوان جدول").setText("آزمایش فنر");
        click("ساخت اکسل");
        answer(DialogInterface.BUTTON_POSITIVE);
        File xlsx = studioOutput("xlsx");
        assertNotNull("workbook written", xlsx);
        assertNotNull("preview page", find(activity.getWindow().getDecorView(), "آزمایش فنر"));
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("آزمایش فنر", sheet.getRow(0).getCell(0).getStringCellValue());
            // row 4 is the first data row: force 1 N over 0.52 cm
            assertEquals("A4/B4", sheet.getRow(3).getCell(2).getCellFormula());
            assertEquals(1 / 0.52, sheet.getRow(3).getCell(2).getNumericCellValue(), 1e-9);
        }
        await("xlsx viewer", () -> find(window(), "نیرو (N)") != null);
    }

    @Test
    public void powerPointStudioBuildsADeckOfThePickedLessonThatThePlayerOpens() throws Exception {
        String[] titles = {"سمینار ترمودینامیک", "مدارهای الکتریکی"};
        for (int i = 0; i < titles.length; i++) {
            org.json.JSONObject lesson = CommunityTest.lesson("lesson-" + i, "فیزیک", titles[i]).put("createdAt", System.currentTimeMillis() + i);
            lesson.getJSONObject("notes").put("title", titles[i]);
            LessonArchive.open(activity).save(lesson);
        }
        // The older of the two newest lessons, picked in the tools hub, is the one the studio turns into slides.
        Screen.tap(JazveNavigation.LABELS[2]);
        Screen.tap("تغییر جزوه");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Screen.tap("پاورپوینت ساز");
        input(activity.getWindow().getDecorView(), "ارائه دهنده").setText("مریم");
        File photo = new File(dir, "board.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        click("افزودن عکس");
        android.content.Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        click("ساخت پاورپوینت");
        answer(DialogInterface.BUTTON_POSITIVE);
        await("deck in the player", () -> Screen.texts().stream()
                .anyMatch(text -> text.startsWith("اسلاید 1 از ")));
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(studioOutput("pptx")))) {
            assertTrue(((org.apache.poi.xslf.usermodel.XSLFTextShape) ppt.getSlides().get(0).getShapes().get(0))
                    .getText().contains("سمینار ترمودینامیک"));
            assertEquals(1, ppt.getPictureData().size());
        }
    }

    @Test
    public void labReportStudioPreviewsAndExportsTheFormAsWord() throws Exception {
        activity.openLabReportStudio();
        shadowOf(Looper.getMainLooper()).idle();
        click("قانون هوک");
        View page = activity.getWindow().getDecorView();
        assertEquals("بررسی قانون هوک و تعیین ثابت فنر", input(page, "عنوان آزمایش").getText().toString());
        input(page, "نام دانشجو").setText("علی رضایی");
        click("ساخت گزارش کار");
        answer(DialogInterface.BUTTON_POSITIVE);
        View preview = activity.getWindow().getDecorView();
        assertNotNull("preview shows the title", find(preview, "بررسی قانون هوک"));
        assertNotNull("the fitted line", find(preview, "R² = "));
        click("ذخیره و باز کردن Word");
        File docx = studioOutput("docx");
        assertNotNull(docx);
        await("report in the Word viewer", () -> find(window(), "علی رضایی") != null);
    }

    @Test
    public void labReportCorpusCardBuildsItsReport() {
        activity.openLabReportStudio();
        shadowOf(Looper.getMainLooper()).idle();
        click("فیزیک");
        click("تعیین ثابت فنر با قانون هوک");
        assertNotNull(find(activity.getWindow().getDecorView(), "F = k·Δx"));
    }

    private ModelGateway gateway() throws Exception {
        ModelGateway gateway = ModelGateway.start("test-key");
        activity.getSharedPreferences(JozveshoEngine.PREFS, android.content.Context.MODE_PRIVATE).edit()
                .putString(JozveshoEngine.KEY_BASE_URL, gateway.baseUrl())
                .putString(JozveshoEngine.KEY_API_KEYS, "test-key").commit();
        return gateway;
    }

    @Test
    public void homeworkSolverAsksTheModelAndOpensTheSolutionInWord() throws Exception {
        try (ModelGateway gateway = gateway()) {
            activity.openHomeworkSolver();
            shadowOf(Looper.getMainLooper()).idle();
            click("فقط راهنمایی");
            assertNotNull("mode description", find(activity.getWindow().getDecorView(), "بدون لو دادن جواب نهایی"));
            click("حل گام به گام");
            input(activity.getWindow().getDecorView(), "صورت مسئله").setText("جرم جسم 4 کیلوگرم است. نیروی وارد بر آن 4*9.8 نیوتن است.");
            click("حل کن");
            await("solution in the Word viewer", () -> find(window(), "39.20") != null);
            assertEquals(1, gateway.calls.get());
        }
    }

    @Test
    public void paperStudioTurnsThePaperIntoAReportAndShowsErrorsWithoutAConnection() throws Exception {
        activity.openPaperStudio();
        shadowOf(Looper.getMainLooper()).idle();
        input(activity.getWindow().getDecorView(), "متن مقاله").setText("روش جدید یادگیری عمیق. دقت آن ۹۵ درصد است.");
        click("تحلیل مقاله");
        await("not connected", () -> "ساخت فایل ممکن نشد: سرویس پردازش هوشمند هنوز وصل نشده است."
                .equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));

        try (ModelGateway gateway = gateway()) {
            click("نقد علمی");
            click("تحلیل مقاله");
            await("paper report in the Word viewer", () -> find(window(), "دقت آن ۹۵ درصد است.") != null);
        }
    }

    @Test
    public void pdfOpensWithItsPagesAndAnUnreadablePdfFallsBack() throws Exception {
        File pdf = new File(dir, "paper.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            doc.save(pdf);
        }
        activity.openLocalFile(pdf, "application/pdf", "مقاله");
        await("pdf pages", () -> find(window(), "صفحه 1 از 2") != null);

        File bad = new File(dir, "bad.pdf");
        Files.write(bad.toPath(), "not a pdf".getBytes(StandardCharsets.US_ASCII));
        activity.openLocalFile(bad, "application/pdf", "خراب");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("در حال باز کردن PDF با نمایشگر بیرونی...", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
