/*
 * Turns a picked PDF page or image into a stored lesson attachment, and later reads those
 * attachments back for labels, suggestions and HTML export. add renders the source to a bitmap
 * (page or image), fills extracted or recognized text, writes the bitmap as a JPEG into
 * LessonMedia's directory, and returns a JSON record naming that file. file, label and the
 * appendHtml helpers only consume such records, so they rely on the "file", "name", "page" and
 * "section" keys written by add. suggestSection, suggestAudioTime and parseAudioTime help place an
 * attachment within the lesson's sections and audio timeline.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LessonAttachment {
    /**
     * Longest edge, in pixels, that rendered pages are scaled to and that images are reduced
     * toward.
     */
    private static final int EDGE = 1600;
    private LessonAttachment() {}

    /**
     * Steps run in a fixed order: render, optional OCR, save the JPEG, then fingerprint both the
     * source and the saved file. Any failure after the file exists deletes it, so a thrown
     * exception never leaves an orphan preview. The requestedPage value is used only for PDFs;
     * images record page 0, which makes label show the name alone.
     */
    static JSONObject add(Context context, Uri source, String name,
                          boolean pdf, int requestedPage, int lessonPage, JSONObject lesson) throws Exception {
        int page = pdf ? requestedPage : 0;
        StringBuilder text = new StringBuilder();
        Bitmap bitmap = pdf
                ? page(context, source, page, text) : image(context, source);
        // OCR is only needed when the PDF page carries no extractable text
        boolean ocr = !pdf || text.toString().trim().isEmpty();
        LocalOcr.Result recognized = null;
        // OCR failures are swallowed, leaving recognized null, which later marks the record
        // "ocr-unavailable" instead of aborting the import.
        if (ocr) try {
            recognized = LocalOcr.recognize(context, bitmap);
            if (!recognized.text.isEmpty()) text.append(recognized.text);
        } catch (IOException | RuntimeException | LinkageError ignored) {}
        File output = new File(LessonMedia.directory(context),
                UUID.randomUUID() + ".jpg");
        boolean saved = false;
        try (FileOutputStream stream = new FileOutputStream(output)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 87, stream))
                throw new IOException("Preview encoding failed");
            saved = true;
        } finally {
            // The bitmap is recycled whether or not encoding worked, so it must not be used after
            // this block.
            bitmap.recycle();
            if (!saved) output.delete();
        }
        JSONObject attachment = new JSONObject()
                .put("file", output.getName()).put("name", name)
                .put("page", page).put("section", lessonPage)
                .put("text", text.toString())
                .put("source", pdf ? "pdf" : "image");
        // The preview fingerprint is read back from the written file, not from the bitmap, so it
        // describes the exact bytes stored.
        try {
            attachment.put("sourceFingerprint",
                    SourceFingerprint.read(context, source));
            try (InputStream preview = new FileInputStream(output)) {
                attachment.put("previewFingerprint",
                        SourceFingerprint.read(preview));
            }
        } catch (Exception e) {
            output.delete();
            throw e;
        }
        // Only OCR text gets a review flag and an audio-time suggestion; PDF text is taken as-is.
        // A suggestion is stored only when suggestAudioTime returns a valid time, and it is marked
        // unreviewed.
        if (ocr) {
            attachment.put("textSource", recognized == null ? "ocr-unavailable" : "ocr")
                    .put("ocrLanguage", "fas+eng").put("textReviewed", false);
            if (recognized != null) {
                attachment.put("ocrConfidence", recognized.confidence);
                double suggested = suggestAudioTime(lesson, recognized.text);
                if (LessonEvidence.validTime(suggested))
                    attachment.put("audioStart", suggested)
                            .put("audioTimeSource", "suggested")
                            .put("audioTimeReviewed", false);
            }
        } else attachment.put("textSource", "pdf");
        return attachment;
    }

    /**
     * Pages are 1-based here and converted to the renderer's 0-based index. Embedded text is
     * appended to textOut as a side effect, one trimmed run per line.
     */
    static Bitmap page(Context context, Uri source, int page,
                               StringBuilder textOut) throws IOException {
        try (ParcelFileDescriptor input =
                     context.getContentResolver().openFileDescriptor(source, "r")) {
            if (input == null) throw new IOException("PDF unavailable");
            // PdfRenderer closes the descriptor it is given, so it gets a duplicate while the
            // outer descriptor is closed by its own try block.
            try (ParcelFileDescriptor dup =
                         ParcelFileDescriptor.dup(input.getFileDescriptor());
                 PdfRenderer renderer = new PdfRenderer(dup)) {
                if (page < 1 || page > renderer.getPageCount())
                    throw new IOException("این صفحه در PDF وجود ندارد.");
                try (PdfRenderer.Page item = renderer.openPage(page - 1)) {
                    // Pages are scaled up or down so the longer edge is exactly EDGE: an 800×1200
                    // page gives scale 1600/1200 ≈ 1.333 and a 1066×1600 bitmap.
                    double scale = EDGE / (double) Math.max(item.getWidth(), item.getHeight());
                    Bitmap bitmap = Bitmap.createBitmap(
                            Math.max(1, (int) (item.getWidth() * scale)),
                            Math.max(1, (int) (item.getHeight() * scale)),
                            Bitmap.Config.ARGB_8888);
                    // Unpainted areas would otherwise stay transparent, which the later JPEG
                    // encoding cannot keep.
                    bitmap.eraseColor(android.graphics.Color.WHITE);
                    item.render(bitmap, null, null,
                            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // Text extraction exists only on API 35 and later; on older devices, or if it
                    // throws, textOut stays empty and add falls back to OCR.
                    if (android.os.Build.VERSION.SDK_INT >= 35) try {
                        // Embedded page text, capped at 4800 characters
                        for (PdfPageTextContent content : item.getTextContents()) {
                            String value = content.getText().trim();
                            if (!value.isEmpty())
                                textOut.append(value).append('\n');
                            // The cap is checked after each append, so the kept text may end
                            // mid-run.
                            if (textOut.length() > 4800) {
                                textOut.setLength(4800);
                                break;
                            }
                        }
                    } catch (RuntimeException | LinkageError ignored) {}
                    return bitmap;
                }
            }
        }
    }

    private static Bitmap image(Context context, Uri source) throws IOException {
        // ImageDecoder applies EXIF orientation itself, so manual rotation is needed only on the
        // older path below. Here scale is capped at 1, so images are only ever shrunk.
        if (Build.VERSION.SDK_INT >= 28) return ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(context.getContentResolver(), source),
                (decoder, info, src) -> {
                    Size size = info.getSize();
                    double scale = Math.min(1d, EDGE / (double) Math.max(size.getWidth(), size.getHeight()));
                    decoder.setTargetSize(Math.max(1, (int) (size.getWidth() * scale)),
                            Math.max(1, (int) (size.getHeight() * scale)));
                    // Software allocation keeps pixels readable by the CPU, which hardware bitmaps
                    // do not allow.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The source is opened three times (bounds, EXIF, pixels) because each read consumes its
        // stream.
        try (InputStream stream = context.getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the longer edge is at most 2400: a 6000×4000 image tries
        // 6000, then 3000, then 1500, giving inSampleSize 4 and about 1500×1000.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > EDGE * 1.5)
            options.inSampleSize *= 2;
        int rotation = 0;
        try (InputStream rotationInput = context.getContentResolver().openInputStream(source)) {
            if (rotationInput != null) {
                ExifInterface metadata = new ExifInterface(rotationInput);
                int orientation = metadata.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            }
        } catch (Throwable ignored) {}
        try (InputStream stream = context.getContentResolver().openInputStream(source)) {
            Bitmap decoded = BitmapFactory.decodeStream(stream, null, options);
            if (decoded == null) throw new IOException("Image unavailable");
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                        decoded.getHeight(), matrix, true);
                // createBitmap may return the same instance, so the source is recycled only when a
                // new bitmap was made.
                if (oriented != decoded) decoded.recycle();
                decoded = oriented;
            }
            return decoded;
        }
    }

    /**
     * Only names of 36 hex digits or hyphens plus ".jpg" are accepted, which matches the UUID
     * names add creates; anything else, including names with path separators, throws.
     */
    static File file(Context context, JSONObject attachment) throws IOException {
        String name = attachment.optString("file");
        if (!name.matches("[0-9a-f-]{36}\\.jpg"))
            throw new IOException("Unknown attachment");
        return new File(LessonMedia.directory(context), name);
    }

    /**
     * Notebook-text records are labeled by slide, all others by page; a zero or missing number
     * leaves just the name.
     */
    static String label(JSONObject value, boolean english) {
        if ("notebookText".equals(value.optString("source"))) {
            int slide = value.optInt("slide");
            String name = value.optString("name");
            return slide > 0 ? name + (english ? " · Slide " : " · اسلاید ") + slide : name;
        }
        int attachedPage = value.optInt("page");
        String name = value.optString("name");
        return attachedPage > 0
                ? name + (english ? " · page " : " · صفحهٔ ") + attachedPage : name;
    }

    /**
     * Picks the section whose title shares the most terms with the attachment text, or -1. Title
     * terms shorter than four characters are dropped, and a section qualifies only if it shares at
     * least half its remaining terms, and never fewer than two. For example, a title with five
     * long terms needs (5+1)/2 = 3 shared terms.
     */
    static int suggestSection(JSONObject lesson, JSONObject attachment) {
        String text = attachment.optString("text");
        if (text.isEmpty()) return -1;
        Set<String> attachmentTerms = new HashSet<>(Arrays.asList(
                LessonArchive.fold(text).split(" ")));
        org.json.JSONObject notes = lesson.optJSONObject("notes");
        org.json.JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        if (sections == null || sections.length() == 0) return -1;
        int best = -1;
        // Starting at 1 means a winner must share at least two terms, matching the minimum in
        // required.
        int bestScore = 1;
        for (int index = 0; index < sections.length(); index++) {
            Set<String> heading = new HashSet<>(Arrays.asList(
                    LessonArchive.fold(sections.optJSONObject(index)
                            .optString("title")).split(" ")));
            heading.removeIf(term -> term.length() < 4);
            int required = Math.max(2, (heading.size() + 1) / 2);
            heading.retainAll(attachmentTerms);
            if (heading.size() >= required && heading.size() > bestScore) {
                bestScore = heading.size();
                best = index;
            } else if (heading.size() >= required && heading.size() == bestScore)
                best = -1; // ties give no suggestion
        }
        return best;
    }

    /**
     * Text with fewer than three folded words gives no suggestion. The text is used as a query
     * over the lesson, and the first result that is not itself an attachment, has a valid start
     * time and scores at least 0.65 is returned; otherwise -1.
     */
    static double suggestAudioTime(JSONObject lesson, String text) {
        if (text == null || LessonArchive.fold(text).split(" ").length < 3) return -1;
        LessonAnswers index = new LessonAnswers(text);
        index.add(lesson);
        for (LessonAnswers.Hit hit : index.results()) {
            if (hit.attachment == null && LessonEvidence.validTime(hit.start)
                    && hit.score >= .65) return hit.start;
        }
        return -1;
    }

    /**
     * Accepts plain seconds with a dot or comma decimal ("90,5" gives 90.5), or m:ss or h:mm:ss in
     * whole units ("1:05:30" gives 3930). Only the first colon part may be 60 or more; "1:75" and
     * a decimal after a colon both return -1.
     */
    static double parseAudioTime(String value) {
        if (value == null) return -1;
        StringBuilder sanitized = new StringBuilder(value.length());
        // Digits of any script are normalized; other non-space characters mark the input invalid
        value.codePoints().forEach(point -> {
            if (Character.isDigit(point)) sanitized.append(Character.digit(point, 10));
            else if (point == ':' || point == '.' || point == ',') sanitized.append((char) point);
            else if (!Character.isWhitespace(point)) sanitized.append('\0');
        });
        String accepted = sanitized.toString().trim();
        // A NUL marks a rejected character, so any letter or other symbol makes the whole input
        // invalid.
        if (accepted.isEmpty() || accepted.indexOf('\0') >= 0) return -1;
        try {
            // The -1 limit keeps empty trailing parts, so "1:" is rejected by the empty-part
            // check.
            String[] parts = accepted.split(":", -1);
            if (parts.length == 1) {
                double seconds = Double.parseDouble(parts[0].replace(',', '.'));
                return seconds >= 0 && Double.isFinite(seconds) ? seconds : -1;
            }
            if (parts.length > 3) return -1;
            long seconds = 0;
            for (int index = 0; index < parts.length; index++) {
                if (parts[index].isEmpty()) return -1;
                int unit = Integer.parseInt(parts[index]);
                if (index > 0 && unit >= 60) return -1;
                seconds = seconds * 60L + unit;
            }
            return seconds;
        } catch (NumberFormatException ignored) { return -1; }
    }

    /**
     * Only attachments whose "section" equals lessonSection are written; records without one
     * default to -1 and match only that value. An unreadable image still leaves a text line so the
     * attachment is not silently dropped.
     */
    static void appendHtml(Context context, JSONObject detail, int lessonSection,
                           boolean english, StringBuilder output) {
        JSONArray rawAttachments = detail.optJSONArray("attachments");
        if (context == null || rawAttachments == null) return;
        for (int index = 0; index < rawAttachments.length(); index++) {
            JSONObject attachment = rawAttachments.optJSONObject(index);
            if (attachment == null || attachment.optInt("section", -1) != lessonSection) continue;
            String label = label(attachment, english);
            if (!appendPhotoHtml(context, attachment, label, null, output)) {
                output.append("<p class='coverage'>").append(CornellDocument.escape(label))
                        .append(english ? " · Attachment unavailable"
                                : " · پیوست در دسترس نیست").append("</p>");
            }
        }
    }

    /**
     * The whole JPEG is read into memory and embedded as a base64 data URI. Returns false for an
     * empty file or any IOException, including a rejected name from file. The label is escaped
     * once and reused for both caption and alt text.
     */
    static boolean appendPhotoHtml(Context context, JSONObject attachment, String label,
                                   String id, StringBuilder output) {
        if (context == null || attachment == null) return false;
        try (InputStream raw = new FileInputStream(file(context, attachment));
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int read; (read = raw.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            if (bytes.size() == 0) return false;
            String safeLabel = CornellDocument.escape(label);
            String encoded = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            output.append("<figure class='lesson-visual lesson-attachment'");
            if (id != null) output.append(" id='").append(CornellDocument.escape(id)).append("'");
            output.append("><figcaption dir='auto'>").append(safeLabel).append("</figcaption>")
                    .append("<img alt='").append(safeLabel)
                    .append("' src='data:image/jpeg;base64,").append(encoded)
                    .append("'></figure>");
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
