/*
 * Picks distinct, sharp slide frames out of a lecture video and saves them as JPEG files in the
 * app cache. planProbeTimestampsUs spreads a bounded number of sample times across the clip.
 * extractSmartKeyframes then grabs a frame at each time, shrinks it with computeLumaGrid and
 * rejects blurry ones with computeSharpness. It compares each remaining frame with
 * computeFrameDelta against the last kept frame, and saveScaledSlideJpeg writes the frames that
 * changed. The ExtractionResult lists the files in time order and can render them as a numbered
 * timeline text. On interruption or error every file already written is deleted, so callers get
 * either a full result or an exception.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keyframe extraction for uploaded lecture videos.
 *
 * Samples sparse timestamps, reduces each frame to a small luma grid, and keeps frames that are:
 * 1) relatively different from the previously kept slide frame, and
 * 2) not too blurry (mean absolute difference between neighbouring grid cells).
 */
final class VideoLectureExtractor {

    /**
     * One saved slide: its JPEG, its probe time in seconds, and the luma delta that admitted it,
     * which is 255.0 for the first kept frame.
     */
    static final class Keyframe {
        final File file;
        final double timestampSec;
        final double deltaScore;

        Keyframe(File file, double timestampSec, double deltaScore) {
            this.file = file;
            this.timestampSec = timestampSec;
            this.deltaScore = deltaScore;
        }
    }

    /**
     * durationMs is 0 and keyframes is empty when the retriever reports no usable duration.
     */
    static final class ExtractionResult {
        final long durationMs;
        final List<Keyframe> keyframes;

        ExtractionResult(long durationMs, List<Keyframe> keyframes) {
            this.durationMs = durationMs;
            this.keyframes = keyframes;
        }

        List<File> files() {
            List<File> out = new ArrayList<>();
            for (Keyframe keyframe : keyframes) {
                out.add(keyframe.file);
            }
            return out;
        }

        /**
         * Returns an empty string when nothing was kept. Otherwise it builds a fixed escaped
         * prefix, then one entry per keyframe numbered from 1 with its time as rendered by
         * LectureBrainEngine.formatClock, then a fixed escaped closing sentence.
         */
        String buildSlideTimelineHint() {
            if (keyframes.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            sb.append("\u062a\u0635\u0627\u0648\u06cc\u0631 \u067e\u06cc\u0648\u0633\u062a \u0634\u062f\u0647 \u0628\u0647 \u062a\u0631\u062a\u06cc\u0628 \u0632\u0645\u0627\u0646\u06cc \u0627\u0632 \u0644\u062d\u0638\u0627\u062a \u062a\u063a\u06cc\u06cc\u0631 \u0627\u0633\u0644\u0627\u06cc\u062f/\u062a\u062e\u062a\u0647 \u062f\u0631 \u0648\u06cc\u062f\u06cc\u0648\u06cc \u06a9\u0644\u0627\u0633 \u0627\u0633\u062a\u062e\u0631\u0627\u062c \u0634\u062f\u0647 \u0627\u0646\u062f: ");
            for (int i = 0; i < keyframes.size(); i++) {
                if (i > 0) sb.append("\u060c ");
                sb.append("\u0627\u0633\u0644\u0627\u06cc\u062f ").append(i + 1).append(" \u062f\u0631 \u0632\u0645\u0627\u0646 ")
                        .append(LectureBrainEngine.formatClock(keyframes.get(i).timestampSec));
            }
            sb.append(". \u0645\u062a\u0646\u060c \u0641\u0631\u0645\u0648\u0644 \u0647\u0627 \u0648 \u0646\u0645\u0648\u062f\u0627\u0631\u0647\u0627\u06cc \u0647\u0631 \u0627\u0633\u0644\u0627\u06cc\u062f \u0631\u0627 \u062f\u0642\u06cc\u0642 \u0628\u0627 \u0635\u062f\u0627\u06cc \u0627\u0633\u062a\u0627\u062f \u0627\u062f\u063a\u0627\u0645 \u06a9\u0646.");
            return sb.toString();
        }
    }

    /**
     * Called only for probes that reach the end of the loop body; probes skipped as missing or
     * blurry advance the count but trigger no call.
     */
    interface Progress {
        void update(int scanned, int totalPlanned, int kept);
    }

    /**
     * A 32 by 18 grid gives 576 row-major cells, the layout computeSharpness and computeFrameDelta
     * assume.
     */
    static final int GRID_W = 32;
    static final int GRID_H = 18;
    static final int DEFAULT_MAX_KEYFRAMES = 10;
    /**
     * Both thresholds are in 0..255 luma units: sharpness is a mean neighbour difference, scene
     * change a mean per-cell difference from the last kept frame.
     */
    static final double MIN_SHARPNESS = 6.5;
    static final double SCENE_CHANGE_THRESHOLD = 15.5;

    private VideoLectureExtractor() {
    }

    /**
     * Returns evenly spaced probe times in microseconds, with a pad at each end of 3 s or 5% of
     * the duration, whichever is smaller. For a 60 s clip: 60/12 = 5 probes, pad 3 s, usable 54 s,
     * giving 3, 16.5, 30, 43.5 and 57 s. Non-positive input gives an empty list.
     */
    static List<Long> planProbeTimestampsUs(long durationUs, int candidateCount) {
        List<Long> out = new ArrayList<>();
        if (durationUs <= 0 || candidateCount <= 0) return out;
        long seconds = durationUs / 1_000_000L;
        int probeCount;
        // Up to two minutes: one probe per 12 s but at least 4. Up to 15 minutes: 20. Longer: 36.
        // candidateCount caps all three.
        if (seconds <= 120) {
            probeCount = Math.min(candidateCount, Math.max(4, (int) (seconds / 12)));
        } else if (seconds <= 15 * 60) {
            probeCount = Math.min(candidateCount, 20);
        } else {
            probeCount = Math.min(candidateCount, 36);
        }
        long startPad = Math.min(3_000_000L, durationUs / 20);
        long endPad = startPad;
        // The usable span is floored at one second, so for very short clips the probes are spread
        // over a full second whatever the pads are.
        long usable = Math.max(1_000_000L, durationUs - startPad - endPad);
        for (int i = 0; i < probeCount; i++) {
            // Multiplying before dividing keeps precision; the first probe lands on startPad and
            // the last on startPad + usable.
            long t = probeCount == 1 ? usable / 2 : (i * usable) / (probeCount - 1);
            out.add(startPad + t);
        }
        return out;
    }

    /**
     * Null, empty or mismatched grids give 255.0, the largest possible mean, so the frame always
     * counts as a scene change.
     */
    static double computeFrameDelta(int[] previous, int[] current) {
        if (previous == null || current == null || previous.length == 0 || previous.length != current.length) {
            return 255.0;
        }
        long sum = 0;
        for (int i = 0; i < previous.length; i++) {
            sum += Math.abs(previous[i] - current[i]);
        }
        return sum / (double) previous.length;
    }

    /**
     * Each cell is compared with its right and lower neighbours, and the last row and column are
     * not used as origins. For 32 by 18 that is 31 × 17 × 2 = 1054 samples. Flat or blurred frames
     * score low. Invalid input, or a grid narrower than 2 in either direction, gives 0.0.
     */
    static double computeSharpness(int[] luma, int width, int height) {
        if (luma == null || luma.length < width * height || width < 2 || height < 2) return 0.0;
        long sum = 0;
        int samples = 0;
        for (int y = 0; y < height - 1; y++) {
            int row = y * width;
            for (int x = 0; x < width - 1; x++) {
                int i = row + x;
                int center = luma[i];
                sum += Math.abs(center - luma[i + 1]);
                sum += Math.abs(center - luma[i + width]);
                samples += 2;
            }
        }
        return samples == 0 ? 0.0 : sum / (double) samples;
    }

    static ExtractionResult extractSmartKeyframes(
            Context context,
            Uri video,
            int wantedKeyframes,
            Progress progress
    ) throws IOException, InterruptedException {
        List<Keyframe> out = new ArrayList<>();
        // Zero or negative requests fall back to 10; others are clamped to 2..12, so 1 becomes 2
        // and 20 becomes 12.
        int maxFrames = wantedKeyframes <= 0 ? DEFAULT_MAX_KEYFRAMES : Math.max(2, Math.min(12, wantedKeyframes));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long durationMs = 0;
        try {
            retriever.setDataSource(context, video);
            String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (dur != null && !dur.trim().isEmpty()) {
                durationMs = Long.parseLong(dur.trim());
            }
            // This return still passes through the finally block that releases the retriever.
            if (durationMs <= 0) return new ExtractionResult(0, out);
            long durationUs = durationMs * 1000L;
            List<Long> probes = planProbeTimestampsUs(durationUs, 36);
            File dir = new File(context.getCacheDir(), "jozvesho-video-frames");
            if (!dir.isDirectory()) dir.mkdirs();

            int[] previousLuma = null;
            int scanned = 0;
            // The loop stops once maxFrames slides are kept, leaving later probes unscanned.
            for (int i = 0; i < probes.size() && out.size() < maxFrames; i++) {
                // The flag is checked without being cleared; the catch below deletes partial
                // output and rethrows.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                long timeUs = probes.get(i);
                Bitmap frame = null;
                try {
                    frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame == null) {
                        scanned++;
                        continue;
                    }
                    int[] luma = computeLumaGrid(frame);
                    double sharp = computeSharpness(luma, GRID_W, GRID_H);
                    if (sharp < MIN_SHARPNESS) {
                        scanned++;
                        continue;
                    }
                    // The delta is taken against the last kept frame, not the previous probe. A
                    // slide that drifts slowly is therefore caught once the accumulated difference
                    // reaches 15.5.
                    double delta = previousLuma == null ? 255.0 : computeFrameDelta(previousLuma, luma);
                    boolean changed = previousLuma == null || delta >= SCENE_CHANGE_THRESHOLD;
                    if (changed) {
                        // previousLuma moves forward only when the JPEG was written, so a failed
                        // save leaves the comparison base unchanged.
                        File jpeg = saveScaledSlideJpeg(frame, dir, i);
                        if (jpeg != null) {
                            out.add(new Keyframe(jpeg, timeUs / 1_000_000.0, delta));
                            previousLuma = luma;
                        }
                    }
                } finally {
                    // The decoded frame is recycled on every path, including continue and
                    // exceptions; neither the luma array nor the saved file needs it afterwards.
                    if (frame != null && !frame.isRecycled()) frame.recycle();
                }
                scanned++;
                if (progress != null) progress.update(scanned, probes.size(), out.size());
            }
        } catch (InterruptedException e) {
            deleteKeyframes(out);
            throw e;
        } catch (Exception e) {
            deleteKeyframes(out);
            throw new IOException("\u0627\u0633\u062a\u062e\u0631\u0627\u062c \u0627\u0633\u0644\u0627\u06cc\u062f \u0627\u0632 \u0641\u0627\u06cc\u0644 \u0648\u06cc\u062f\u06cc\u0648 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f: " + e.getMessage(), e);
        } finally {
            try {
                // Release errors are swallowed so they cannot replace the result or the original
                // exception.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return new ExtractionResult(durationMs, out);
    }

    private static void deleteKeyframes(List<Keyframe> frames) {
        if (frames == null) return;
        for (Keyframe frame : frames) {
            if (frame != null && frame.file != null) {
                try {
                    frame.file.delete();
                } catch (Exception ignored) {
                }
            }
        }
        // The list is emptied as well, so the caller's list holds no entries whose files were
        // deleted.
        frames.clear();
    }

    /**
     * Each ARGB pixel is weighted 77, 150 and 29. These sum to 256, so >> 8 keeps luma within
     * 0..255; white gives 255 × 256 >> 8 = 255.
     */
    private static int[] computeLumaGrid(Bitmap frame) {
        Bitmap scaled = Bitmap.createScaledBitmap(frame, GRID_W, GRID_H, true);
        int[] pixels = new int[GRID_W * GRID_H];
        scaled.getPixels(pixels, 0, GRID_W, 0, 0, GRID_W, GRID_H);
        // createScaledBitmap can return the input itself when it already has the target size, so
        // only a distinct copy is recycled; the caller owns frame.
        if (scaled != frame) scaled.recycle();
        int[] luma = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int px = pixels[i];
            int r = (px >> 16) & 0xff;
            int g = (px >> 8) & 0xff;
            int b = px & 0xff;
            luma[i] = (r * 77 + g * 150 + b * 29) >> 8;
        }
        return luma;
    }

    /**
     * Scales so the long edge is at most 1440 px, then writes a JPEG at quality 88; a 1920 × 1080
     * frame has ratio 0.75 and becomes 1440 × 810. Returns null and removes any partial file when
     * compression or I/O fails.
     */
    private static File saveScaledSlideJpeg(Bitmap frame, File dir, int index) {
        Bitmap toSave = frame;
        File file = null;
        try {
            int sourceW = frame.getWidth();
            int sourceH = frame.getHeight();
            int longEdge = Math.max(sourceW, sourceH);
            int targetLong = 1440;
            if (longEdge > targetLong) {
                float ratio = targetLong / (float) longEdge;
                int w = Math.max(1, Math.round(sourceW * ratio));
                int h = Math.max(1, Math.round(sourceH * ratio));
                toSave = Bitmap.createScaledBitmap(frame, w, h, true);
            }
            // Millisecond time plus probe index keeps names apart within a run and across runs.
            file = new File(dir, "slide_" + System.currentTimeMillis() + "_" + index + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                boolean ok = toSave.compress(Bitmap.CompressFormat.JPEG, 88, out);
                if (!ok) {
                    file.delete();
                    return null;
                }
            }
            return file;
        } catch (Exception ignored) {
            if (file != null) {
                try {
                    file.delete();
                } catch (Exception ignoredAgain) {
                }
            }
            return null;
        } finally {
            // Only a copy scaled here is recycled; the caller's frame is left for its own finally
            // block.
            if (toSave != frame && toSave != null && !toSave.isRecycled()) {
                toSave.recycle();
            }
        }
    }
}
