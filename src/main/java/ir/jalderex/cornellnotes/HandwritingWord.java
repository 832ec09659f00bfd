/*
 * Adapts WordprocessingML for a handwriting font and writes that font into a .docx zip. format
 * changes the font attributes of each run and forces one text color. contentTypes and relation
 * return the package fragments that declare the .odttf extension and the fontTable.xml part. embed
 * writes that font table, its relationships and the scrambled font, all tied together by one GUID.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class HandwritingWord {
    private static final Pattern FONTS = Pattern.compile("<w:rFonts\\b[^>]*>");
    private static final Pattern COLORS = Pattern.compile("<w:color\\b[^>]*>");

    static String format(String document, String asciiFamily) {
        // Only the w:cs='Vazirmatn' attribute inside each rFonts tag is changed. quoteReplacement
        // stops a family name containing $ or \ from being read as a group reference.
        Matcher fonts = FONTS.matcher(document); StringBuffer out = new StringBuffer();
        while (fonts.find()) fonts.appendReplacement(out, Matcher.quoteReplacement(fonts.group().replace("w:cs='Vazirmatn'", "w:cs='" + asciiFamily + "'")));
        fonts.appendTail(out);
        // Each w:color tag is replaced whole by the same fixed value, so any earlier per-run
        // colors are lost.
        return COLORS.matcher(out.toString()).replaceAll("<w:color w:val='192B88'/>");
    }

    static String contentTypes() { return "<Default Extension='odttf' ContentType='application/vnd.openxmlformats-officedocument.obfuscatedFont'/><Override PartName='/word/fontTable.xml' ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml'/>"; }
    static String relation() { return "<Relationship Id='rHandwritingTable' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/fontTable' Target='fontTable.xml'/>"; }

    static void embed(Context context, HandwritingFont.Face face, ZipOutputStream zip) throws IOException {
        // A new GUID is made for each export. It is both the fontKey in fontTable.xml and the XOR
        // key, so both must come from this one value.
        String guid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        put(zip, "word/fonts/Handwriting.odttf", obfuscate(HandwritingFont.bytes(context, face, ".ttf"), guid));
        put(zip, "word/fontTable.xml", ("<?xml version='1.0' encoding='UTF-8'?><w:fonts xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main' xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'><w:font w:name='" + face.family + "'><w:family w:val='auto'/><w:embedRegular r:id='rHandwritingFont' w:fontKey='{" + guid + "}' w:subsetted='0'/></w:font></w:fonts>").getBytes(StandardCharsets.UTF_8));
        put(zip, "word/_rels/fontTable.xml.rels", "<?xml version='1.0' encoding='UTF-8'?><Relationships xmlns='http://schemas.openxmlformats.org/package/2006/relationships'><Relationship Id='rHandwritingFont' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/font' Target='fonts/Handwriting.odttf'/></Relationships>".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The 32 hex digits of the GUID become 16 key bytes in the order they are written. Each of the
     * first 32 bytes is XORed with key[15 - i%16], so the key is applied in reverse: out[0] and
     * out[16] use the last GUID byte. Input under 32 bytes is rejected, and the original array is
     * left unchanged.
     */
    static byte[] obfuscate(byte[] data, String guid) throws IOException {
        if (data.length < 32) throw new IOException("Invalid embedded font");
        String hex = guid.replace("-", ""); byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) Integer.parseInt(hex.substring(i*2, i*2+2), 16);
        byte[] out = data.clone();
        for (int i = 0; i < 32; i++) out[i] ^= key[15-(i%16)];
        return out;
    }

    /**
     * Each entry is opened, written and closed in turn. The zip stream stays open for later
     * entries.
     */
    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException { zip.putNextEntry(new ZipEntry(name)); zip.write(bytes); zip.closeEntry(); }
}
