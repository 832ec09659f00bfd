/*
 * Runs on-device text recognition on a bitmap with Tesseract, using bundled Persian and English
 * models. The models are copied from app assets into private storage and checked by byte length
 * and SHA-256 before use. recognize is the entry point: it installs the models once per storage
 * root and classifies the image as dark or mostly very bright. It then runs a first pass, and when
 * that pass is dark-skipped or weak it runs extra passes on a prepared copy with other
 * segmentation modes, keeping whatever isBetterOcr prefers. One shared engine serves every pass
 * under the class lock taken by recognize.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class LocalOcr {
    /**
     * Tesseract joins language codes with '+', so one engine loads both models; each code must
     * match an installed file name.
     */
    static final String LANGUAGES = "fas+eng";
    /**
     * clean stops copying once the output reaches this many characters.
     */
    private static final int MAX_CHARS = 16_000;
    /**
     * Each entry holds the asset file name, its expected byte length and a lowercase hex SHA-256;
     * a file failing either check is copied again from assets.
     */
    private static final Model[] MODELS = {
            new Model("fas.traineddata", 3_325_955L, "99e420969b5ddd2cb135b416316a7ed417c59c4faf9e0d28941348f6448114df"),
            new Model("eng.traineddata", 4_113_088L, "7d4322bd2a7749724879683fc3912cb542f19906c83bcc1a52132556427170b2")
    };
    /**
     * Reused across passes and calls; recognizePass rebuilds it only when the root or language set
     * changes.
     */
    private static TessBaseAPI engine;
    /**
     * Set only after every model has been installed and verified, so a failed install is retried
     * on the next call.
     */
    private static String installedRoot;
    /**
     * Cleared before each rebuild so a failed init forces another rebuild next time.
     */
    private static String initializedRoot;
    private static String initializedLanguages;
    private LocalOcr() {}
    static synchronized Result recognize(Context context, Bitmap image) throws IOException {
        if (image == null || image.isRecycled()) throw new IOException("OCR image unavailable");
        File base = new File(context.getFilesDir(), "tesseract");
        File data = new File(base, "tessdata");
        // mkdirs is attempted only when the directory is missing; a false result there means
        // storage cannot be used.
        if (!data.isDirectory() && !data.mkdirs()) throw new IOException("OCR storage unavailable");
        String root = base.getAbsolutePath();
        // Verification hashes every model file, so it runs once per root per process rather than
        // on every call.
        if (!root.equals(installedRoot)) {
            for (Model model : MODELS) installAsset(context, data, model);
            installedRoot = root;
        }
        // InterruptedIOException is an IOException, so cancellation reaches callers through the
        // declared throws clause.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("OCR interrupted");
        boolean dark = false;
        boolean light = false;
        // Any failure while sampling pixels is swallowed, which leaves both flags false so OCR
        // still runs on the original image.
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            // The size bounds keep the int[] copy bounded: 4000x4000 is exactly 16,000,000 pixels
            // and is analysed, while 4001x4000 is skipped.
            if (width >= 16 && height >= 16 && (long) width * height <= 16_000_000L) {
                int[] sample = new int[width * height];
                image.getPixels(sample, 0, width, 0, 0, width, height);
                dark = ImageNotePipeline.isDarkModeFrame(sample, width, height);
                if (!dark) {
                    int light_threshold = 245;
                    int very_bright = 0;
                    // This samples about 4096 pixels; for a 1000x1000 image the step is 244, which
                    // gives 4099 samples.
                    int step = Math.max(1, sample.length / 4096);
                    int total = 0;
                    for (int i = 0; i < sample.length; i += step) {
                        int pixel = sample[i];
                        // The weights 77, 150 and 29 sum to 256, so the shift yields a 0–255 gray
                        // value; pure white gives 255*256>>8 = 255.
                        int gray = ((pixel >> 16 & 0xff) * 77 + (pixel >> 8 & 0xff) * 150
                                + (pixel & 0xff) * 29) >> 8;
                        if (gray >= light_threshold) very_bright++;
                        total++;
                    }
                    // Integer division rounds down, so 2785 bright pixels out of 4096 (67.99%)
                    // count as 67 and do not mark the image as light.
                    light = total > 0 && very_bright * 100 / total >= 68;
                }
            }
        } catch (Throwable ignored) {}
        // Dark frames skip the direct pass; the empty zero-confidence placeholder forces the
        // fallback branch, and any candidate of six or more characters beats it.
        Result result = dark ? new Result("", 0) : recognizePass(root, image, LANGUAGES, TessBaseAPI.PageSegMode.PSM_AUTO);
        if (dark || result.confidence < 75 || result.text.trim().isEmpty()) {
            Bitmap inverted = null;
            try {
                // Mostly bright images get a 24-pixel white border; all others go through
                // enhanceBoardImage.
                inverted = light
                        ? ImageNotePipeline.padBitmapBorder(image, 24, android.graphics.Color.WHITE)
                        : ImageNotePipeline.enhanceBoardImage(image);
                if (inverted != null) {
                    Result contrast = recognizePass(root, inverted, LANGUAGES, TessBaseAPI.PageSegMode.PSM_AUTO);
                    if (isBetterOcr(contrast, result)) result = contrast;
                    Result block = recognizePass(root, inverted, LANGUAGES, TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
                    if (isBetterOcr(block, result)) result = block;
                    // The sparse-text pass runs only if the best confidence so far is still below
                    // 68.
                    if (result.confidence < 68) {
                        Result aggressive = recognizePass(root, inverted, LANGUAGES, TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT);
                        if (isBetterOcr(aggressive, result)) result = aggressive;
                    }
                    // This English-only pass always runs on the prepared image, but its lines are
                    // merged only at confidence 80 or higher. The merged confidence is the larger
                    // of the current score and the average; for example, 60 and 90 give 75.
                    // Switching languages makes recognizePass reload the engine.
                    Result latin = recognizePass(root, inverted, "eng", TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT);
                    String merged = latin.confidence >= 80 ? mergeMissingEnglishTerms(result.text, latin.text) : result.text;
                    if (!merged.equals(result.text)) result = new Result(merged, Math.max(result.confidence, (result.confidence + latin.confidence) / 2));
                }
            } catch (RuntimeException ignored) {
                // The prepared-image passes are best effort; keep the best result found so far.
            } finally {
                // Only a distinct prepared bitmap is recycled; the caller's image is never
                // recycled here.
                if (inverted != null && inverted != image && !inverted.isRecycled()) inverted.recycle();
            }
        }
        long latin = result.text.codePoints().filter(c -> Character.isLetter(c)
                && Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN).count();
        long arabicScript = result.text.codePoints().filter(c -> Character.isLetter(c)
                && Character.UnicodeScript.of(c) == Character.UnicodeScript.ARABIC).count();
        // Text with at least four Latin letters and no Arabic-script letters is re-read with the
        // English model alone on the original image. That result wins when it is non-empty and at
        // least as confident.
        if (!dark && latin >= 4 && arabicScript == 0) {
            Result english = recognizePass(root, image, "eng", TessBaseAPI.PageSegMode.PSM_AUTO);
            if (!english.text.isEmpty() && english.confidence >= result.confidence) {
                return new Result(ImageNotePipeline.repairHandwrittenMixedOcr(english.text),
                        english.confidence);
            }
        }
        return new Result(ImageNotePipeline.repairHandwrittenMixedOcr(result.text),
                result.confidence);
    }
    /**
     * Candidates are compared after repair. A candidate under 6 characters never wins, and one
     * against a current result under 6 always wins. A candidate more than 5 points below the
     * current confidence is refused. Otherwise length times confidence (floored at 25) decides:
     * 120 chars at 70 gives 8400, which beats 100 chars at 74 (7400).
     */
    private static boolean isBetterOcr(Result candidate, Result current) {
        String a = ImageNotePipeline.repairHandwrittenMixedOcr(candidate.text);
        String b = ImageNotePipeline.repairHandwrittenMixedOcr(current.text);
        if (a.length() < 6) return false;
        if (b.length() < 6) return true;
        int minConfidence = current.confidence - 5;
        if (candidate.confidence < minConfidence) return false;
        long aScore = (long) a.length() * Math.max(25, candidate.confidence);
        long bScore = (long) b.length() * Math.max(25, current.confidence);
        return aScore > bScore;
    }
    /**
     * Appends lines from the English pass that do not already appear in the chosen text, ignoring
     * case.
     */
    private static String mergeMissingEnglishTerms(String chosen, String latin) {
        if (latin == null || latin.trim().isEmpty()) return chosen;
        String lower = chosen.toLowerCase(Locale.ROOT);
        StringBuilder extra = new StringBuilder();
        for (String raw : latin.split("\n+")) {
            String line = raw.trim();
            if (line.length() < 4 || line.length() > 60) continue;
            // A line qualifies if it has '=' or '→' or a run of four ASCII letters.
            boolean chemistry = line.contains("=") || line.contains("→")
                    || line.matches(".*[A-Za-z]{4,}.*");
            if (!chemistry) continue;
            int letters = 0;
            for (int i = 0; i < line.length(); i++) {
                if (Character.isLetterOrDigit(line.charAt(i))) letters++;
            }
            // Letters and digits must make up at least two thirds of the non-space characters:
            // "H2O = x" has 4 of 5, and 12 is not below 10, so it is kept.
            if (letters * 3 < line.replace(" ", "").length() * 2) continue;
            if (lower.contains(line.toLowerCase(Locale.ROOT))) continue;
            if (extra.length() > 0) extra.append('\n');
            extra.append(line);
            // The line that pushes the total past 240 characters is still kept; collection stops
            // after it.
            if (extra.length() > 240) break;
        }
        if (extra.length() == 0) return chosen;
        return chosen.isEmpty()
                ? extra.toString()
                : chosen + "\n" + extra;
    }

    private static Result recognizePass(String root,
                                        Bitmap image,
                                        String languages,
                                        int pageSegMode) throws IOException {
        // Alternating between "fas+eng" and "eng" within one recognize call reloads the models at
        // every switch.
        if (engine == null || !root.equals(initializedRoot)
                || !languages.equals(initializedLanguages)) {
            if (engine != null) engine.recycle();
            engine = null;
            initializedRoot = null;
            boolean ready = false;
            try {
                engine = new TessBaseAPI();
                // ready is false when the language data cannot be loaded from root, and that case
                // is handled below.
                ready = engine.init(root, languages, TessBaseAPI.OEM_LSTM_ONLY);
            } catch (RuntimeException | LinkageError failure) {
                if (engine != null) engine.recycle();
                engine = null;
                throw new IOException("Persian and English OCR models could not be loaded", failure);
            }
            if (!ready) {
                engine.recycle();
                engine = null;
                throw new IOException("Persian and English OCR models could not be loaded");
            }
            initializedRoot = root;
            initializedLanguages = languages;
        }
        try {
            engine.setPageSegMode(pageSegMode);
            engine.setImage(image);
            String text = clean(engine.getUTF8Text());
            // This is checked after the native call, which runs to completion; the
            // InterruptedIOException is not a RuntimeException, so it passes the catch below
            // unchanged.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("OCR interrupted");
            // meanConfidence is clamped to 0–100 so the scoring in isBetterOcr stays in range.
            return new Result(text, Math.max(0, Math.min(100, engine.meanConfidence())));
        } catch (RuntimeException | LinkageError failure) {
            throw new IOException("On-device OCR failed", failure);
        } finally {
            try {
                // Clearing frees the image and results so the same engine can take the next pass;
                // a failure here is ignored so it cannot mask the result or the original
                // exception.
                engine.clear();
            } catch (RuntimeException ignored) {
            }
        }
    }
    /**
     * Drops carriage returns and control characters other than newline and tab, and collapses runs
     * of newlines. "a\r\n\r\nb" becomes "a\nb", but "a\n \nb" keeps both newlines because the
     * space resets lastNewline.
     */
    static String clean(String value) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder cleaned = new StringBuilder(Math.min(value.length(), MAX_CHARS));
        boolean lastNewline = false;
        for (int i = 0; i < value.length() && cleaned.length() < MAX_CHARS; i++) {
            char character = value.charAt(i);
            if (character == '\r' || character == 0) continue;
            if (Character.isISOControl(character) && character != '\n' && character != '\t') continue;
            if (character == '\n') {
                if (!lastNewline) cleaned.append(character);
                lastNewline = true;
            } else {
                cleaned.append(character);
                lastNewline = false;
            }
        }
        return cleaned.toString().trim();
    }
    /**
     * Copies into a .tmp file, syncs and verifies it, then renames it, so the target name only
     * ever holds a verified file.
     */
    private static void installAsset(Context context, File data, Model model) throws IOException {
        File target = new File(data, model.file);
        if (verified(target, model)) return;
        if (target.exists() && !target.delete()) throw new IOException("Cannot replace an invalid OCR model");
        File temporary = new File(data, model.file + ".tmp");
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("Cannot clear an old OCR model copy");
        }
        try (InputStream input = context.getAssets().open("tessdata/" + model.file);
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[32_768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("OCR model copy interrupted");
                }
                output.write(buffer, 0, read);
            }
            // The data is forced to disk before verification and rename, so a crash cannot leave a
            // renamed but partly written model.
            output.getFD().sync();
        } catch (IOException failure) {
            temporary.delete();
            throw failure;
        }
        if (!verified(temporary, model)) {
            temporary.delete();
            throw new IOException("OCR model checksum mismatch: " + model.file);
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Cannot install OCR model: " + model.file);
        }
    }
    /**
     * Checking the length first avoids hashing a missing or wrong-size file; read errors propagate
     * as IOException.
     */
    private static boolean verified(File file, Model model) throws IOException {
        if (!file.isFile() || file.length() != model.bytes) return false;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failure) {
            // Every Java platform must provide SHA-256, so this branch marks a state that cannot
            // occur.
            throw new AssertionError(failure);
        }
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Character.forDigit yields lowercase hex, two digits per byte, so expected digests
            // must be lowercase.
            actual.append(Character.forDigit((value & 0xff) >>> 4, 16));
            actual.append(Character.forDigit(value & 0x0f, 16));
        }
        return model.sha256.contentEquals(actual);
    }
    /**
     * Recognized text paired with a confidence in the range 0–100.
     */
    static final class Result {
        final String text;
        final int confidence;
        Result(String text, int confidence) {
            this.text = text;
            this.confidence = confidence;
        }
    }
    private static final class Model {
        final String file;
        final long bytes;
        final String sha256;
        Model(String file, long bytes, String sha256) {
            this.file = file;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }
}
