/*
 * Cleans up photos of a whiteboard or screen for OCR and turns the recognized text into transcript
 * segments and vocabulary entries. enhanceBoardImage drives the pixel path: it calls
 * isDarkModeFrame to decide on inversion, then applySauvolaBinarization on a cropped region,
 * estimateSkewAngleDeg for rotation, and padBitmapBorder last. On the text side,
 * extractBoardSegments runs repairHandwrittenMixedOcr before splitting lines into JSON segments.
 * mergeBoardTextIntoTranscript and extractBoardVocabulary both filter board entries through
 * isBoardTextUsable, so the confidence threshold applies to both.
 */
package ir.jalderex.cornellnotes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * پردازش پیکسل و متن برای عکس‌های تخته.
 */
final class ImageNotePipeline {

    /**
     * Board entries that carry an ocrConfidence below this value are dropped by isBoardTextUsable
     * unless they are marked as reviewed.
     */
    static final int MIN_BOARD_OCR_CONFIDENCE = 55;

    /**
     * Captures one Latin word of 3 to 29 characters, optionally followed by whitespace and a
     * second word of 3 to 21 characters, so two-word terms come out as one match.
     */
    private static final Pattern BOARD_TERM = Pattern.compile(
        "\\b([A-Za-z][A-Za-z0-9\\-]{2,28}(?:\\s+[A-Za-z][A-Za-z0-9\\-]{2,20})?)\\b");

    private ImageNotePipeline() {}

    /**
     * Takes packed ARGB pixels and tests for a dark frame: the median luma of the top and bottom
     * bands must be below 115, and somewhere in the image a much brighter pixel must exist (light
     * text on a dark background). Frames smaller than 8x8 or with too short an array count as not
     * dark.
     */
    static boolean isDarkModeFrame(int[] px, int w, int h) {
        if (px == null || w < 8 || h < 8 || px.length < w * h) return false;
        // Up to 4 rows from each edge; the lumas array is sized for both bands, so n ends at
        // w*bw*2.
        int bw = Math.min(4, h / 2);
        int[] lumas = new int[w * bw * 2];
        int n = 0;
        for (int row = 0; row < bw; row++) {
            int base = row * w;
            for (int col = 0; col < w; col++) {
                int p = px[base + col];
                // The weights 77+150+29 add up to 256, so the shift by 8 keeps luma within 0..255.
                lumas[n++] = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
            }
        }
        for (int row = h - bw; row < h; row++) {
            int base = row * w;
            for (int col = 0; col < w; col++) {
                int p = px[base + col];
                lumas[n++] = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
            }
        }
        Arrays.sort(lumas, 0, n);
        int median = lumas[n / 2];
        if (median >= 115) return false;
        int maxLum = 0;
        // Samples about 4096 pixels; for example, 1024x768 gives a step of 192.
        int step = Math.max(1, (w * h) / 4096);
        for (int i = 0; i < w * h; i += step) {
            int p = px[i];
            int lum = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
            if (lum > maxLum) maxLum = lum;
        }
        // Example: a band median of 30 with a brightest sample of 200 gives a gap of 170, which is
        // above 40, so the frame is treated as dark mode.
        return (maxLum - median) > 40;
    }

    /**
     * Returns src itself when there is nothing to pad, so callers must compare identity before
     * recycling. Example: an 800x600 bitmap with pad 24 becomes 848x648, with the source drawn at
     * (24,24).
     */
    static Bitmap padBitmapBorder(Bitmap src, int pad, int color) {
        if (src == null || src.isRecycled() || pad <= 0) return src;
        Bitmap out = Bitmap.createBitmap(src.getWidth() + pad * 2, src.getHeight() + pad * 2,
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(color);
        canvas.drawBitmap(src, pad, pad, null);
        return out;
    }

    /**
     * برآورد زاویهٔ کجی (درجه) با بیشینه‌کردن واریانس پروفایل افقی؛ زاویه‌های زیر ۲ درجه صفر برگردانده می‌شوند.
     */
    static float estimateSkewAngleDeg(int[] px, int w, int h) {
        // Expects one gray value from 0 to 255 per pixel, not packed ARGB; enhanceBoardImage
        // passes its gray array.
        if (px == null || w < 64 || h < 64 || px.length < w * h) return 0f;
        // Downsamples to about 160 samples on the long side; for example, 1600x1200 gives step 10
        // and a 160x120 grid.
        int step = Math.max(1, Math.max(w, h) / 160);
        int outW = w / step;
        int outH = h / step;
        if (outW < 24 || outH < 24) return 0f;
        int midX = outW / 2;
        int midY = outH / 2;
        double[] bins = new double[outH];
        float bestAngle = 0f;
        double bestVariance = -1d;
        // Tries whole degrees from -8 to 8. For each angle it projects ink onto rotated rows;
        // aligned text lines concentrate ink in a few rows, which raises the variance of the row
        // sums.
        for (int deg = -8; deg <= 8; deg++) {
            double rad = Math.toRadians(deg);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            Arrays.fill(bins, 0d);
            for (int y = 0; y < outH; y++) {
                int sy = y * step;
                int dy = y - midY;
                int rowBase = sy * w;
                for (int x = 0; x < outW; x++) {
                    int sx = x * step;
                    int ink = 255 - px[rowBase + sx];
                    // Pixels lighter than 220 (ink below 35) are background and are not counted.
                    if (ink < 35) continue;
                    int dx = x - midX;
                    // Rotates the sample's offset from the grid centre and keeps only its new row
                    // coordinate.
                    int rotY = (int) Math.round(midY + dx * sin + dy * cos);
                    if (rotY < 0 || rotY >= outH) continue;
                    bins[rotY] += ink;
                }
            }
            double mean = 0d;
            for (double b : bins) mean += b;
            mean /= outH;
            // The sum is not divided by outH; this is the same scale for every angle, so the
            // comparison is unaffected.
            double varSum = 0d;
            for (double b : bins) {
                double d = b - mean;
                varSum += d * d;
            }
            // The strict comparison keeps the first, most negative angle on ties.
            if (varSum > bestVariance) {
                bestVariance = varSum;
                bestAngle = deg;
            }
        }
        if (Math.abs(bestAngle) < 2f) return 0f;
        return bestAngle;
    }

    /**
     * آستانهٔ محلی Sauvola روی انتگرال تصویر سیاه‌وسفید.
     * خروجی: grayscale با پس‌زمینهٔ سفید و متن تیره.
     */
    static int[] applySauvolaBinarization(int[] gray, int w, int x0, int y0, int rw, int rh) {
        // Works only on the rw x rh window at (x0,y0) inside a gray image of row width w. The
        // output has one packed opaque gray pixel per window pixel.
        int area = rw * rh;
        // The summed-area tables have an extra zero row and column, so the four-corner box sums
        // below need no edge checks.
        long[] integral = new long[(rw + 1) * (rh + 1)];
        long[] integral2 = new long[(rw + 1) * (rh + 1)];
        for (int ry = 0; ry < rh; ry++) {
            int py = (y0 + ry) * w + x0;
            int iRow = (ry + 1) * (rw + 1);
            int iPrev = ry * (rw + 1);
            long rowSum = 0L;
            long rowSum2 = 0L;
            for (int rx = 0; rx < rw; rx++) {
                int v = gray[py + rx];
                rowSum += v;
                rowSum2 += (long) v * v;
                integral[iRow + rx + 1] = integral[iPrev + rx + 1] + rowSum;
                integral2[iRow + rx + 1] = integral2[iPrev + rx + 1] + rowSum2;
            }
        }
        // Half-window size: min(rw,rh)/22 clamped to 12..34. For example, a 660-pixel short side
        // gives 30, which is a 61x61 window that is clipped at the borders.
        int wnd = Math.max(12, Math.min(34, Math.min(rw, rh) / 22));
        double k = 0.22d;
        double r = 128d;
        int[] out = new int[area];
        for (int ry = 0; ry < rh; ry++) {
            int y1 = Math.max(0, ry - wnd);
            int y2 = Math.min(rh - 1, ry + wnd);
            int py = (y0 + ry) * w + x0;
            int orow = ry * rw;
            for (int rx = 0; rx < rw; rx++) {
                int x1 = Math.max(0, rx - wnd);
                int x2 = Math.min(rw - 1, rx + wnd);
                int wArea = (x2 - x1 + 1) * (y2 - y1 + 1);
                long sum = integral[(y2 + 1) * (rw + 1) + (x2 + 1)]
                    - integral[y1 * (rw + 1) + (x2 + 1)]
                    - integral[(y2 + 1) * (rw + 1) + x1]
                    + integral[y1 * (rw + 1) + x1];
                long sum2 = integral2[(y2 + 1) * (rw + 1) + (x2 + 1)]
                    - integral2[y1 * (rw + 1) + (x2 + 1)]
                    - integral2[(y2 + 1) * (rw + 1) + x1]
                    + integral2[y1 * (rw + 1) + x1];
                double mean = (double) sum / Math.max(1, wArea);
                double var = Math.max(0d, (double) sum2 / Math.max(1, wArea) - mean * mean);
                double sd = Math.sqrt(var);
                // Sauvola threshold. Example: mean 150 and sd 20 give 150*(1+0.22*(20/128-1)) ≈
                // 122.2.
                double threshold = mean * (1d + k * (sd / r - 1d));
                int val = gray[py + rx];
                // With that threshold, val 100 is more than 10 below it and becomes 45 (solid
                // ink). Val 118 falls in the 10-wide band and ramps to about 174. Anything at or
                // above the threshold becomes white.
                int dark = val < threshold - 10d ? Math.max(0, (int) Math.round(val * 0.45d))
                    : (val < threshold ? (int) Math.round(255d - ((threshold - val) / 10d) * 195d)
                    : 255);
                out[orow + rx] = 0xFF000000 | (dark << 16) | (dark << 8) | dark;
            }
        }
        return out;
    }

    /** تصحیح سایه، افزایش کنتراست محلی، اسکلین و crop محتوایی. */
    static Bitmap enhanceBoardImage(Bitmap source) {
        // The source is never modified or recycled. Every non-null return, including the
        // small-image copy, is a new bitmap that the caller must manage.
        if (source == null || source.isRecycled()) return null;
        int w = source.getWidth();
        int h = source.getHeight();
        if (w < 32 || h < 32) return source.copy(Bitmap.Config.ARGB_8888, true);
        int[] px = new int[w * h];
        source.getPixels(px, 0, w, 0, 0, w, h);
        if (isDarkModeFrame(px, w, h)) {
            // Inverts dark-mode frames so that all later steps can assume dark ink on a light
            // background.
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                int r = 255 - ((p >> 16) & 0xFF);
                int g = 255 - ((p >> 8) & 0xFF);
                int b = 255 - (p & 0xFF);
                px[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        int[] gray = new int[w * h];
        long sum = 0L;
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int r = Color.red(p);
            int g = Color.green(p);
            int b = Color.blue(p);
            int lum = (r * 77 + g * 150 + b * 29) >> 8;
            int dark = Math.min(r, Math.min(g, b));
            // Averaging luma with the darkest channel pulls coloured marker strokes darker than
            // luma alone would.
            gray[i] = (lum + dark) >> 1;
            sum += gray[i];
        }
        int mean = (int) (sum / (long) gray.length);
        // The brightness cutoff is the mean plus 10, clamped to 95..185.
        int thresh = Math.max(95, Math.min(185, mean + 10));
        int minX = w, minY = h, maxX = 0, maxY = 0, bright = 0;
        // Samples every second pixel to find the bounding box of board-bright pixels.
        for (int y = 0; y < h; y += 2) {
            int base = y * w;
            for (int x = 0; x < w; x += 2) {
                int g = gray[base + x];
                if (g >= thresh) {
                    bright++;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        double coverage = (double) bright / Math.max(1, (w / 2) * (h / 2));
        int x0 = 0, y0 = 0, rw = w, rh = h;
        // Crops only when bright pixels cover 25–88% of the samples and span at least 45% of the
        // width and 35% of the height. Otherwise the whole frame is binarized.
        if (coverage >= 0.25d && coverage <= 0.88d
            && (maxX - minX) >= w * 0.45d && (maxY - minY) >= h * 0.35d) {
            // Example: for w=1000 the margin is 25 pixels on each side, then clipped to the image.
            int padX = Math.max(8, w / 40);
            int padY = Math.max(8, h / 40);
            x0 = Math.max(0, minX - padX);
            y0 = Math.max(0, minY - padY);
            rw = Math.min(w - x0, (maxX - minX) + padX * 2);
            rh = Math.min(h - y0, (maxY - minY) + padY * 2);
        }
        int[] outPx = applySauvolaBinarization(gray, w, x0, y0, rw, rh);
        Bitmap out = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
        out.setPixels(outPx, 0, rw, 0, 0, rw, rh);
        // The skew is measured on the full uncropped gray image, but the rotation is applied to
        // the cropped, binarized bitmap.
        float angle = estimateSkewAngleDeg(gray, w, h);
        if (Math.abs(angle) >= 2f) {
            double rad = Math.toRadians(Math.abs(angle));
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            // The new canvas is the bounding box of the rotated rectangle, so no corner is cut
            // off. The uncovered corners stay white.
            int nw = Math.max(1, (int) Math.ceil(out.getWidth() * cos + out.getHeight() * sin));
            int nh = Math.max(1, (int) Math.ceil(out.getWidth() * sin + out.getHeight() * cos));
            Bitmap rotated = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rotated);
            canvas.drawColor(Color.WHITE);
            Matrix m = new Matrix();
            // Moves the centre to the origin, rotates by the estimated angle (which already has the
            // opposite sign of the tilt), then centres the result in the larger canvas.
            m.postTranslate(-out.getWidth() * 0.5f, -out.getHeight() * 0.5f);
            m.postRotate(angle);
            m.postTranslate(nw * 0.5f, nh * 0.5f);
            canvas.drawBitmap(out, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            out.recycle();
            out = rotated;
        }
        int maxSide = Math.max(out.getWidth(), out.getHeight());
        // Small results are upscaled, by 2x below 900 pixels on the long side and by 1.5x below
        // 1500, to give OCR larger glyphs.
        if (maxSide < 900) {
            Bitmap up = Bitmap.createScaledBitmap(out, out.getWidth() * 2, out.getHeight() * 2, true);
            // The identity check guards against recycling the bitmap that is about to be returned
            // in case the scaler returns the same object.
            if (up != out) {
                out.recycle();
                out = up;
            }
        } else if (maxSide < 1500) {
            Bitmap up = Bitmap.createScaledBitmap(out, (int) (out.getWidth() * 1.5),
                (int) (out.getHeight() * 1.5), true);
            if (up != out) {
                out.recycle();
                out = up;
            }
        }
        Bitmap padded = padBitmapBorder(out, 24, Color.WHITE);
        if (padded != out) out.recycle();
        return padded;
    }

    /** اصلاح خطاهای رایج OCR فارسی + نمادهای متنی خط دست. */
    static String repairHandwrittenMixedOcr(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        // Maps several Arabic-form code points to the forms used in Persian text, turns zero-width
        // non-joiners into spaces, and normalizes dashes.
        String t = raw.replace('\u064A', '\u06CC').replace('\u0643', '\u06A9')
            .replace('\u0629', '\u0647').replace("\u200C", " ")
            .replace("\u2014", " - ").replace("\u2013", "-");
        t = t.replaceAll("[`¦¬§¤]+", " ");
        // Inserts a space at every boundary between Persian-range and Latin letters, in both
        // directions.
        t = t.replaceAll("([\\u0600-\\u06FF])([A-Za-z])", "$1 $2");
        t = t.replaceAll("([A-Za-z])([\\u0600-\\u06FF])", "$1 $2");
        t = t.replaceAll("\\s*([→⇌=])\\s*", " $1 ");
        StringBuilder out = new StringBuilder();
        // Keeps a line only when enough of it is letters or digits. Plain lines need at least half
        // of their non-space characters, and lines with math symbols need a quarter. Example:
        // "a=b+c" has 3 of 5, so it is kept; "#$%ab" has 2 of 5 with no math symbol, so it is
        // dropped.
        for (String line : t.split("\r?\n")) {
            String u = line.replaceAll("[\\t\\s]+", " ").trim();
            if (u.length() < 3) continue;
            int letters = 0;
            boolean mathLike = false;
            for (int i = 0; i < u.length(); i++) {
                char c = u.charAt(i);
                if (Character.isLetterOrDigit(c)) letters++;
                else if (c == '=' || c == '→' || c == '⇌' || c == '∫' || c == '∑'
                    || c == '≤' || c == '≥' || c == '±' || c == '^') {
                    mathLike = true;
                }
            }
            String compact = u.replace(" ", "");
            if (letters < 2 || (!mathLike && letters * 2 < compact.length())) continue;
            if (mathLike && letters * 4 < compact.length()) continue;
            if (out.length() > 0) out.append('\n');
            out.append(u);
        }
        return out.toString().trim();
    }

    /**
     * Formula lines become segments of their own. Other lines accumulate until 90 characters or a
     * sentence-ending mark, then are emitted together. Ids run consecutively from max(1, startId).
     */
    static JSONArray extractBoardSegments(String text, int startId) throws JSONException {
        JSONArray out = new JSONArray();
        if (text == null || text.trim().isEmpty()) return out;
        String clean = repairHandwrittenMixedOcr(text);
        String[] chunks = clean.split("\n+");
        int id = Math.max(1, startId);
        StringBuilder current = new StringBuilder();
        for (String chunk : chunks) {
            String line = chunk.replaceAll("[\\t\\s]+", " ").trim();
            if (line.length() < 4 || !hasLettersOrDigits(line)) continue;
            boolean formula = line.contains("=") || line.contains("→") || line.contains("⇌");
            if (formula) {
                // Flushes any pending prose first so that segment order follows line order.
                if (current.length() > 0) {
                    out.put(makeBoardSegment(id++, current.toString().trim()));
                    current.setLength(0);
                }
                out.put(makeBoardSegment(id++, line));
                continue;
            }
            if (current.length() > 0) current.append(' ');
            current.append(line);
            if (current.length() >= 90 || line.endsWith(".") || line.endsWith("؟")
                || line.endsWith("!") || line.endsWith(":")) {
                out.put(makeBoardSegment(id++, current.toString().trim()));
                current.setLength(0);
            }
        }
        // A leftover run with no closing punctuation is still emitted if it has at least 4
        // characters.
        if (current.length() >= 4) {
            out.put(makeBoardSegment(id, current.toString().trim()));
        }
        return out;
    }

    private static JSONObject makeBoardSegment(int id, String text) throws JSONException {
        return new JSONObject()
            .put("id", id)
            .put("source", "board_photo")
            .put("text", text);
    }

    static JSONArray mergeBoardTextIntoTranscript(JSONArray transcript, JSONArray boardText)
        throws JSONException {
        // Copies the transcript through a JSON string round trip, so the caller's array is never
        // modified.
        JSONArray merged = transcript == null ? new JSONArray() : new JSONArray(transcript.toString());
        if (boardText == null || boardText.length() == 0) return merged;
        StringBuilder folded = new StringBuilder();
        int seq = 0;
        for (int i = 0; i < merged.length(); i++) {
            JSONObject o = merged.optJSONObject(i);
            if (o == null) continue;
            // New ids continue after the highest existing id; an entry without an id counts as its
            // 1-based position.
            seq = Math.max(seq, o.optInt("id", i + 1));
            folded.append(' ').append(o.optString("text", ""));
        }
        String foldedAll = LessonArchive.fold(folded.toString());
        int id = seq + 1;
        for (int i = 0; i < boardText.length(); i++) {
            JSONObject seg = boardText.optJSONObject(i);
            if (!isBoardTextUsable(seg)) continue;
            String line = seg.optString("text", "").trim();
            if (line.length() < 8) continue;
            // The ids assigned here are only provisional. Each accepted candidate is renumbered
            // below, and rejected ones consume no id.
            JSONArray candidates = extractBoardSegments(line, id);
            for (int j = 0; j < candidates.length(); j++) {
                JSONObject cand = candidates.getJSONObject(j);
                String candText = cand.optString("text", "").trim();
                if (candText.length() < 6) continue;
                String n = LessonArchive.fold(candText);
                // Drops candidates whose folded text already appears in the transcript. Accepted
                // text is appended to foldedAll, so repeats within the board text are skipped as
                // well.
                if (n.isEmpty() || foldedAll.contains(n)) continue;
                cand.put("id", id++);
                merged.put(cand);
                foldedAll = foldedAll + " " + n;
            }
        }
        return merged;
    }

    /**
     * A reviewed entry always passes, and "ocr-unavailable" always fails. Without a confidence
     * value, only entries whose source is exactly "ocr" are rejected. A confidence that is not an
     * integer reads as -1 and fails.
     */
    private static boolean isBoardTextUsable(JSONObject seg) {
        if (seg == null) return false;
        if (seg.optBoolean("textReviewed")) return true;
        String source = seg.optString("textSource");
        if ("ocr-unavailable".equals(source)) return false;
        if (!seg.has("ocrConfidence")) return !"ocr".equals(source);
        return seg.optInt("ocrConfidence", -1) >= MIN_BOARD_OCR_CONFIDENCE;
    }

    /** استخراج واژه‌های کلیدی لاتین بورد — سقف ۱۵ مورد جدید. */
    static int extractBoardVocabulary(JSONArray boardText, JSONArray vocabulary) {
        // Returns how many entries were appended; the vocabulary array is modified in place.
        if (boardText == null || vocabulary == null) return 0;
        int added = 0;
        // Seeded with the existing lower-cased English terms so that case-only duplicates are
        // never added.
        Set<String> en = new LinkedHashSet<>();
        for (int i = 0; i < vocabulary.length(); i++) {
            JSONObject o = vocabulary.optJSONObject(i);
            if (o != null) en.add(o.optString("en", "").trim().toLowerCase(Locale.ROOT));
        }
        for (int i = 0; i < boardText.length(); i++) {
            JSONObject seg = boardText.optJSONObject(i);
            if (!isBoardTextUsable(seg)) continue;
            String t = seg.optString("text", "");
            if (t.isEmpty()) continue;
            Matcher m = BOARD_TERM.matcher(t);
            // The 15-entry cap is shared across all segments, not applied per segment.
            while (m.find() && added < 15) {
                String term = m.group(1).trim();
                String key = term.toLowerCase(Locale.ROOT);
                // The stopword check matches only the whole term, so a two-word match that starts
                // with "the" still passes.
                if (term.length() < 3 || key.equals("the") || key.equals("and")
                    || key.equals("for") || key.equals("with")) continue;
                if (!en.add(key)) continue;
                try {
                    // The term fills both fa and en. A failing put is skipped and not counted,
                    // although its key is already in the set.
                    vocabulary.put(new JSONObject()
                        .put("fa", term)
                        .put("en", term)
                        .put("source", "board_photo"));
                    added++;
                } catch (JSONException ignored) {}
            }
        }
        return added;
    }

    /**
     * Used to drop chunks made only of punctuation or spaces.
     */
    private static boolean hasLettersOrDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetterOrDigit(s.charAt(i))) return true;
        }
        return false;
    }
}
