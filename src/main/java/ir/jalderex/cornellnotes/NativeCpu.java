/*
 * Decides whether the CPU can take the faster native path by reading /proc/cpuinfo and requiring
 * the dot-product and half-precision feature flags on every "Features" line.
 */
package ir.jalderex.cornellnotes;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class NativeCpu {
    private static final String FAST_FEATURE = "asimddp";

    private NativeCpu() {
    }

    /**
     * Stops reading once the buffer holds 64K characters, so the last line read may overshoot that
     * size; any I/O error reports no support.
     */
    static boolean supportsFast() {
        try (BufferedReader input = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = input.readLine()) != null
                    && text.length() < 64 * 1024; ) {
                text.append(line).append('\n');
            }
            return supportsFast(text.toString());
        } catch (IOException ignored) {
            return false;
        }
    }

    // True only if at least one Features line exists and every Features line
    // lists dot-product and half-precision support.
    static boolean supportsFast(String cpuInfo) {
        boolean sawFeatures = false;
        // Lines without a colon or with another key are skipped; one core lacking a flag fails the
        // whole check, for example "Features : fp asimd" returns false.
        for (String line : cpuInfo.split("\\n")) {
            String[] parts = line.split(":", 2);
            if (parts.length != 2 ||
                    !parts[0].trim().equalsIgnoreCase("Features")) {
                continue;
            }
            sawFeatures = true;
            Set<String> features = new HashSet<>(Arrays.asList(
                    parts[1].trim().split("\\s+")));
            if (!features.contains(FAST_FEATURE) ||
                    !features.contains("fphp") ||
                    !features.contains("asimdhp")) {
                return false;
            }
        }
        return sawFeatures;
    }
}
