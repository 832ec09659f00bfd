/*
 * Stand-in for the native jozve_office library behind ir.jalderex.cornellnotes.OfficeNativeEngine
 * (libjozve_office.so is not available). A Robolectric shadow of that one class: every native
 * method hands the parsing and saving to Apache POI and answers with the JSON the viewers read
 * (DocxViewerDialog blocks, XlsxViewerDialog sheets, PptxPlayerDialog decks, {"ok":…} for saves).
 * Registered for every Robolectric run through src/test/resources/robolectric.properties.
 */
package ir.jalderex.cornellnotes.stubs.office;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSimpleShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ir.jalderex.cornellnotes.OfficeNativeEngine", isInAndroidSdk = false)
public class ShadowOfficeNativeEngine {
    private static final Pattern ARABIC = Pattern.compile("[\\u0600-\\u06FF]");

    @Implementation
    protected static boolean isAvailable() {
        return true;
    }

    private static String error(Throwable t) {
        String m = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        try {
            return new JSONObject().put("ok", false).put("error", m).toString();
        } catch (JSONException e) {
            return "{\"ok\":false}";
        }
    }

    private static String hex(Color c) {
        return c == null ? "" : String.format(Locale.ROOT, "#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static boolean rtl(String text) {
        return ARABIC.matcher(text == null ? "" : text).find();
    }

    /** Writes into a temporary file next to the target, then moves it over (safe in place). */
    private interface Writer {
        void write(OutputStream out) throws Exception;
    }

    private static void replace(String path, Writer writer) throws Exception {
        File target = new File(path);
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = File.createTempFile("office", ".tmp", parent);
        try (OutputStream out = new FileOutputStream(tmp)) {
            writer.write(out);
        }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---------------------------------------------------------------- DOCX

    @Implementation
    protected static String parseDocxDocument(String path) {
        try (InputStream in = new FileInputStream(path); XWPFDocument doc = new XWPFDocument(in)) {
            JSONArray blocks = new JSONArray();
            for (IBodyElement element : doc.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph p = (XWPFParagraph) element;
                    JSONObject block = new JSONObject().put("type", "p");
                    String style = p.getStyle() == null ? "" : p.getStyle().toLowerCase(Locale.ROOT).replace(" ", "");
                    int heading = style.equals("title") ? 1 : style.matches("heading[1-3]") ? style.charAt(7) - '0' : 0;
                    boolean isRtl = (p.getCTP().getPPr() != null && p.getCTP().getPPr().isSetBidi()) || rtl(p.getText());
                    ParagraphAlignment a = p.getAlignment();
                    String align = a == ParagraphAlignment.CENTER ? "center" : a == ParagraphAlignment.RIGHT ? "right"
                            : a == ParagraphAlignment.LEFT ? "left" : isRtl ? "right" : "left";
                    block.put("heading", heading).put("rtl", isRtl).put("align", align).put("bullet", p.getNumID() != null);
                    JSONArray runs = new JSONArray();
                    for (XWPFRun r : p.getRuns()) {
                        for (XWPFPicture pic : r.getEmbeddedPictures()) {
                            blocks.put(new JSONObject().put("type", "image").put("rtl", isRtl).put("align", "center")
                                    .put("mediaEntry", pic.getPictureData().getPackagePart().getPartName().getName().substring(1)));
                        }
                        String t = r.text();
                        if (t == null || t.isEmpty()) continue;
                        JSONObject run = new JSONObject().put("t", t).put("b", r.isBold()).put("i", r.isItalic())
                                .put("u", r.getUnderline() != null && r.getUnderline() != UnderlinePatterns.NONE);
                        if (r.getColor() != null && r.getColor().matches("[0-9A-Fa-f]{6}")) run.put("color", "#" + r.getColor());
                        Double size = r.getFontSizeAsDouble();
                        if (size != null && size > 0) run.put("sizePt", size);
                        runs.put(run);
                    }
                    if (runs.length() > 0 || p.getRuns().isEmpty()) blocks.put(block.put("runs", runs));
                } else if (element instanceof XWPFTable) {
                    JSONArray rows = new JSONArray();
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        JSONArray cells = new JSONArray();
                        for (XWPFTableCell cell : row.getTableCells()) cells.put(cell.getText());
                        rows.put(cells);
                    }
                    blocks.put(new JSONObject().put("type", "table").put("rtl", true).put("rows", rows));
                }
            }
            return new JSONObject().put("blocks", blocks).toString();
        } catch (Throwable t) {
            return error(t);
        }
    }

    @Implementation
    protected static String saveDocxDocument(String inPath, String outPath, String blocksJson) {
        try {
            JSONArray blocks = new JSONArray(blocksJson);
            XWPFDocument doc;
            try (InputStream in = new FileInputStream(inPath)) {
                doc = new XWPFDocument(in);
            }
            try {
                for (int i = doc.getBodyElements().size() - 1; i >= 0; i--) doc.removeBodyElement(i);
                for (int i = 0; i < blocks.length(); i++) {
                    JSONObject b = blocks.getJSONObject(i);
                    String type = b.optString("type", "p");
                    if ("table".equals(type)) {
                        JSONArray rows = b.optJSONArray("rows");
                        if (rows == null || rows.length() == 0) continue;
                        int cols = 1;
                        for (int r = 0; r < rows.length(); r++) cols = Math.max(cols, rows.getJSONArray(r).length());
                        XWPFTable table = doc.createTable(rows.length(), cols);
                        for (int r = 0; r < rows.length(); r++) {
                            JSONArray cells = rows.getJSONArray(r);
                            for (int c = 0; c < cols; c++) table.getRow(r).getCell(c).setText(cells.optString(c, ""));
                        }
                        continue;
                    }
                    XWPFParagraph p = doc.createParagraph();
                    boolean isRtl = b.optBoolean("rtl", true);
                    if (isRtl) p.getCTP().addNewPPr().addNewBidi();
                    String align = b.optString("align", isRtl ? "right" : "left");
                    p.setAlignment("center".equals(align) ? ParagraphAlignment.CENTER
                            : "left".equals(align) ? ParagraphAlignment.LEFT : ParagraphAlignment.RIGHT);
                    int heading = b.optInt("heading", 0);
                    if (heading > 0) p.setStyle("Heading" + heading);
                    if ("image".equals(type)) {
                        byte[] data = null;
                        String name = "image.png";
                        if (!b.optString("localPath", "").isEmpty()) {
                            data = Files.readAllBytes(new File(b.getString("localPath")).toPath());
                            name = new File(b.getString("localPath")).getName();
                        } else if (!b.optString("mediaEntry", "").isEmpty()) {
                            data = readZipMedia(inPath, b.getString("mediaEntry"));
                            name = new File(b.getString("mediaEntry")).getName();
                        }
                        if (data == null || data.length == 0) continue;
                        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                        int w = img == null ? 400 : img.getWidth(), h = img == null ? 300 : img.getHeight();
                        double scale = Math.min(1.0, 430.0 / Math.max(1, w));
                        String lower = name.toLowerCase(Locale.ROOT);
                        PictureType pt = lower.endsWith(".png") ? PictureType.PNG : lower.endsWith(".gif") ? PictureType.GIF : PictureType.JPEG;
                        p.createRun().addPicture(new ByteArrayInputStream(data), pt, name,
                                Units.toEMU(w * scale), Units.toEMU(h * scale));
                        continue;
                    }
                    if (b.optBoolean("bullet", false)) p.createRun().setText("• ");
                    JSONArray runs = b.optJSONArray("runs");
                    for (int r = 0; runs != null && r < runs.length(); r++) {
                        JSONObject jr = runs.getJSONObject(r);
                        XWPFRun run = p.createRun();
                        run.setText(jr.optString("t", ""));
                        run.setBold(jr.optBoolean("b", false));
                        run.setItalic(jr.optBoolean("i", false));
                        if (jr.optBoolean("u", false)) run.setUnderline(UnderlinePatterns.SINGLE);
                        String color = jr.optString("color", "");
                        if (color.matches("#[0-9A-Fa-f]{6}")) run.setColor(color.substring(1));
                        double size = jr.optDouble("sizePt", 0);
                        if (size > 0) run.setFontSize(size);
                        if (isRtl) run.getCTR().addNewRPr().addNewRtl();
                    }
                }
                replace(outPath, doc::write);
            } finally {
                doc.close();
            }
            return new JSONObject().put("ok", true).toString();
        } catch (Throwable t) {
            return error(t);
        }
    }

    @Implementation
    protected static byte[] readZipMedia(String archivePath, String mediaPath) {
        String name = mediaPath == null ? "" : mediaPath.startsWith("/") ? mediaPath.substring(1) : mediaPath;
        try (ZipFile zip = new ZipFile(archivePath)) {
            ZipEntry e = zip.getEntry(name);
            if (e == null) return null;
            try (InputStream in = zip.getInputStream(e)) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- XLSX

    private static JSONArray sheetsJson(Workbook wb, int maxRows, JSONObject top) throws JSONException {
        DataFormatter fmt = new DataFormatter(Locale.US);
        FormulaEvaluator ev = wb.getCreationHelper().createFormulaEvaluator();
        JSONArray sheets = new JSONArray();
        boolean truncated = false;
        for (int s = 0; s < wb.getNumberOfSheets(); s++) {
            Sheet sheet = wb.getSheetAt(s);
            int totalRows = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
            int totalCols = 0;
            for (Row row : sheet) totalCols = Math.max(totalCols, row.getLastCellNum());
            JSONArray rows = new JSONArray();
            for (int r = 0; r < Math.min(totalRows, maxRows); r++) {
                Row row = sheet.getRow(r);
                JSONArray cells = new JSONArray();
                for (int c = 0; c < totalCols; c++) {
                    Cell cell = row == null ? null : row.getCell(c);
                    JSONObject co = new JSONObject().put("v", "").put("num", false);
                    if (cell != null) {
                        String v;
                        try {
                            v = fmt.formatCellValue(cell, ev);
                        } catch (RuntimeException e) {
                            v = "#ERR";
                        }
                        co.put("v", v);
                        CellType type = cell.getCellType();
                        if (type == CellType.FORMULA) {
                            co.put("f", "=" + cell.getCellFormula());
                            type = cell.getCachedFormulaResultType();
                        }
                        co.put("num", type == CellType.NUMERIC);
                    }
                    cells.put(co);
                }
                rows.put(cells);
            }
            boolean cut = totalRows > maxRows;
            truncated |= cut;
            sheets.put(new JSONObject().put("name", sheet.getSheetName()).put("rows", rows)
                    .put("totalRows", totalRows).put("totalCols", totalCols).put("truncated", cut));
        }
        if (top != null) top.put("truncated", truncated).put("totalSheets", wb.getNumberOfSheets());
        return sheets;
    }

    @Implementation
    protected static String parseSpreadsheet(String path, int maxRowsPerSheet) {
        try (InputStream in = new FileInputStream(path); Workbook wb = new XSSFWorkbook(in)) {
            JSONObject out = new JSONObject();
            out.put("sheets", sheetsJson(wb, maxRowsPerSheet, out));
            return out.toString();
        } catch (Throwable t) {
            return error(t);
        }
    }

    /** Called by the viewer as (target path, sheets JSON): writes the workbook from JSON alone. */
    @Implementation
    protected static String saveSpreadsheet(String targetPath, String sheetsJson) {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            JSONArray sheets = new JSONArray(sheetsJson);
            for (int s = 0; s < sheets.length(); s++) {
                JSONObject js = sheets.getJSONObject(s);
                String name = js.optString("name", "Sheet" + (s + 1)).replaceAll("[\\[\\]:*?/\\\\]", " ");
                Sheet sheet = wb.createSheet(name.isEmpty() ? "Sheet" + (s + 1) : name.substring(0, Math.min(31, name.length())));
                JSONArray rows = js.optJSONArray("rows");
                for (int r = 0; rows != null && r < rows.length(); r++) {
                    JSONArray cells = rows.getJSONArray(r);
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < cells.length(); c++) {
                        JSONObject co = cells.optJSONObject(c);
                        if (co == null) continue;
                        String f = co.optString("f", "");
                        String v = co.optString("v", "");
                        if (f.startsWith("=") && f.length() > 1) {
                            row.createCell(c).setCellFormula(f.substring(1));
                        } else if (!v.isEmpty()) {
                            Cell cell = row.createCell(c);
                            Double n = null;
                            try {
                                n = Double.parseDouble(v.replace(",", ""));
                            } catch (NumberFormatException ignored) {
                            }
                            if (n != null) cell.setCellValue(n);
                            else cell.setCellValue(v);
                        }
                    }
                }
            }
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
            replace(targetPath, wb::write);
            JSONObject out = new JSONObject().put("ok", true);
            out.put("sheets", sheetsJson(wb, Integer.MAX_VALUE, null));
            return out.toString();
        } catch (Throwable t) {
            return error(t);
        }
    }

    // ---------------------------------------------------------------- PPTX

    @Implementation
    protected static String parsePptxDeck(String path) {
        try (InputStream in = new FileInputStream(path); XMLSlideShow ppt = new XMLSlideShow(in)) {
            double w = ppt.getPageSize().getWidth(), h = ppt.getPageSize().getHeight();
            JSONArray slides = new JSONArray();
            for (XSLFSlide slide : ppt.getSlides()) {
                String bg = "#FFFFFF";
                try {
                    Color c = slide.getBackground() == null ? null : slide.getBackground().getFillColor();
                    if (c != null) bg = hex(c);
                } catch (RuntimeException ignored) {
                }
                JSONObject js = new JSONObject().put("bgColor", bg).put("bgImage", "");
                Matcher m = Pattern.compile("<p:transition([^>]*)>\\s*<p:(\\w+)").matcher(slide.getXmlObject().xmlText(
                        new org.apache.xmlbeans.XmlOptions().setSaveOuter()));
                if (m.find()) {
                    String spd = m.group(1);
                    js.put("transition", new JSONObject().put("kind", m.group(2))
                            .put("durMs", spd.contains("slow") ? 700 : spd.contains("fast") ? 200 : 400));
                }
                JSONArray elements = new JSONArray();
                addShapes(slide.getShapes(), elements, w, h);
                slides.put(js.put("elements", elements).put("clickSteps", new JSONArray()));
            }
            return new JSONObject().put("slideW", w).put("slideH", h).put("slides", slides).toString();
        } catch (Throwable t) {
            return error(t);
        }
    }

    private static void addShapes(List<XSLFShape> shapes, JSONArray out, double w, double h) throws JSONException {
        for (XSLFShape shape : shapes) {
            if (shape instanceof XSLFGroupShape) {
                addShapes(((XSLFGroupShape) shape).getShapes(), out, w, h);
                continue;
            }
            Rectangle2D a = shape.getAnchor();
            if (a == null) continue;
            JSONObject el = new JSONObject().put("spid", String.valueOf(shape.getShapeId()))
                    .put("x", a.getX() / w).put("y", a.getY() / h).put("w", a.getWidth() / w).put("h", a.getHeight() / h);
            if (shape instanceof XSLFPictureShape) {
                XSLFPictureData data = ((XSLFPictureShape) shape).getPictureData();
                el.put("kind", "image").put("mediaEntry", data == null ? "" : data.getPackagePart().getPartName().getName().substring(1));
            } else if (shape instanceof XSLFTable) {
                JSONArray rows = new JSONArray();
                for (XSLFTableRow row : (XSLFTable) shape) {
                    JSONArray cells = new JSONArray();
                    for (XSLFTableCell cell : row) {
                        XSLFTextRun first = firstRun(cell);
                        cells.put(new JSONObject().put("text", cell.getText())
                                .put("fillColor", cell.getFillColor() == null ? "" : hex(cell.getFillColor()))
                                .put("color", first == null ? "#1A1A1A" : color(first, "#1A1A1A"))
                                .put("b", first != null && first.isBold()));
                    }
                    rows.put(cells);
                }
                el.put("kind", "table").put("rows", rows);
            } else {
                el.put("kind", "shape");
                if (shape instanceof XSLFSimpleShape) {
                    XSLFSimpleShape s = (XSLFSimpleShape) shape;
                    el.put("rot", s.getRotation()).put("flipH", s.getFlipHorizontal()).put("flipV", s.getFlipVertical());
                    try {
                        el.put("geom", s.getShapeType() == null || shape instanceof XSLFTextBox ? "" : s.getShapeType().getOoxmlName());
                        el.put("fillColor", s.getFillColor() == null ? "" : hex(s.getFillColor()));
                        el.put("strokeColor", s.getLineColor() == null ? "" : hex(s.getLineColor()));
                        el.put("strokePt", s.getLineWidth());
                    } catch (RuntimeException ignored) {
                    }
                }
                if (shape instanceof XSLFTextShape) {
                    JSONArray paragraphs = new JSONArray();
                    for (XSLFTextParagraph p : (XSLFTextShape) shape) {
                        String text = p.getText();
                        boolean pRtl = (p.getXmlObject().getPPr() != null && p.getXmlObject().getPPr().getRtl()) || rtl(text);
                        TextParagraph.TextAlign al = p.getTextAlign();
                        JSONArray runs = new JSONArray();
                        for (XSLFTextRun r : p.getTextRuns()) {
                            Double size = r.getFontSize();
                            runs.put(new JSONObject().put("t", r.getRawText()).put("sizePt", size == null ? 16 : size)
                                    .put("b", r.isBold()).put("i", r.isItalic()).put("u", r.isUnderlined())
                                    .put("color", color(r, "#1A1A1A")));
                        }
                        paragraphs.put(new JSONObject().put("rtl", pRtl).put("bullet", p.isBullet()).put("runs", runs)
                                .put("align", al == TextParagraph.TextAlign.CENTER ? "center"
                                        : al == TextParagraph.TextAlign.RIGHT ? "right" : al == null && pRtl ? "right" : "left"));
                    }
                    el.put("paragraphs", paragraphs);
                }
            }
            out.put(el);
        }
    }

    private static XSLFTextRun firstRun(XSLFTextShape shape) {
        for (XSLFTextParagraph p : shape) for (XSLFTextRun r : p.getTextRuns()) return r;
        return null;
    }

    private static String color(XSLFTextRun r, String fallback) {
        try {
            PaintStyle paint = r.getFontColor();
            if (paint instanceof PaintStyle.SolidPaint) return hex(((PaintStyle.SolidPaint) paint).getSolidColor().getColor());
        } catch (RuntimeException ignored) {
        }
        return fallback;
    }

    private interface DeckEdit {
        void apply(XMLSlideShow ppt) throws Exception;
    }

    private static String mutate(String src, String dst, DeckEdit edit) {
        try {
            XMLSlideShow ppt;
            try (InputStream in = new FileInputStream(src)) {
                ppt = new XMLSlideShow(in);
            }
            try {
                edit.apply(ppt);
                replace(dst, ppt::write);
            } finally {
                ppt.close();
            }
            return new JSONObject().put("ok", true).toString();
        } catch (Throwable t) {
            return error(t);
        }
    }

    private static XSLFSlide slide(XMLSlideShow ppt, int index) {
        if (index < 0 || index >= ppt.getSlides().size()) throw new IllegalArgumentException("اسلاید " + (index + 1) + " وجود ندارد");
        return ppt.getSlides().get(index);
    }

    private static XSLFShape find(List<XSLFShape> shapes, String id) {
        for (XSLFShape s : shapes) {
            if (String.valueOf(s.getShapeId()).equals(id)) return s;
            if (s instanceof XSLFGroupShape) {
                XSLFShape inner = find(((XSLFGroupShape) s).getShapes(), id);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    private static Color parse(String hex) {
        return Color.decode(hex.startsWith("#") ? hex : "#" + hex);
    }

    @Implementation
    protected static String updatePptxShapeText(String path, String outputPath, int slideIndex, String shapeId, String text,
                                                String hexColor, int fontSize, int bold) {
        return mutate(path, outputPath, ppt -> {
            XSLFShape shape = find(slide(ppt, slideIndex).getShapes(), shapeId);
            if (!(shape instanceof XSLFTextShape)) throw new IllegalArgumentException("کادر متنی پیدا نشد");
            XSLFTextShape ts = (XSLFTextShape) shape;
            XSLFTextRun first = firstRun(ts);
            Double size = first == null ? null : first.getFontSize();
            boolean wasBold = first != null && first.isBold();
            String family = first == null ? null : first.getFontFamily();
            String oldColor = first == null ? "" : color(first, "");
            ts.clearText();
            String[] lines = (text == null ? "" : text).split("\n", -1);
            for (String line : lines) {
                XSLFTextParagraph p = ts.addNewTextParagraph();
                if (rtl(line)) {
                    p.setTextAlign(TextParagraph.TextAlign.RIGHT);
                    p.getXmlObject().getPPr().setRtl(true);
                }
                XSLFTextRun r = p.addNewTextRun();
                r.setText(line);
                if (family != null) r.setFontFamily(family);
                if (fontSize > 0) r.setFontSize((double) fontSize);
                else if (size != null) r.setFontSize(size);
                r.setBold(bold < 0 ? wasBold : bold == 1);
                String c = hexColor != null && !hexColor.isEmpty() ? hexColor : oldColor;
                if (!c.isEmpty()) r.setFontColor(parse(c));
            }
        });
    }

    @Implementation
    protected static String addPptxTextBox(String path, String outputPath, int slideIndex, String text, String hexColor, int fontSize) {
        return mutate(path, outputPath, ppt -> {
            XSLFTextBox box = slide(ppt, slideIndex).createTextBox();
            double w = ppt.getPageSize().getWidth(), h = ppt.getPageSize().getHeight();
            box.setAnchor(new Rectangle2D.Double(w * 0.1, h * 0.4, w * 0.8, h * 0.2));
            XSLFTextParagraph p = box.addNewTextParagraph();
            p.setTextAlign(TextParagraph.TextAlign.RIGHT);
            p.getXmlObject().getPPr().setRtl(true);
            XSLFTextRun r = p.addNewTextRun();
            r.setText(text);
            if (fontSize > 0) r.setFontSize((double) fontSize);
            if (hexColor != null && !hexColor.isEmpty()) r.setFontColor(parse(hexColor));
        });
    }

    @Implementation
    protected static String addPptxSlide(String path, String outputPath, String title, String body) {
        return mutate(path, outputPath, ppt -> {
            XSLFSlide slide = ppt.getSlides().isEmpty() ? ppt.createSlide()
                    : ppt.createSlide(ppt.getSlides().get(ppt.getSlides().size() - 1).getSlideLayout());
            for (XSLFShape s : new java.util.ArrayList<>(slide.getShapes())) slide.removeShape(s);
            double w = ppt.getPageSize().getWidth(), h = ppt.getPageSize().getHeight();
            String[][] parts = {{title, "32"}, {body, "20"}};
            double[] ys = {h * 0.08, h * 0.28};
            double[] hs = {h * 0.15, h * 0.6};
            for (int i = 0; i < 2; i++) {
                if (parts[i][0] == null || parts[i][0].isEmpty()) continue;
                XSLFTextBox box = slide.createTextBox();
                box.setAnchor(new Rectangle2D.Double(w * 0.06, ys[i], w * 0.88, hs[i]));
                for (String line : parts[i][0].split("\n")) {
                    XSLFTextParagraph p = box.addNewTextParagraph();
                    p.setTextAlign(TextParagraph.TextAlign.RIGHT);
                    p.getXmlObject().getPPr().setRtl(true);
                    XSLFTextRun r = p.addNewTextRun();
                    r.setText(line);
                    r.setFontSize(Double.parseDouble(parts[i][1]));
                    r.setBold(i == 0);
                }
            }
        });
    }

    @Implementation
    protected static String deletePptxSlide(String path, String outputPath, int slideIndex) {
        return mutate(path, outputPath, ppt -> {
            slide(ppt, slideIndex);
            ppt.removeSlide(slideIndex);
        });
    }

    @Implementation
    protected static String deletePptxElement(String path, String outputPath, int slideIndex, String elementId) {
        return mutate(path, outputPath, ppt -> {
            XSLFSlide slide = slide(ppt, slideIndex);
            XSLFShape shape = find(slide.getShapes(), elementId);
            if (shape == null) throw new IllegalArgumentException("عنصر پیدا نشد");
            if (shape.getParent() instanceof XSLFGroupShape) ((XSLFGroupShape) shape.getParent()).removeShape(shape);
            else slide.removeShape(shape);
        });
    }

    @Implementation
    protected static String addPptxImage(String path, String outputPath, int slideIndex, String imagePath) {
        return mutate(path, outputPath, ppt -> {
            byte[] data = Files.readAllBytes(new File(imagePath).toPath());
            String lower = imagePath.toLowerCase(Locale.ROOT);
            org.apache.poi.sl.usermodel.PictureData.PictureType type = lower.endsWith(".png")
                    ? org.apache.poi.sl.usermodel.PictureData.PictureType.PNG : lower.endsWith(".gif")
                    ? org.apache.poi.sl.usermodel.PictureData.PictureType.GIF : org.apache.poi.sl.usermodel.PictureData.PictureType.JPEG;
            XSLFPictureData pd = ppt.addPicture(data, type);
            XSLFPictureShape pic = slide(ppt, slideIndex).createPicture(pd);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            double w = ppt.getPageSize().getWidth(), h = ppt.getPageSize().getHeight();
            double iw = img == null ? w / 2 : img.getWidth(), ih = img == null ? h / 2 : img.getHeight();
            double scale = Math.min(w * 0.6 / iw, h * 0.6 / ih);
            pic.setAnchor(new Rectangle2D.Double((w - iw * scale) / 2, (h - ih * scale) / 2, iw * scale, ih * scale));
        });
    }
}
