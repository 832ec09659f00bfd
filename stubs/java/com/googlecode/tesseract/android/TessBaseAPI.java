/*
 * Stand-in for Tesseract4Android's TessBaseAPI (the JNI wrapper around the native Tesseract
 * library), written from the calls in LocalOcr only. It hands the recognition to the tesseract
 * command of the host (Debian's tesseract-ocr package): setImage writes the bitmap to a temporary
 * PPM file, and getUTF8Text runs tesseract on it with the language data under
 * datapath/tessdata, the page segmentation mode and the LSTM engine, reading its TSV output for
 * both the text and the mean word confidence.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TessBaseAPI {
    public static final int OEM_LSTM_ONLY = 1;

    public static final class PageSegMode {
        public static final int PSM_AUTO = 3;
        public static final int PSM_SINGLE_BLOCK = 6;
        public static final int PSM_SPARSE_TEXT = 11;

        private PageSegMode() {
        }
    }

    private String tessdata;
    private String languages;
    private int engineMode = OEM_LSTM_ONLY;
    private int pageSegMode = PageSegMode.PSM_AUTO;
    private File image;
    private String text;
    private int confidence;

    public TessBaseAPI() {
    }

    /**
     * True when every language of the "+"-joined list has its traineddata file under
     * datapath/tessdata and the tesseract command runs.
     */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        File dir = new File(datapath, "tessdata");
        for (String lang : language.split("\\+")) {
            if (lang.isEmpty() || !new File(dir, lang + ".traineddata").isFile()) return false;
        }
        try {
            Process p = new ProcessBuilder("tesseract", "--version").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) return false;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        tessdata = dir.getAbsolutePath();
        languages = language;
        engineMode = ocrEngineMode;
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
        text = null;
    }

    public void setImage(Bitmap bitmap) {
        clear();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            image = File.createTempFile("tess", ".ppm");
            try (OutputStream out = new FileOutputStream(image)) {
                out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                byte[] row = new byte[w * 3];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = pixels[y * w + x];
                        // Transparent pixels are laid on white.
                        int a = c >>> 24;
                        row[x * 3] = (byte) blend(c >> 16 & 0xFF, a);
                        row[x * 3 + 1] = (byte) blend(c >> 8 & 0xFF, a);
                        row[x * 3 + 2] = (byte) blend(c & 0xFF, a);
                    }
                    out.write(row);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the OCR image", e);
        }
    }

    private static int blend(int v, int alpha) {
        return (v * alpha + 255 * (255 - alpha)) / 255;
    }

    public String getUTF8Text() {
        run();
        return text;
    }

    public int meanConfidence() {
        run();
        return confidence;
    }

    /** Runs tesseract once per image and mode; words are joined per line, lines per paragraph. */
    private void run() {
        if (text != null) return;
        if (image == null || tessdata == null) throw new IllegalStateException("No image or not initialised");
        List<String> command = new ArrayList<>();
        command.add("tesseract");
        command.add(image.getAbsolutePath());
        command.add("stdout");
        command.add("--tessdata-dir");
        command.add(tessdata);
        command.add("-l");
        command.add(languages);
        command.add("--oem");
        command.add(String.valueOf(engineMode));
        command.add("--psm");
        command.add(String.valueOf(pageSegMode));
        // The TSV renderer is switched on by a variable, so no config file is needed.
        command.add("-c");
        command.add("tessedit_create_tsv=1");
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        StringBuilder out = new StringBuilder();
        long sum = 0;
        int words = 0;
        try {
            Process p = builder.start();
            String lastLine = null;
            String lastPar = null;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] f = line.split("\t", -1);
                    // level page block par line word left top width height conf text
                    if (f.length < 12 || !"5".equals(f[0])) continue;
                    String word = f[11].trim();
                    double conf;
                    try {
                        conf = Double.parseDouble(f[10]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (word.isEmpty() || conf < 0) continue;
                    String par = f[2] + "." + f[3];
                    String lineKey = par + "." + f[4];
                    if (lastLine != null && !lineKey.equals(lastLine)) out.append(par.equals(lastPar) ? "\n" : "\n\n");
                    else if (lastLine != null) out.append(' ');
                    out.append(word);
                    lastLine = lineKey;
                    lastPar = par;
                    sum += Math.round(conf);
                    words++;
                }
            }
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IllegalStateException("tesseract timed out");
            }
        } catch (IOException e) {
            throw new IllegalStateException("tesseract could not run", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("tesseract interrupted", e);
        }
        text = out.toString();
        confidence = words == 0 ? 0 : (int) (sum / words);
    }

    public void clear() {
        if (image != null) image.delete();
        image = null;
        text = null;
        confidence = 0;
    }

    public void recycle() {
        clear();
        tessdata = null;
    }
}
