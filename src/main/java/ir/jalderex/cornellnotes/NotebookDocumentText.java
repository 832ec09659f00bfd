/*
 * Extracts plain text from text, Markdown, CSV, Word, PowerPoint and Excel sources into numbered
 * parts. File and stream inputs are routed by lowercase extension. Office formats are opened as
 * zip archives; a stream is first spooled to a temporary file. Each XML entry is read into memory
 * under a byte cap and walked with a pull parser, with character caps applied per part and across
 * parts.
 */
package ir.jalderex.cornellnotes;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

final class NotebookDocumentText {

    /**
     * Character cap: checked() applies it to a single text, and the slide and sheet loops apply it
     * to their running total.
     */
    private static final int TEXT_LIMIT = 600_000;
    /**
     * Byte cap for spooling a stream into a temporary archive (256 MiB).
     */
    private static final int FILE_LIMIT = 256 * 1024 * 1024;
    /**
     * Byte cap for each plain-text source and each XML entry read from an archive (8 MiB).
     */
    private static final int PAGE_LIMIT = 8 * 1024 * 1024;
    /**
     * matches() needs the whole entry name, so rels files and layouts are skipped; the number has
     * no leading zero and at most six digits.
     */
    private static final Pattern SLIDE =
            Pattern.compile("ppt/slides/slide([1-9][0-9]{0,5})\\.xml");
    private static final Pattern SHEET =
            Pattern.compile("xl/worksheets/sheet([1-9][0-9]{0,4})\\.xml");

    private NotebookDocumentText() {}

    /**
     * Text files are handed to read() so decoding and caps are shared. Office files are opened in
     * place as a ZipFile, so no temporary copy is made.
     */
    static List<Part> readFile(File file) throws Exception {
        if (file == null || !file.isFile()) throw new IOException("Source unavailable");
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".txt") || name.endsWith(".md") || name.endsWith(".csv")) {
            try (InputStream input = new FileInputStream(file)) {
                return read(input, file.getName(), file.getParentFile());
            }
        }
        boolean presentation = name.endsWith(".pptx") || name.endsWith(".ppsx");
        boolean spreadsheet = name.endsWith(".xlsx");
        if (!name.endsWith(".docx") && !presentation && !spreadsheet)
            throw new IOException("Unsupported source");
        try (ZipFile zip = new ZipFile(file)) {
            return spreadsheet ? readSpreadsheet(zip) : readOffice(zip, presentation);
        }
    }

    /**
     * The stream is not closed here; the caller keeps ownership of it.
     */
    static List<Part> read(InputStream input, String name, File temporaryDirectory) throws Exception {
        if (input == null) throw new IOException("Source unavailable");
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".txt") || lower.endsWith(".md") || lower.endsWith(".csv")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copyBounded(input, output, PAGE_LIMIT);
            // Decoding with a Charset replaces malformed UTF-8 sequences instead of throwing.
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // Number 0 marks a source that yields one undivided body.
            return Collections.singletonList(new Part(0, checked(text)));
        }
        boolean presentation = lower.endsWith(".pptx") || lower.endsWith(".ppsx");
        boolean spreadsheet = lower.endsWith(".xlsx");
        if (!lower.endsWith(".docx") && !presentation && !spreadsheet)
            throw new IOException("Unsupported source");
        // ZipFile cannot read streams, so spool the archive to a temporary file.
        File archive = File.createTempFile("notebook-source-", ".zip", temporaryDirectory);
        try {
            try (FileOutputStream output = new FileOutputStream(archive)) {
                // Exceeding FILE_LIMIT throws here, and the finally block below still removes the
                // partial file.
                copyBounded(input, output, FILE_LIMIT);
            }
            try (ZipFile zip = new ZipFile(archive)) {
                return spreadsheet ? readSpreadsheet(zip) : readOffice(zip, presentation);
            }
        } finally {
            // Delete the temporary copy even when text extraction fails.
            archive.delete();
        }
    }

    /**
     * Shared strings are loaded first because worksheet cells refer to them by index.
     */
    private static List<Part> readSpreadsheet(ZipFile zip) throws Exception {
        // Resolve shared strings, then parse each worksheet as its own part.
        List<String> sharedStrings = new ArrayList<>();
        ZipEntry sharedEntry = zip.getEntry("xl/sharedStrings.xml");
        if (sharedEntry != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = zip.getInputStream(sharedEntry)) {
                copyBounded(input, bytes, PAGE_LIMIT);
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(bytes.toByteArray()), null);
            StringBuilder current = null;
            int event = parser.next();
            // Namespace processing is on, so getName returns local names such as si and t. All t
            // runs inside one si are joined into a single trimmed string.
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "si".equals(parser.getName()))
                    current = new StringBuilder();
                else if (event == XmlPullParser.START_TAG && "t".equals(parser.getName()) && current != null)
                    current.append(parser.nextText());
                else if (event == XmlPullParser.END_TAG && "si".equals(parser.getName()) && current != null) {
                    sharedStrings.add(current.toString().trim());
                    // Only the first 15,000 strings are kept; cells pointing past that index get
                    // no text.
                    if (sharedStrings.size() >= 15_000) break;
                    current = null;
                }
                event = parser.next();
            }
        }

        List<Part> sheets = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        // Running character total across all sheets, checked against TEXT_LIMIT.
        int length = 0;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            Matcher matcher = SHEET.matcher(entry.getName());
            if (!matcher.matches()) continue;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = zip.getInputStream(entry)) {
                copyBounded(input, bytes, PAGE_LIMIT);
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(bytes.toByteArray()), null);
            StringBuilder sheet = new StringBuilder();
            String type = "";
            String value = "";
            String formula = "";
            boolean row = false;
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("row".equals(tag)) {
                        row = true;
                    } else if ("c".equals(tag)) {
                        // Values are reset at each cell start so nothing carries over from the
                        // previous cell; a missing t attribute gives null, which matches no type.
                        type = parser.getAttributeValue(null, "t");
                        value = "";
                        formula = "";
                    } else if ("f".equals(tag)) {
                        formula = parser.nextText();
                    } else if ("v".equals(tag)) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if ("c".equals(tag)) {
                        String cell = "";
                        // For t="s" the value is an index, so v="3" takes sharedStrings.get(3).
                        // Indices that are negative, out of range or not numbers leave the cell
                        // empty.
                        if ("s".equals(type) && value != null && !value.isEmpty()) {
                            try {
                                int index = Integer.parseInt(value.trim());
                                if (index >= 0 && index < sharedStrings.size())
                                    cell = sharedStrings.get(index);
                            } catch (NumberFormatException ignored) {
                                // Malformed shared string indices add no cell text.
                            }
                        } else if (formula != null && !formula.trim().isEmpty()) {
                            // Shows a formula with its cached result, e.g. f "SUM(A1:A3)" and v
                            // "6" give "=SUM(A1:A3) (6)".
                            cell = "=" + formula.trim()
                                    + (value == null || value.isEmpty() ? "" : " (" + value + ")");
                        } else if (value != null && !value.trim().isEmpty()) {
                            cell = value.trim();
                        }
                        // Empty cells are dropped, so column positions are lost; a row of a and b
                        // becomes "a | b | ".
                        if (!cell.isEmpty()) sheet.append(cell).append(" | ");
                    } else if ("row".equals(tag) && row) {
                        // Adds a newline only when the sheet text does not already end in one, so
                        // empty rows add no blank lines.
                        if (sheet.length() > 0 && sheet.charAt(sheet.length() - 1) != '\n') sheet.append('\n');
                        row = false;
                    }
                }
                // Checked after each event, so a sheet can pass 24,000 characters by one cell's
                // text before the loop stops.
                if (sheet.length() > 24_000) break;
                event = parser.next();
            }
            String text = sheet.toString().trim();
            if (text.isEmpty()) continue;
            length += text.length();
            // The sheet that pushes the total over TEXT_LIMIT is dropped whole, not cut. Both caps
            // apply in archive order, before sorting, so which sheets survive depends on entry
            // order.
            if (length > TEXT_LIMIT || sheets.size() >= 30) break;
            sheets.add(new Part(Integer.parseInt(matcher.group(1)), text));
        }
        // Sorts by number, not by name, so sheet2 comes before sheet10.
        sheets.sort(Comparator.comparingInt(part -> part.number));
        if (sheets.isEmpty()) throw new IOException("No spreadsheet data found");
        return sheets;
    }

    private static List<Part> readOffice(ZipFile zip, boolean presentation) throws Exception {
        List<Part> parts = new ArrayList<>();
        int length = 0;
        // A Word body becomes one part; checked() throws rather than trims when it is empty or too
        // long.
        if (!presentation) {
            ZipEntry entry = zip.getEntry("word/document.xml");
            if (entry == null) throw new IOException("Document text missing");
            parts.add(new Part(0, checked(readXml(zip, entry))));
            return parts;
        }
        // Collect the actual slide<number>.xml parts instead of assuming a
        // contiguous 1..N deck.
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            Matcher matcher = SLIDE.matcher(entry.getName());
            if (!matcher.matches()) continue;
            String text = readXml(zip, entry).trim();
            if (text.isEmpty()) continue;
            length += text.length();
            // Same whole-part drop as for sheets, with a limit of 180 slides.
            if (length > TEXT_LIMIT || parts.size() >= 180) break;
            parts.add(new Part(Integer.parseInt(matcher.group(1)), text));
        }
        parts.sort(Comparator.comparingInt(part -> part.number));
        if (parts.isEmpty()) throw new IOException("No editable slide text");
        return parts;
    }

    /**
     * Joins the text of every t element and ends each p with a newline. Local names make w:t and
     * a:t both match t.
     */
    private static String readXml(ZipFile zip, ZipEntry entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = zip.getInputStream(entry)) {
            copyBounded(input, bytes, PAGE_LIMIT);
        }
        XmlPullParser parser = Xml.newPullParser();
        // OOXML parts need no DTD processing.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(bytes.toByteArray()), null);
        StringBuilder slide = new StringBuilder();
        // nextText leaves the parser on the closing t tag, so the loop's next() carries on after
        // it.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "t".equals(parser.getName()))
                slide.append(parser.nextText());
            if (event == XmlPullParser.END_TAG && "p".equals(parser.getName())) slide.append('\n');
        }
        return slide.toString();
    }

    /**
     * Trims first, so input that is only whitespace counts as empty.
     */
    private static String checked(String value) throws IOException {
        String text = value.trim();
        if (text.isEmpty() || text.length() > TEXT_LIMIT) throw new IOException("Document has no supported text");
        return text;
    }

    /**
     * The byte count is checked before writing, so a chunk that crosses the limit is never
     * written. Reading exactly limit bytes passes; one byte more throws and leaves earlier chunks
     * in the output.
     */
    private static void copyBounded(InputStream input, OutputStream output, int limit) throws IOException {
        byte[] buf = new byte[16384];
        int total = 0;
        for (int read = input.read(buf); read != -1; read = input.read(buf)) {
            total += read;
            if (total > limit) throw new IOException("Source exceeds limit");
            output.write(buf, 0, read);
        }
    }

    /**
     * number is the slide or sheet number taken from the entry name, or 0 for a single body.
     */
    static final class Part {
        final int number;
        final String text;

        Part(int number, String text) {
            this.number = number;
            this.text = text;
        }
    }
}
