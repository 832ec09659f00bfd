/*
 * Loads a tab-separated atlas of science stamp rows once, keeps each row's drawing recipe in a
 * static map keyed by id, and registers the row's category, book and search text with
 * ScienceStampPack. ensureLoaded must succeed before drawAtlas can find any id. It looks for the
 * file in the app assets, then on the class path, then at relative file paths. drawAtlas looks up
 * the stored recipe, builds a palette from its tint, and offers it to two spec-driven renderers
 * before falling back to a switch on the engine name.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Procedural illustrations for science stamps, one per data row in
 * {@code science_atlas.tsv}.
 */
final class ScienceStampPackAtlas {

    /**
     * Parsed recipe for one row: engine picks the fallback renderer, spec is handed to the
     * renderers unparsed, tint is one of the W_ constants, and label comes from the caption
     * column.
     */
    static final class ASpec {
        final String engine;
        final String spec;
        final int tint;
        final String label;

        ASpec(String engine, String spec, int tint, String label) {
            this.engine = engine;
            this.spec = spec;
            this.tint = tint;
            this.label = label;
        }
    }

    /**
     * Packed colour ints that parseTint picks from the row's tint word; drawAtlas turns the chosen
     * one into a palette.
     */
    private static final int W_TEAL = 1276595806;
    private static final int W_BLUE = 1246394562;
    private static final int W_GREEN = 1244621652;
    private static final int W_AMBER = 1559476298;
    private static final int W_RED = 1253587752;
    private static final int W_PURPLE = 1249729446;
    private static final int W_SKY = 1245685702;

    /**
     * Keyed by row id; the first row with a given id wins because later duplicates are skipped
     * while loading.
     */
    private static final Map<String, ASpec> SPECS = new HashMap<>(5500);
    /**
     * Set only after a load that stored at least one row, so a failed or empty load is retried on
     * the next call.
     */
    private static volatile boolean loaded;

    private ScienceStampPackAtlas() {
    }

    /**
     * Passes no Context, so only the class-path and file-path sources are tried.
     */
    static synchronized void registerAll() {
        ensureLoaded(null);
    }

    static synchronized void ensureLoaded(Context context) {
        if (loaded) return;
        InputStream in = null;
        try {
            if (context != null) {
                try {
                    in = context.getAssets().open("science_atlas.tsv");
                } catch (Throwable ignored) { /* fall back to the paths below */ }
            }
            if (in == null) {
                ClassLoader cl = ScienceStampPackAtlas.class.getClassLoader();
                if (cl != null) {
                    in = cl.getResourceAsStream("assets/science_atlas.tsv");
                    if (in == null) in = cl.getResourceAsStream("science_atlas.tsv");
                }
            }
            // These relative paths resolve against the working directory; the first one that is an
            // existing regular file is used.
            if (in == null) {
                String[] paths = {
                        "android/src/main/assets/science_atlas.tsv",
                        "src/main/assets/science_atlas.tsv",
                        "../android/src/main/assets/science_atlas.tsv"
                };
                for (String p : paths) {
                    File f = new File(p);
                    if (f.isFile()) {
                        in = new FileInputStream(f);
                        break;
                    }
                }
            }
            // No source was found, so loaded stays false and a later call can retry.
            if (in == null) return;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8), 32768)) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Blank lines and lines starting with '#' are treated as comments.
                    if (line.isEmpty() || line.charAt(0) == '#') continue;
                    // The -1 limit keeps trailing empty fields, so a line with seven tabs and
                    // empty last columns still yields eight fields; rows with fewer fields are
                    // skipped silently.
                    String[] p = line.split("\t", -1);
                    if (p.length < 8) continue;
                    String id = p[0];
                    if (SPECS.containsKey(id)) continue;
                    ScienceStampPack.Category cat = parseCat(p[1]);
                    String book = p[2];
                    String page = p[3];
                    String caption = p[4];
                    String engine = p[5];
                    String spec = p[6];
                    int tint = parseTint(p[7]);
                    SPECS.put(id, new ASpec(engine, spec, tint, caption));
                    // Search text is page, book and caption joined by spaces and lowercased with
                    // Locale.ROOT, so the result does not depend on the device language.
                    String search = (page + " " + book + " " + caption).toLowerCase(Locale.ROOT);
                    ScienceStampPack.register(id, cat, book, search, caption);
                }
            }
            loaded = !SPECS.isEmpty();
        } catch (Throwable ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Counts the rows stored so far, which includes rows kept from a load that an exception cut
     * short.
     */
    static int loadedCount() {
        return SPECS.size();
    }

    /**
     * Unknown or malformed category names fall back to CHEM, so the row is still kept.
     */
    private static ScienceStampPack.Category parseCat(String s) {
        try {
            return ScienceStampPack.Category.valueOf(s);
        } catch (Throwable ignored) {
            return ScienceStampPack.Category.CHEM;
        }
    }

    /**
     * Only exact upper-case words match; anything else, including lower-case spellings, becomes
     * W_BLUE.
     */
    private static int parseTint(String s) {
        switch (s) {
            case "TEAL":
                return W_TEAL;
            case "BLUE":
                return W_BLUE;
            case "GREEN":
                return W_GREEN;
            case "AMBER":
                return W_AMBER;
            case "RED":
                return W_RED;
            case "PURPLE":
                return W_PURPLE;
            case "SKY":
                return W_SKY;
            default:
                return W_BLUE;
        }
    }

    /**
     * True when a TSV row exists for this id and one of the renderers drew it.
     */
    static boolean drawAtlas(Canvas canvas, String artKey, float scale, float widthPx,
                             Paint f, Paint s, Paint t, int defStroke) {
        // Returns false for ids that were never loaded, which means every id until ensureLoaded
        // succeeds.
        ASpec a = SPECS.get(artKey);
        if (a == null) return false;
        // The caller's text paint is switched to centre alignment and is not restored afterwards.
        t.setTextAlign(Paint.Align.CENTER);
        int[] pal = JozveStampArt.paletteForTint(a.tint);
        // The two spec-driven renderers get first refusal; the engine switch runs only when both
        // return false.
        if (ScienceStampPackAtlasArt.draw(canvas, a.spec, a.label, pal, scale, f, s, t, -15325630)) {
            return true;
        }
        if (ScienceStampPackAtlasPro.draw(canvas, a.spec, a.label, pal, scale, f, s, t, -15325630)) {
            return true;
        }
        // Unknown engine names return false, so the caller can draw something else.
        switch (a.engine) {
            case "MOL":
                return drawMol(canvas, a, pal, scale, f, s, t, -15325630);
            case "BOHR":
                return drawBohr(canvas, a, pal, scale, f, s, t, -15325630);
            case "CURVE":
                return drawCurve(canvas, a, pal, scale, f, s, t, -15325630);
            case "POLY3D":
                return drawPoly3D(canvas, a, pal, scale, f, s, t, -15325630);
            case "GRAPH":
                return drawGraph(canvas, a, pal, scale, f, s, t, -15325630);
            case "ECG":
                return drawEcg(canvas, a, pal, scale, f, s, t, -15325630);
            case "CIRCUIT":
                return drawCircuit(canvas, a, pal, scale, f, s, t, -15325630);
            case "OPTICS_PHYS":
                return drawOpticsPhys(canvas, a, pal, scale, f, s, t, -15325630);
            case "ANAT_BIO":
                return drawAnatBio(canvas, a, pal, scale, f, s, t, -15325630);
            case "ENG_PID":
                return drawEngPid(canvas, a, pal, scale, f, s, t, -15325630);
            case "EARTH_SPACE":
                return drawEarthSpace(canvas, a, pal, scale, f, s, t, -15325630);
            case "ART_MUSIC":
                return drawArtMusicHum(canvas, a, pal, scale, f, s, t, -15325630);
            case "CONSTELL":
                return drawConstellation(canvas, a, pal, scale, f, s, t, -15325630);
            case "ORBITAL":
                return drawOrbital(canvas, a, pal, scale, f, s, t, -15325630);
            default:
                return false;
        }
    }
}
