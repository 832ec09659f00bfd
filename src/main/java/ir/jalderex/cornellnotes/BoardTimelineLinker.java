/*
 * Decides which board images belong to which audio chapter. resolveAudioTimeSec turns an image's
 * stored capture offset, or else its wall-clock capture time, into seconds into the recording,
 * with -1 meaning unknown. link assigns each timed image to the best chapter within MARGIN_SEC of
 * it, at most MAX_IMAGES_PER_CHAPTER each. It returns a LinkPlan that maps chapters back to image
 * paths by index.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BoardTimelineLinker {
    /**
     * Images up to 18 seconds before a chapter starts or after it ends still count as belonging to
     * it.
     */
    private static final double MARGIN_SEC = 18.0;
    private static final int MAX_IMAGES_PER_CHAPTER = 3;

    private BoardTimelineLinker() {
    }

    static double resolveAudioTimeSec(double captureAudioTimeSec, long captureWallMs,
                                      long recordingStartedAtMs,
                                      double totalDurationSec) {
        double stored = captureAudioTimeSec;
        // A stored offset is kept if it is finite, not negative and no more than 60 seconds past
        // the known duration; with no known duration any such value is kept.
        if (stored >= 0 && Double.isFinite(stored)) {
            if (totalDurationSec <= 0 || stored <= totalDurationSec + 60.0) {
                return stored;
            }
        }
        if (captureWallMs <= 0L || recordingStartedAtMs <= 0L) {
            return -1;
        }
        // Captures up to five seconds before recording began are clamped to 0 below, and earlier
        // ones are unknown: a capture 3000 ms before the start gives max(0, -3.0) = 0, and one
        // 90000 ms after gives 90.0.
        if (captureWallMs < recordingStartedAtMs - 5000L) {
            return -1;
        }
        double fromWall = Math.max(0, (captureWallMs - recordingStartedAtMs) / 1000.0);
        if (totalDurationSec > 0 && fromWall > totalDurationSec + 60.0) {
            return -1;
        }
        return fromWall;
    }

    static final class LinkPlan {
        final Map<Integer, List<Integer>> chapterToImages;
        final List<Integer> unlinkedImages;
        /**
         * Parallel to the image list: entry i is image i's audio time, negative or non-finite when
         * unknown.
         */
        final double[] imageAudioTimesSec;

        LinkPlan(Map<Integer, List<Integer>> chapterToImages, List<Integer> unlinkedImages) {
            this(chapterToImages, unlinkedImages, null);
        }

        LinkPlan(Map<Integer, List<Integer>> chapterToImages,
                 List<Integer> unlinkedImages,
                 double[] imageAudioTimesSec) {
            this.chapterToImages = chapterToImages;
            this.unlinkedImages = unlinkedImages;
            this.imageAudioTimesSec = imageAudioTimesSec;
        }

        /**
         * Works from the times alone, not from the chapter assignment, so an image may appear here
         * and also in a chapter list; at most three paths are returned, in image order.
         */
        List<String> imagesInWindow(double chunkStartSec, double chunkEndSec,
                                    List<String> imagePaths) {
            if (imageAudioTimesSec == null || imagePaths == null || imagePaths.isEmpty()) {
                return Collections.emptyList();
            }
            List<String> result = new ArrayList<>();
            for (int index = 0; index < imageAudioTimesSec.length && index < imagePaths.size(); index++) {
                double imageAt = imageAudioTimesSec[index];
                if (imageAt < 0 || !Double.isFinite(imageAt)) continue;
                if (!(imageAt >= chunkStartSec - MARGIN_SEC)
                        || !(imageAt <= chunkEndSec + MARGIN_SEC)) continue;
                result.add(imagePaths.get(index));
                if (result.size() >= MAX_IMAGES_PER_CHAPTER) break;
            }
            return result;
        }

        List<String> imagesForChapter(int chapterIndex, List<String> imagePaths) {
            // Keys are the chapters' own index values, not their positions in the chapter list.
            List<Integer> indices = chapterToImages.get(chapterIndex);
            if (indices == null || indices.isEmpty() || imagePaths == null) {
                return Collections.emptyList();
            }
            List<String> result = new ArrayList<>(indices.size());
            for (int imageIndex : indices) {
                // Indices outside the given list are skipped, so a shorter path list yields fewer
                // images.
                if (imageIndex >= 0 && imageIndex < imagePaths.size()) {
                    result.add(imagePaths.get(imageIndex));
                }
            }
            return result;
        }

        List<String> remainingImages(List<String> imagePaths) {
            if (unlinkedImages.isEmpty() || imagePaths == null) {
                return Collections.emptyList();
            }
            List<String> result = new ArrayList<>(unlinkedImages.size());
            for (int imageIndex : unlinkedImages) {
                if (imageIndex >= 0 && imageIndex < imagePaths.size()) {
                    result.add(imagePaths.get(imageIndex));
                }
            }
            return result;
        }

        int linkedCount() {
            int count = 0;
            for (List<Integer> indices : chapterToImages.values()) {
                count += indices.size();
            }
            return count;
        }
    }

    static LinkPlan link(List<AudioChunker.Chapter> chapters,
                         double[] imageCaptureAudioTimesSec) {
        Map<Integer, List<Integer>> chapterToImages = new HashMap<>();
        List<Integer> unlinked = new ArrayList<>();
        double[] imageTimes = imageCaptureAudioTimesSec;
        if (imageTimes == null || imageTimes.length == 0) {
            return new LinkPlan(chapterToImages, unlinked, imageTimes);
        }
        if (chapters == null || chapters.isEmpty()) {
            // Without chapters every image is unlinked, in its original order.
            for (int index = 0; index < imageTimes.length; index++) {
                unlinked.add(index);
            }
            return new LinkPlan(chapterToImages, unlinked, imageTimes);
        }

        for (int imageIndex = 0; imageIndex < imageTimes.length; imageIndex++) {
            double imageAt = imageTimes[imageIndex];
            if (imageAt < 0 || !Double.isFinite(imageAt)) {
                unlinked.add(imageIndex);
                continue;
            }

            // Images inside a chapter prefer the one whose center is closest;
            // images in the margin go to the nearest chapter edge.
            int bestChapter = -1;
            double bestCost = Double.MAX_VALUE;
            for (AudioChunker.Chapter chapter : chapters) {
                if (chapter == null) continue;
                // The negated comparisons also skip a chapter whose bounds are NaN.
                if (!(imageAt >= chapter.startSec - MARGIN_SEC)
                        || !(imageAt <= chapter.endSec + MARGIN_SEC)) continue;
                double center = (chapter.startSec + chapter.endSec) * 0.5;
                // Inside costs are scaled by 0.1 so an image within a chapter usually beats a
                // nearby chapter's margin: with chapters 0–60 and 60–120 and an image at 65, the
                // first costs min(65, 5) = 5 and the second |65 − 90| × 0.1 = 2.5, so the second
                // wins.
                double cost = imageAt >= chapter.startSec && imageAt <= chapter.endSec
                        ? Math.abs(imageAt - center) * 0.1
                        : Math.min(Math.abs(imageAt - chapter.startSec),
                                Math.abs(imageAt - chapter.endSec));
                // Strict less-than keeps the earlier chapter on a tie.
                if (cost < bestCost) {
                    bestCost = cost;
                    bestChapter = chapter.index;
                }
            }

            if (bestChapter >= 0) {
                List<Integer> list = chapterToImages.computeIfAbsent(bestChapter,
                        key -> new ArrayList<>());
                // Slots go to images in index order; an image whose best chapter is full goes to
                // unlinked rather than to a second-best chapter.
                if (list.size() < MAX_IMAGES_PER_CHAPTER) {
                    list.add(imageIndex);
                } else {
                    unlinked.add(imageIndex);
                }
            } else {
                unlinked.add(imageIndex);
            }
        }

        return new LinkPlan(chapterToImages, unlinked, imageTimes);
    }
}
