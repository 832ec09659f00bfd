package ir.jalderex.cornellnotes;

import static ir.jalderex.cornellnotes.Harness.dialog;
import static ir.jalderex.cornellnotes.Harness.field;
import static ir.jalderex.cornellnotes.Harness.find;
import static ir.jalderex.cornellnotes.Harness.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import ir.jalderex.cornellnotes.launcher.Screen;
import ir.jalderex.cornellnotes.stubs.gateway.ModelGateway;
import ir.jalderex.cornellnotes.stubs.office.ShadowOfficeNativeEngine;
import ir.jalderex.cornellnotes.stubs.office.ShadowPdfPage;
import ir.jalderex.cornellnotes.stubs.office.ShadowPdfRenderer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Office viewers (DOCX, XLSX, PPTX, PDF) and the PowerPoint, Excel, lab report, homework and paper studios. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowOfficeNativeEngine.class, ShadowPdfRenderer.class, ShadowPdfPage.class})
public class OfficeTest {
    // A fresh activity and input folder are made for each test by the @Before method.
    private MainActivity activity;
    private File dir;

    @Before
    public void start() {
        // Onboarding must be done before the activity is built. The "incoming" folder under the
        // app's files dir holds each test's input files.
        StudentProfile.completeOnboarding(ApplicationProvider.getApplicationContext(), "مهندسی", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = new File(activity.getFilesDir(), "incoming");
        dir.mkdirs();
    }

    private static void answer(int button) {
        // The newest dialog must be an AlertDialog or the cast fails. Idling the looper runs
        // whatever work the click posted.
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        gate.getButton(button).performClick();
        idleMainLooper();
    }

    private File studioOutput(String ext) {
        // listFiles returns null when the folder is missing, and that case yields null here. With
        // several matching files, the order of listFiles decides which one is returned.
        File[] files = new File(activity.getFilesDir(), "office-studio").listFiles((d, n) -> n.endsWith("." + ext));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void docxOpensAndAnEditSavedInPlaceShowsWhenReopened() throws Exception {
        // Builds a one-paragraph document with POI, so the viewer has known text to find.
        File docx = new File(dir, "notes.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText("قانون دوم نیوتن");
            doc.write(out);
        }
        activity.openLocalFile(docx, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "جزوه");
        Screen.waitFor("docx text", () -> find(dialog(), "قانون دوم نیوتن") != null);

        View viewer = dialog();
        Screen.tap(find(viewer, "ویرایش"));
        // The paragraph shown in edit mode is an EditText, found by its current text and then
        // replaced.
        EditText paragraph = (EditText) find(dialog(), "قانون دوم نیوتن");
        paragraph.setText("قانون سوم نیوتن");
        Screen.tap(Screen.find(dialog(), "ذخیره فایل ورد"));
        Screen.waitFor("saved", () -> {
            // Rereads the file on every poll. Any failure, such as a half-written file, counts as
            // not saved yet, and the wait tries again.
            try (XWPFDocument saved = new XWPFDocument(new FileInputStream(docx))) {
                return saved.getParagraphs().get(0).getText().equals("قانون سوم نیوتن");
            } catch (Exception e) {
                return false;
            }
        });

        // Reopening with a null type makes the viewer work from the file itself. The edited text
        // must show, proving the save was in place.
        activity.openLocalFile(docx, null, "جزوه");
        Screen.waitFor("reopened", () -> find(dialog(), "قانون سوم نیوتن") != null);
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
            // B3 = B2*2 = 18.5 × 2 = 37, the value the viewer must display for the formula cell.
            sheet.createRow(2).createCell(1).setCellFormula("B2*2");
            wb.write(out);
        }
        activity.openLocalFile(xlsx, null, "نمرات");
        Screen.waitFor("xlsx cells", () -> find(dialog(), "سارا") != null);
        assertNotNull("the formula's value", Screen.find(dialog(), "37"));
        Screen.tap(Screen.find(dialog(), "18.5"));
        // The value field takes a formula. =2*10+1.5 evaluates to 21.5, which must replace 18.5 on
        // screen.
        field(dialog(), "مقدار یا فرمول").setText("=2*10+1.5");
        Screen.tap(Screen.find(dialog(), "اعمال"));
        Screen.waitFor("formula saved and re-read", () -> Screen.find(dialog(), "21.5") != null);
        activity.openLocalFile(xlsx, null, "نمرات");
        // Reopening shows 21.5 next to the student's name, so the formula was written to the file.
        Screen.waitFor("reopened with the formula", () -> Screen.find(dialog(), "21.5") != null && Screen.find(dialog(), "سارا") != null);

        File pptx = new File(dir, "deck.pptx");
        try (XMLSlideShow ppt = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(pptx)) {
            for (String title : new String[]{"مقدمه", "جمع بندی"}) {
                XSLFTextBox box = ppt.createSlide().createTextBox();
                box.setAnchor(new Rectangle(50, 50, 400, 80));
                box.setText(title);
            }
            ppt.write(out);
        }
        activity.openLocalFile(pptx, null, "ارائه");
        // The counter text is how the player reports its position: slide 1 of the two slides built
        // above.
        Screen.waitFor("pptx deck", () -> find(dialog(), "اسلاید 1 از 2") != null);
        View player = dialog();

        Screen.tap(find(player, "+ متن"));
        field(dialog(), "متن خود را بنویسید").setText("نکته تازه");
        Screen.tap(Screen.find(dialog(), "افزودن"));
        // The new text box is checked in the file itself, through slideTexts.
        Screen.waitFor("text box saved", () -> slideTexts(pptx).contains("نکته تازه"));

        // player is the window captured before the edit. Waiting on it shows the same window is
        // rebuilt rather than replaced.
        Screen.waitFor("player rebuilt", () -> find(player, "حذف اسلاید") != null);
        Screen.tap(find(player, "حذف اسلاید"));
        Screen.tap(Screen.find(dialog(), "حذف"));
        // After the confirmed delete, the counter drops to one slide.
        Screen.waitFor("slide deleted", () -> find(player, "اسلاید 1 از 1") != null);
    }

    private static String slideTexts(File pptx) {
        // Joins the text of every text shape on every slide, one per line. It returns "" when the
        // file cannot be read, so a waiting check keeps polling.
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(pptx))) {
            StringBuilder all = new StringBuilder();
            for (XSLFSlide slide : ppt.getSlides()) {
                for (XSLFShape shape : slide.getShapes()) {
                    if (shape instanceof XSLFTextShape) {
                        all.append(((XSLFTextShape) shape).getText()).append('\n');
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
        // Plain text under a .docx name and three bytes under a .pptx name are both unreadable.
        // Each viewer must show its own message inside the dialog.
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        activity.openLocalFile(bad, null, "خراب");
        Screen.waitFor("docx error", () -> find(dialog(), "متن سند قابل نمایش نبود") != null);

        File badDeck = new File(dir, "broken.pptx");
        Files.write(badDeck.toPath(), new byte[]{1, 2, 3});
        activity.openLocalFile(badDeck, null, "خراب");
        Screen.waitFor("pptx error", () -> find(dialog(), "باز کردن مستقیم این پاورپوینت ممکن نشد") != null);
    }

    @Test
    public void excelStudioBuildsAWorkbookThatOpensWithItsFormulas() throws Exception {
        activity.openExcelStudio();
        idleMainLooper();
        // The table title is set through the field found by its hint, then building is confirmed
        // in the gate dialog.
        field(activity.getWindow().getDecorView(), "عنوان جدول").setText("آزمایش فنر");
        Screen.tap("ساخت اکسل");
        answer(DialogInterface.BUTTON_POSITIVE);
        File xlsx = studioOutput("xlsx");
        assertNotNull("workbook written", xlsx);
        assertNotNull("preview page", find(activity.getWindow().getDecorView(), "آزمایش فنر"));
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("آزمایش فنر", sheet.getRow(0).getCell(0).getStringCellValue());
            // row 4 is the first data row: force 1 N over 0.52 cm
            assertEquals("A4/B4", sheet.getRow(3).getCell(2).getCellFormula());
            // Row index 3 is spreadsheet row 4. getNumericCellValue reads the stored result, 1 /
            // 0.52 ≈ 1.923, so the studio wrote both the formula and its value.
            assertEquals(1 / 0.52, sheet.getRow(3).getCell(2).getNumericCellValue(), 1e-9);
        }
        // After the workbook is written, the XLSX viewer opens on it and shows the force column's
        // header.
        Screen.waitFor("xlsx viewer", () -> find(dialog(), "نیرو (N)") != null);
    }

    @Test
    public void studioFormulasSkipTheUnchosenIfBranchAndRoundAndMultiplyLikeTheSpreadsheet() throws Exception {
        // data rows 4 and 5: A4=6 B4=0 C4 text, A5=4 B5=2 C5=3
        ExcelFormulaEvaluator fe = new ExcelFormulaEvaluator(new JSONObject(
                "{\"sheets\":[{\"name\":\"Data\",\"headers\":[\"a\",\"b\",\"c\"],\"rows\":[[6,0,\"x\"],[4,2,3]]}]}"));
        // B4 is 0, so IF takes its first branch and returns 0 without evaluating A4/B4, which
        // would divide by zero.
        assertEquals("0", fe.evaluateExpression(0, "=IF(B4=0,0,A4/B4)").str);
        // Rounding is half away from zero, as in spreadsheets: -2.5 gives -3, where Java's
        // Math.round would give -2.
        assertEquals(-3, fe.evaluateExpression(0, "=ROUND(-2.5,0)").num, 0);
        // The text "x" in C4 counts as zero: 6×0 + 4×3 = 12.
        assertEquals(12, fe.evaluateExpression(0, "=SUMPRODUCT(A4:A5,C4:C5)").num, 0);
    }

    @Test
    public void powerPointStudioBuildsADeckOfThePickedLessonThatThePlayerOpens() throws Exception {
        String[] titles = {"سمینار ترمودینامیک", "مدارهای الکتریکی"};
        for (int i = 0; i < titles.length; i++) {
            // Adding i to createdAt makes lesson-1 the newer of the two.
            JSONObject lesson = Harness.lesson("lesson-" + i, "فیزیک", titles[i]).put("createdAt", System.currentTimeMillis() + i);
            lesson.getJSONObject("notes").put("title", titles[i]);
            LessonArchive.open(activity).save(lesson);
        }
        // The older of the two newest lessons, picked in the tools hub, is the one the studio turns into slides.
        Screen.tap(JazveNavigation.LABELS[2]);
        Screen.tap("تغییر جزوه");
        // Item 1 of the picker list is chosen, which the assertion below shows to be the lesson
        // titled titles[0].
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idleMainLooper();
        Screen.tap("پاورپوینت ساز");
        field(activity.getWindow().getDecorView(), "ارائه دهنده").setText("مریم");
        File photo = new File(dir, "board.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        Screen.tap("افزودن عکس");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picture picker is answered with a file Uri to a 64×48 PNG written just above.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idleMainLooper();
        Screen.tap("ساخت پاورپوینت");
        answer(DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor("deck in the player", () -> Screen.texts().stream()
                .anyMatch(text -> text.startsWith("اسلاید 1 از ")));
        // The deck's first shape carries the picked lesson's title, and the single photo is its
        // only picture.
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(studioOutput("pptx")))) {
            assertTrue(((XSLFTextShape) ppt.getSlides().get(0).getShapes().get(0)).getText().contains("سمینار ترمودینامیک"));
            assertEquals(1, ppt.getPictureData().size());
        }
    }

    @Test
    public void labReportStudioPreviewsAndExportsTheFormAsWord() throws Exception {
        activity.openLabReportStudio();
        idleMainLooper();
        // Tapping the preset fills the form; the title field shows its preset experiment title.
        Screen.tap("قانون هوک");
        View page = activity.getWindow().getDecorView();
        assertEquals("بررسی قانون هوک و تعیین ثابت فنر", field(page, "عنوان آزمایش").getText().toString());
        field(page, "نام دانشجو").setText("علی رضایی");
        Screen.tap("ساخت گزارش کار");
        answer(DialogInterface.BUTTON_POSITIVE);
        View preview = activity.getWindow().getDecorView();
        assertNotNull("preview shows the title", find(preview, "بررسی قانون هوک"));
        // The preview includes the fitted line's R² value alongside the title.
        assertNotNull("the fitted line", find(preview, "R² = "));
        // The saved report is a .docx in the studio folder, and it opens in the Word viewer
        // showing the student's name.
        Screen.tap("ذخیره و باز کردن Word");
        File docx = studioOutput("docx");
        assertNotNull(docx);
        Screen.waitFor("report in the Word viewer", () -> find(dialog(), "علی رضایی") != null);
    }

    @Test
    public void labReportCorpusCardBuildsItsReport() {
        activity.openLabReportStudio();
        idleMainLooper();
        // The category must be chosen before its card can be tapped. The card's report shows the
        // spring-law formula.
        Screen.tap("فیزیک");
        Screen.tap("تعیین ثابت فنر با قانون هوک");
        assertNotNull(find(activity.getWindow().getDecorView(), "F = k·Δx"));
    }

    @Test
    public void homeworkSolverAsksTheModelAndOpensTheSolutionInWord() throws Exception {
        try (ModelGateway gateway = Harness.gateway()) {
            activity.openHomeworkSolver();
            idleMainLooper();
            // Choosing the hint-only mode shows its description. The step-by-step mode is then
            // picked for the actual request.
            Screen.tap("فقط راهنمایی");
            assertNotNull("mode description", find(activity.getWindow().getDecorView(), "بدون لو دادن جواب نهایی"));
            Screen.tap("حل گام به گام");
            field(activity.getWindow().getDecorView(), "صورت مسئله").setText("جرم جسم 4 کیلوگرم است. نیروی وارد بر آن 4*9.8 نیوتن است.");
            Screen.tap("حل کن");
            // 4 × 9.8 = 39.2, so the solution text must show 39.20. The gateway must be called
            // exactly once.
            Screen.waitFor("solution in the Word viewer", () -> find(dialog(), "39.20") != null);
            assertEquals(1, gateway.calls.get());
        }
    }

    @Test
    public void paperStudioTurnsThePaperIntoAReportAndShowsErrorsWithoutAConnection() throws Exception {
        activity.openPaperStudio();
        idleMainLooper();
        // The first analysis runs before any gateway is configured, so it must fail with the
        // not-connected toast instead of a file.
        field(activity.getWindow().getDecorView(), "متن مقاله").setText("روش جدید یادگیری عمیق. دقت آن ۹۵ درصد است.");
        Screen.tap("تحلیل مقاله");
        Screen.waitFor("not connected", () -> "ساخت فایل ممکن نشد: سرویس پردازش هوشمند هنوز وصل نشده است."
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // With the gateway running, the critique mode's report opens in the Word viewer and quotes
        // a sentence of the paper.
        try (ModelGateway gateway = Harness.gateway()) {
            Screen.tap("نقد علمی");
            Screen.tap("تحلیل مقاله");
            Screen.waitFor("paper report in the Word viewer", () -> find(dialog(), "دقت آن ۹۵ درصد است.") != null);
        }
    }

    @Test
    public void xlsxSortOfAColumnMixingNumbersAndTextPutsTheNumbersFirstInOrder() throws Exception {
        // 40 grades: 31 plain numbers and 9 numbers followed by a word.
        String[] grades = ("20,3,4,17,15,7,4,10,17,15,19,16,5,15,15,4,10 ارفاقی,15 ارفاقی,1,15,14,5 ارفاقی,8,16,"
                + "17 ارفاقی,13 ارفاقی,13,3 ارفاقی,6,14 ارفاقی,5,2,14 ارفاقی,16,3 ارفاقی,5,17,18,17,19").split(",");
        JSONArray rows = new JSONArray().put(new JSONArray().put(new JSONObject().put("v", "نمره")));
        for (String grade : grades) rows.put(new JSONArray().put(new JSONObject().put("v", grade)));
        List<XlsxViewerDialog.SheetModel> sheets = XlsxViewerDialog.SheetModel.listFromJson(
                new JSONArray().put(new JSONObject().put("name", "نمرات").put("rows", rows)));
        // Sorts column 0 ascending. The header row stays first, the 31 numbers take rows 1 to 31
        // in numeric order (1 to 20), and the 9 texts take rows 32 to 40.
        sheets.get(0).sortByColumn(0, true);

        JSONArray sorted = XlsxViewerDialog.SheetModel.toJson(sheets).getJSONObject(0).getJSONArray("rows");
        assertEquals("نمره", sorted.getJSONArray(0).getJSONObject(0).getString("v"));
        assertEquals("1", sorted.getJSONArray(1).getJSONObject(0).getString("v"));
        assertEquals("20", sorted.getJSONArray(31).getJSONObject(0).getString("v"));
        // The texts are compared as text, character by character, so "10 ..." comes before "5
        // ...", which ends up last at row 40.
        assertEquals("10 ارفاقی", sorted.getJSONArray(32).getJSONObject(0).getString("v"));
        assertEquals("5 ارفاقی", sorted.getJSONArray(40).getJSONObject(0).getString("v"));
    }

    @Test
    public void pdfThumbnailTapMovesTheToolbarToThatPage() throws Exception {
        File pdf = new File(dir, "pages.pdf");
        // A two-page PDF written with PDFBox, read through the shadowed renderer.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        activity.openLocalFile(pdf, "application/pdf", "مقاله");
        Screen.waitFor("pdf pages", () -> find(dialog(), "صفحه 1 از 2") != null);
        Screen.tap(Screen.find(dialog(), "صفحات"));
        ListView strip = first(dialog(), ListView.class);
        // getView builds the second thumbnail's view, and tapping it must move the status to page
        // 2 of 2.
        Screen.tap(strip.getAdapter().getView(1, null, strip));
        assertNotNull("the status shows the tapped page", find(dialog(), "صفحه 2 از 2"));
    }

    @Test
    public void pdfOpensWithItsPagesAndAnUnreadablePdfFallsBack() throws Exception {
        File pdf = new File(dir, "paper.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        activity.openLocalFile(pdf, "application/pdf", "مقاله");
        Screen.waitFor("pdf pages", () -> find(dialog(), "صفحه 1 از 2") != null);

        File bad = new File(dir, "bad.pdf");
        // Bytes that are not a PDF cannot be rendered. The app then shows a toast and hands the
        // file to an external viewer.
        Files.write(bad.toPath(), "not a pdf".getBytes(StandardCharsets.US_ASCII));
        activity.openLocalFile(bad, "application/pdf", "خراب");
        idleMainLooper();
        assertEquals("در حال باز کردن PDF با نمایشگر بیرونی...", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }
}
