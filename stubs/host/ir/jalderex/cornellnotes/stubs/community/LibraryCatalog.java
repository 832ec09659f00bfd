/*
 * Part of the community server stand-in (not app code): the study library behind
 * /v1/library/file/<id>, /v1/library/thumb/<id> and /v1/library/search?q=, which LibraryFileViewer
 * and AcademicVault ask at the community endpoint. Its catalog is the app's own
 * src/main/assets/knowledge-library.json. A file is a PDF made at run time from its entry: as many
 * pages as the entry lists, each showing the title, course, author and chapters (drawn with the
 * app's Vazirmatn font, so Persian is shaped), with filler up to the entry's sizeBytes so the app
 * finds its download complete; a thumb is that page scaled down to a PNG; search ranks the
 * entries by the query words found in that text.
 */
package ir.jalderex.cornellnotes.stubs.community;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryCatalog {
    private static final File ASSETS = new File("src/main/assets");
    private static JSONObject catalog;

    private LibraryCatalog() {}

    private static synchronized JSONObject catalog() throws Exception {
        if (catalog == null) catalog = new JSONObject(new String(Files.readAllBytes(
                new File(ASSETS, "knowledge-library.json").toPath()), StandardCharsets.UTF_8));
        return catalog;
    }

    private static JSONObject entry(String id) throws Exception {
        JSONArray sources = catalog().optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            if (sources.getJSONObject(i).optString("id").equals(id)) return sources.getJSONObject(i);
        }
        return null;
    }

    /** The entry's text below its title: course, author, major and chapters. */
    private static List<String> lines(JSONObject entry) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray courses = catalog().optJSONArray("courses");
        String course = "";
        for (int i = 0; courses != null && i < courses.length(); i++) {
            if (courses.getJSONObject(i).optString("id").equals(entry.optString("courseId"))) course = courses.getJSONObject(i).optString("title");
        }
        String sub = entry.optString("subCourse");
        out.add("درس: " + course + (sub.isEmpty() || sub.equals(course) ? "" : "، " + sub));
        if (!entry.optString("author").isEmpty()) out.add("نویسنده: " + entry.optString("author"));
        if (!entry.optString("majorTitle").isEmpty()) out.add(entry.optString("majorTitle"));
        JSONArray chapters = entry.optJSONArray("chapters");
        List<String> titles = new ArrayList<>();
        for (int i = 0; chapters != null && i < chapters.length(); i++) titles.add(chapters.optString(i));
        if (!titles.isEmpty()) out.add("فصل ها: " + String.join("، ", titles));
        return out;
    }

    /** The PDF of an entry, or null when the catalog has no PDF of that id. */
    static byte[] file(String id) throws Exception {
        JSONObject entry = entry(id);
        if (entry == null || !"pdf".equals(entry.optString("ext"))) return null;
        BufferedImage page = page(entry);
        byte[] pdf = pdf(entry, page, 0);
        long filler = entry.optLong("sizeBytes") - pdf.length;
        return filler > 0 ? pdf(entry, page, (int) filler) : pdf;
    }

    /** The entry's page scaled to a fifth, as PNG, or null. */
    static byte[] thumb(String id) throws Exception {
        JSONObject entry = entry(id);
        if (entry == null || !"pdf".equals(entry.optString("ext"))) return null;
        BufferedImage page = page(entry);
        BufferedImage small = new BufferedImage(page.getWidth() / 5, page.getHeight() / 5, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(page, 0, 0, small.getWidth(), small.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(small, "png", png);
        return png.toByteArray();
    }

    /** {"hits": [{id, title, snippet, score}]}: entries holding query words, most words first. */
    static JSONObject search(String query) throws Exception {
        Set<String> words = new LinkedHashSet<>();
        for (String word : normalize(query).split("[^\\p{L}\\p{N}]+")) if (word.length() >= 2) words.add(word);
        List<JSONObject> hits = new ArrayList<>();
        JSONArray sources = catalog().optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject entry = sources.getJSONObject(i);
            String snippet = String.join(" · ", lines(entry));
            String text = normalize(entry.optString("title") + " " + snippet);
            int score = 0;
            for (String word : words) if (text.contains(word)) score++;
            if (score > 0) hits.add(new JSONObject().put("id", entry.optString("id")).put("title", entry.optString("title"))
                    .put("snippet", snippet).put("score", score));
        }
        hits.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        return new JSONObject().put("hits", new JSONArray(hits));
    }

    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replace('ي', 'ی').replace('ك', 'ک').replace('\u200c', ' ');
    }

    /** One A4 page at 144 dpi: the title, then the entry's lines, right-aligned. */
    private static BufferedImage page(JSONObject entry) throws Exception {
        BufferedImage image = new BufferedImage(1190, 1684, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x192A4C));
        Font bold = Font.createFont(Font.TRUETYPE_FONT, new File(ASSETS, "Vazirmatn-Bold.ttf"));
        Font regular = Font.createFont(Font.TRUETYPE_FONT, new File(ASSETS, "Vazirmatn-Regular.ttf"));
        int y = draw(g, entry.optString("title"), bold.deriveFont(64f), 220, image.getWidth());
        for (String line : lines(entry)) y = draw(g, line, regular.deriveFont(38f), y + 30, image.getWidth());
        g.dispose();
        return image;
    }

    /** Draws text right to left, wrapped within the margins; returns the y below it. */
    private static int draw(Graphics2D g, String text, Font font, int y, int width) {
        if (text.isEmpty()) return y;
        AttributedString styled = new AttributedString(text);
        styled.addAttribute(TextAttribute.FONT, font);
        styled.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
        LineBreakMeasurer measurer = new LineBreakMeasurer(styled.getIterator(), g.getFontRenderContext());
        while (measurer.getPosition() < text.length()) {
            TextLayout line = measurer.nextLayout(width - 240);
            y += Math.round(line.getAscent());
            line.draw(g, width - 120 - line.getAdvance(), y);
            y += Math.round(line.getDescent() + line.getLeading());
        }
        return y;
    }

    private static byte[] pdf(JSONObject entry, BufferedImage page, int filler) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDImageXObject image = LosslessFactory.createFromImage(document, page);
            for (int i = 0; i < Math.max(1, entry.optInt("pages")); i++) {
                PDPage sheet = new PDPage(PDRectangle.A4);
                document.addPage(sheet);
                try (PDPageContentStream content = new PDPageContentStream(document, sheet)) {
                    content.drawImage(image, 0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
                }
            }
            COSStream padding = document.getDocument().createCOSStream();
            try (OutputStream out = padding.createRawOutputStream()) { out.write(new byte[filler]); }
            document.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("Filler"), padding);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
