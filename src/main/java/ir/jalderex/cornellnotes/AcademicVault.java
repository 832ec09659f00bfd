/*
 * Loads a bundled JSON catalog of academic sources once per process and answers browse, filter,
 * count and search queries over it, for screens and for prompt building. get() parses the asset
 * into one LoadedVault held in a volatile static, and every query goes through it, so the first
 * caller pays the parse cost unless warmUpAsync already ran it on the shared pool. File helpers
 * map each SourceEntry to download, edited and thumbnail paths under one library directory.
 * Thumbnail and live-snippet fetches try each base URL from libraryBaseUrls in order, and the
 * prompt anchor ranks kb entries with a BM25 index built while loading.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
final class AcademicVault {

    /**
     * Four worker threads shared by thumbnail decoding and downloading and by the background
     * catalog warm-up, so a slow network fetch can hold back warm-up or other thumbnails.
     */
    private static final ExecutorService THUMB_EXEC = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper so thumbnail callbacks that finish on a worker thread are delivered
     * on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * An android.util.LruCache created without overriding sizeOf counts entries, not bytes, so
     * this keeps at most 72 decoded bitmaps keyed by source id, whatever their pixel size.
     */
    private static final android.util.LruCache<String, Bitmap> THUMB_MEM = new android.util.LruCache<>(72);
    /**
     * Set while a warm-up task is queued or running, so repeated warmUpAsync calls before loading
     * finishes queue only one task.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean WARMING_UP =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    private AcademicVault() {}

    static void warmUpAsync(Context context) {
        // Returns at once when the catalog is already loaded, since get() would only return the
        // cached vault.
        if (context == null || cached != null) return;
        // compareAndSet lets exactly one caller flip the flag from false to true; every other
        // concurrent caller returns without queuing a second load.
        if (!WARMING_UP.compareAndSet(false, true)) return;
        // Falls back to the given context only when it reports no application context.
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        THUMB_EXEC.execute(() -> {
            try {
                get(app);
            } finally {
                // Cleared in finally even if loading throws, so a later warmUpAsync can queue
                // another attempt; loadLocked leaves cached null on failure, which makes that
                // retry meaningful.
                WARMING_UP.set(false);
            }
        });
    }

    /**
     * Read without a lock in get() and written once inside the synchronized loadLocked; volatile
     * makes the fully built vault visible to other threads as soon as it is published.
     */
    private static volatile LoadedVault cached;
    /**
     * Matches runs of two or more characters from the Arabic Unicode block, ASCII letters or
     * digits; punctuation, spaces and other scripts split tokens.
     */
    private static final Pattern TOKEN_RE = Pattern.compile("[\\u0600-\\u06FFA-Za-z0-9]{2,}");

    /**
     * Catalog-wide totals read from the asset's meta object; the shorter constructors fill the
     * counts they do not take with zero.
     */
    static final class VaultMeta {
        final int totalFiles;
        final int totalChunks;
        final int totalPages;
        final int coursesCount;
        final int handwrittenCount;
        final int animatedDecks;
        final int totalWorks;
        final int totalLinks;
        final int textbookCount;
        final int examCount;
        final int labCount;
        final int solutionCount;
        final int summaryCount;
        VaultMeta(int totalFiles, int totalChunks, int totalPages, int coursesCount,
                  int handwrittenCount, int animatedDecks) {
            this(totalFiles, totalChunks, totalPages, coursesCount, handwrittenCount, animatedDecks, 0, 0, 0, 0, 0, 0, 0);
        }
        VaultMeta(int totalFiles, int totalChunks, int totalPages, int coursesCount,
                  int handwrittenCount, int animatedDecks, int totalWorks, int totalLinks) {
            this(totalFiles, totalChunks, totalPages, coursesCount, handwrittenCount, animatedDecks, totalWorks, totalLinks, 0, 0, 0, 0, 0);
        }
        VaultMeta(int totalFiles, int totalChunks, int totalPages, int coursesCount,
                  int handwrittenCount, int animatedDecks, int totalWorks, int totalLinks,
                  int textbookCount, int examCount, int labCount, int solutionCount, int summaryCount) {
            this.totalFiles = totalFiles;
            this.totalChunks = totalChunks;
            this.totalPages = totalPages;
            this.coursesCount = coursesCount;
            this.handwrittenCount = handwrittenCount;
            this.animatedDecks = animatedDecks;
            this.totalWorks = totalWorks;
            this.totalLinks = totalLinks;
            this.textbookCount = textbookCount;
            this.examCount = examCount;
            this.labCount = labCount;
            this.solutionCount = solutionCount;
            this.summaryCount = summaryCount;
        }
    }

    /**
     * One top-level major as listed in the asset; count and courseCount are stored as read and are
     * not recomputed from the sources.
     */
    static final class MajorShelf {
        final String id;
        final String title;
        final String subtitle;
        final String iconName;
        final int count;
        final int courseCount;

        MajorShelf(String id, String title, String subtitle, String iconName,
                   int count, int courseCount) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.iconName = iconName;
            this.count = count;
            this.courseCount = courseCount;
        }
    }

    /**
     * A course card with precomputed counts from the asset; majorId and majorTitle always fall
     * back to the chem defaults when missing, so filtering by major never sees null.
     */
    static final class CourseShelf {
        final String id;
        final String title;
        final String subtitle;
        final String iconName;
        final int count;
        final String majorId;
        final String majorTitle;
        final int subCourseCount;
        final int seriesCount;
        final int handwrittenCount;
        final int slidesCount;
        final int textbookCount;
        final int examCount;
        final int labCount;
        final int solutionCount;
        final String searchHaystack;

        /**
         * Places the course under the default chem major with every count at zero.
         */
        CourseShelf(String id, String title, String subtitle, String iconName, int count) {
            this(id, title, subtitle, iconName, count, "chem", "شیمی و علوم پایه", 0, 0, 0, 0, 0, 0, 0, 0);
        }

        CourseShelf(String id, String title, String subtitle, String iconName, int count,
                    String majorId, String majorTitle) {
            this(id, title, subtitle, iconName, count, majorId, majorTitle, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        CourseShelf(String id, String title, String subtitle, String iconName, int count,
                    String majorId, String majorTitle, int subCourseCount, int seriesCount,
                    int handwrittenCount, int slidesCount, int textbookCount, int examCount,
                    int labCount, int solutionCount) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.iconName = iconName;
            this.count = count;
            // An empty string is treated like null here, so a course whose JSON has "majorId": ""
            // still lands in the chem major.
            this.majorId = majorId == null || majorId.isEmpty() ? "chem" : majorId;
            this.majorTitle = majorTitle == null || majorTitle.isEmpty() ? "شیمی و علوم پایه" : majorTitle;
            this.subCourseCount = subCourseCount;
            this.seriesCount = seriesCount;
            this.handwrittenCount = handwrittenCount;
            this.slidesCount = slidesCount;
            this.textbookCount = textbookCount;
            this.examCount = examCount;
            this.labCount = labCount;
            this.solutionCount = solutionCount;
            // Built once from title, subtitle and the resolved major title and normalized, so
            // matchingCourses can test query tokens with plain substring checks; null title or
            // subtitle contribute nothing.
            searchHaystack = normalize((title == null ? "" : title) + " "
                    + (subtitle == null ? "" : subtitle) + " "
                    + this.majorTitle);
        }

        /**
         * Maps the stored icon name to an icon kind by exact, case-sensitive match; any unknown or
         * null name, including the loader's default "FLASK", falls through to FLASK.
         */
        JazveIcon.Kind iconKind() {
            if ("PH_DROP".equals(iconName)) return JazveIcon.Kind.PH_DROP;
            if ("THERMO_FLAME".equals(iconName)) return JazveIcon.Kind.THERMO_FLAME;
            if ("SPECTRA_WAVE".equals(iconName)) return JazveIcon.Kind.SPECTRA_WAVE;
            if ("MOLECULE_HEX".equals(iconName)) return JazveIcon.Kind.MOLECULE_HEX;
            if ("PERIODIC_GRID".equals(iconName)) return JazveIcon.Kind.PERIODIC_GRID;
            if ("MECH_GEAR".equals(iconName)) return JazveIcon.Kind.MECH_GEAR;
            if ("CRYSTAL_LATTICE".equals(iconName)) return JazveIcon.Kind.CRYSTAL_LATTICE;
            if ("MED_PULSE".equals(iconName)) return JazveIcon.Kind.MED_PULSE;
            if ("PHYS_ATOM".equals(iconName)) return JazveIcon.Kind.PHYS_ATOM;
            if ("CS_CHIP".equals(iconName)) return JazveIcon.Kind.CS_CHIP;
            if ("STUDY_BOOK".equals(iconName)) return JazveIcon.Kind.STUDY_BOOK;
            if ("FOLDER_OPEN".equals(iconName)) return JazveIcon.Kind.FOLDER_OPEN;
            if ("EDIT".equals(iconName)) return JazveIcon.Kind.EDIT;
            if ("SLIDES".equals(iconName)) return JazveIcon.Kind.SLIDES;
            return JazveIcon.Kind.FLASK;
        }
    }

    /**
     * A typed edge from one source to another source id; entries with an empty target are dropped
     * by the loader before this is built.
     */
    static final class ResourceLink {
        final String to;
        final String rel;
        final String label;
        final String targetTitle;

        ResourceLink(String to, String rel, String label, String targetTitle) {
            this.to = to;
            this.rel = rel;
            this.label = label;
            this.targetTitle = targetTitle;
        }

        /**
         * Known relation types get a fixed chip caption; any other relation uses the link's own
         * label, or a generic caption when the label is null or empty.
         */
        String shortChipText() {
            if ("has_answers".equals(rel)) return "مشاهده پاسخنامه";
            if ("answers_for".equals(rel)) return "مشاهده سوالات";
            if ("has_solutions".equals(rel)) return "حل المسائل";
            if ("solutions_for".equals(rel)) return "کتاب اصلی";
            if ("lab_report_for".equals(rel)) return "دستور کار";
            if ("has_lab_reports".equals(rel)) return "گزارش و محاسبات";
            if ("alt_edition_of".equals(rel)) return "جزوه دیگر";
            return label != null && !label.isEmpty() ? label : "منبع مرتبط";
        }
    }

    /**
     * One downloadable item in the catalog; id keys the file names used by the cache helpers and
     * the byId lookup, and searchHaystack is what sourcesFor matches query tokens against.
     */
    static final class SourceEntry {
        final String id;
        final String title;
        final String courseId;
        final String courseTitle;
        final String majorId;
        final String majorTitle;
        final String subCourse;
        final String cat;
        final String style;
        final String lang;
        final String author;
        final String series;
        final int seriesOrder;
        final String ext;
        final int pages;
        final long sizeBytes;
        final String relPath;
        final String mdRelPath;
        final boolean hasMd;
        final boolean hasThumb;
        final List<String> chapters;
        final String workId;
        final int workOrder;
        final String orphanWarning;
        final int mergedFromCount;
        final List<ResourceLink> links;
        final String searchHaystack;

        /**
         * Fills the newer fields with defaults: chem major, typed style, fa language, no
         * thumbnail, no series, work or links.
         */
        SourceEntry(String id, String title, String courseId, String courseTitle,
                    String cat, String ext, int pages, long sizeBytes, String relPath,
                    String mdRelPath, boolean hasMd, List<String> chapters) {
            this(id, title, courseId, courseTitle, "chem", "شیمی و علوم پایه", "", cat, "typed", "fa", "",
                    "", 0, ext, pages, sizeBytes, relPath, mdRelPath, hasMd, false, chapters, "", 0, "", 0, java.util.Collections.emptyList());
        }

        SourceEntry(String id, String title, String courseId, String courseTitle,
                    String majorId, String majorTitle, String subCourse,
                    String cat, String style, String lang, String author, String series,
                    int seriesOrder, String ext,
                    int pages, long sizeBytes, String relPath, String mdRelPath,
                    boolean hasMd, boolean hasThumb, List<String> chapters,
                    String workId, int workOrder, String orphanWarning, int mergedFromCount,
                    List<ResourceLink> links) {
            this.id = id;
            this.title = title;
            this.courseId = courseId;
            this.courseTitle = courseTitle;
            this.majorId = majorId != null && !majorId.isEmpty() ? majorId : "chem";
            this.majorTitle = majorTitle != null && !majorTitle.isEmpty() ? majorTitle : "شیمی و علوم پایه";
            this.subCourse = subCourse;
            this.cat = cat;
            this.style = style;
            this.lang = lang;
            this.author = author;
            this.series = series;
            this.seriesOrder = seriesOrder;
            this.ext = ext;
            this.pages = pages;
            this.sizeBytes = sizeBytes;
            this.relPath = relPath;
            this.mdRelPath = mdRelPath;
            this.hasMd = hasMd;
            this.hasThumb = hasThumb;
            this.chapters = chapters;
            // workId and orphanWarning are turned from null into empty strings, and links from
            // null into an immutable empty list, so readers need no null checks on those three
            // fields.
            this.workId = workId == null ? "" : workId;
            this.workOrder = workOrder;
            this.orphanWarning = orphanWarning == null ? "" : orphanWarning;
            this.mergedFromCount = mergedFromCount;
            this.links = links == null ? java.util.Collections.emptyList() : links;
            // Haystack order is title, course, major, sub-course, author, series, then each
            // non-empty chapter, each followed by a space; normalize then collapses repeated
            // spaces and trims the end.
            StringBuilder sb = new StringBuilder();
            if (this.title != null) sb.append(this.title).append(' ');
            if (this.courseTitle != null) sb.append(this.courseTitle).append(' ');
            if (this.majorTitle != null) sb.append(this.majorTitle).append(' ');
            if (this.subCourse != null) sb.append(this.subCourse).append(' ');
            if (this.author != null) sb.append(this.author).append(' ');
            if (this.series != null) sb.append(this.series).append(' ');
            if (this.chapters != null && !this.chapters.isEmpty()) {
                for (String ch : this.chapters) {
                    if (ch != null && !ch.isEmpty()) sb.append(ch).append(' ');
                }
            }
            searchHaystack = normalize(sb.toString());
        }
    }

    /**
     * A short reference snippet with its trigger words; its position in LoadedVault.kbEntries is
     * the document number used by kbPosting and kbDocLen.
     */
    static final class KbEntry {
        final String id;
        final String disc;
        final String source;
        final List<String> triggers;
        final String fa;
        KbEntry(String id, String disc, String source, List<String> triggers, String fa) {
            this.id = id;
            this.disc = disc;
            this.source = source;
            this.triggers = triggers;
            this.fa = fa;
        }
    }

    /**
     * The parsed catalog plus search indexes; after publication through cached its collections are
     * only read, never modified.
     */
    private static final class LoadedVault {
        final VaultMeta meta;
        final List<MajorShelf> majors = new ArrayList<>();
        final List<CourseShelf> courses = new ArrayList<>();
        final List<SourceEntry> sources = new ArrayList<>();
        /**
         * Lookup from source id to entry; sources with an empty id stay in the sources list but
         * cannot be found here.
         */
        final Map<String, SourceEntry> byId = new HashMap<>();
        final List<KbEntry> kbEntries = new ArrayList<>();
        /**
         * Each row is a two-element array, English term first and Persian term second, as
         * enrichGlossary reads it.
         */
        final List<String[]> glossary = new ArrayList<>();
        /**
         * Inverted index from token to the kb document numbers containing it; each number appears
         * at most once per token, so the list size is the token's document frequency.
         */
        final Map<String, List<Integer>> kbPosting = new HashMap<>();
        /**
         * Token count of each kb document, at least 1, used for BM25 length normalization.
         */
        final Map<Integer, Integer> kbDocLen = new HashMap<>();
        /**
         * Average kb document length; keeps 12.0 when there are no kb entries, otherwise set to
         * the real average but never below 4.0.
         */
        double avgKbLen = 12.0;
        LoadedVault(VaultMeta meta) { this.meta = meta; }
    }

    static VaultMeta meta(Context context) {
        return get(context).meta;
    }

    static List<MajorShelf> majors(Context context) {
        // Wrapped read-only so callers cannot change the shared cached list.
        return Collections.unmodifiableList(get(context).majors);
    }

    static List<CourseShelf> courses(Context context) {
        return Collections.unmodifiableList(get(context).courses);
    }

    /**
     * Null, empty or "all" returns every course including those with a zero count; a specific
     * major returns a new modifiable list holding only its courses with count above zero, in asset
     * order.
     */
    static List<CourseShelf> coursesForMajor(Context context, String majorId) {
        LoadedVault v = get(context);
        if (majorId == null || majorId.isEmpty() || "all".equals(majorId)) {
            return Collections.unmodifiableList(v.courses);
        }
        List<CourseShelf> filtered = new ArrayList<>();
        for (CourseShelf c : v.courses) {
            if (majorId.equals(c.majorId) && c.count > 0) filtered.add(c);
        }
        return filtered;
    }

    static SourceEntry findSourceById(Context context, String id) {
        if (context == null || id == null || id.isEmpty()) return null;
        return get(context).byId.get(id);
    }

    /**
     * Counts sources per non-empty sub-course of one course and returns them ordered by count
     * descending, then name ascending; for example counts {B:3, A:3, C:5} come back as C, A, B.
     */
    static Map<String, Integer> subCoursesFor(Context context, String courseId) {
        LoadedVault v = get(context);
        Map<String, Integer> map = new HashMap<>();
        // Whole-catalog and major-level scopes have no sub-courses, so they get an empty map
        // without scanning the sources.
        if (courseId == null || courseId.isEmpty() || "all".equals(courseId) || courseId.startsWith("major:")) {
            return new LinkedHashMap<>();
        }
        for (SourceEntry entry : v.sources) {
            if (!courseId.equals(entry.courseId)) continue;
            if (entry.subCourse == null || entry.subCourse.isEmpty()) continue;
            map.put(entry.subCourse, map.getOrDefault(entry.subCourse, 0) + 1);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> {
            int byCount = Integer.compare(b.getValue(), a.getValue());
            return byCount != 0 ? byCount : a.getKey().compareTo(b.getKey());
        });
        Map<String, Integer> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : entries) {
            sorted.put(e.getKey(), e.getValue());
        }
        return sorted;
    }

    static final class ScopeStats {
        final int total;
        final int handwritten;
        final int slides;
        final int textbooks;
        final int exams;
        final int labs;
        final int solutions;
        final int summaries;
        final int seriesCount;
        final int englishCount;

        ScopeStats(int total, int handwritten, int slides, int textbooks, int exams, int labs,
                   int solutions, int summaries, int seriesCount, int englishCount) {
            this.total = total;
            this.handwritten = handwritten;
            this.slides = slides;
            this.textbooks = textbooks;
            this.exams = exams;
            this.labs = labs;
            this.solutions = solutions;
            this.summaries = summaries;
            this.seriesCount = seriesCount;
            this.englishCount = englishCount;
        }
    }

    /**
     * Recomputes counts by scanning every source in the chosen major, or all of them for null,
     * empty or "all"; one entry can land in several buckets, such as a handwritten exam counted in
     * both handwritten and exams.
     */
    static ScopeStats scopeStats(Context context, String majorId) {
        LoadedVault v = get(context);
        boolean allMajors = majorId == null || majorId.isEmpty() || "all".equals(majorId);
        int total = 0;
        int handwritten = 0;
        int slides = 0;
        int textbooks = 0;
        int exams = 0;
        int labs = 0;
        int solutions = 0;
        int summaries = 0;
        int english = 0;
        Map<String, Integer> seriesCount = new HashMap<>();
        for (SourceEntry entry : v.sources) {
            if (!allMajors && !majorId.equals(entry.majorId)) continue;
            total++;
            if ("handwritten".equals(entry.style)) handwritten++;
            if (isSlideEntry(entry)) slides++;
            // A source counts as a textbook when either its category or its style says so, so both
            // fields are checked.
            if ("textbook".equals(entry.cat) || "textbook".equals(entry.style)) textbooks++;
            if ("exam".equals(entry.cat)) exams++;
            if ("lab".equals(entry.cat)) labs++;
            if ("answer".equals(entry.cat) || "solution".equals(entry.cat)) solutions++;
            if ("summary".equals(entry.cat)) summaries++;
            if ("en".equals(entry.lang)) english++;
            if (entry.series != null && !entry.series.isEmpty()) {
                seriesCount.put(entry.series, seriesCount.getOrDefault(entry.series, 0) + 1);
            }
        }
        // seriesCount here is the number of distinct series names shared by at least two sources,
        // not a number of sources; series {A:3, B:1} gives 1.
        int seriesCourses = 0;
        for (Integer cnt : seriesCount.values()) {
            if (cnt != null && cnt >= 2) seriesCourses++;
        }
        return new ScopeStats(total, handwritten, slides, textbooks, exams, labs, solutions,
                summaries, seriesCourses, english);
    }

    /**
     * Same counts with no language filter.
     */
    static Map<String, Integer> styleCountsFor(Context context, String majorId, String subCourseId, String q) {
        return styleCountsFor(context, majorId, subCourseId, "all", q);
    }

    /**
     * Counts how many sources each style chip would show for the current major or course,
     * sub-course and query, with the keys matching the style values sourcesFor accepts.
     */
    static Map<String, Integer> styleCountsFor(Context context, String majorId, String subCourseId,
                                               String langFilter, String q) {
        // Fetched with style and language both "all" so every bucket is counted from the same
        // base, and with the default sort so no reordering is done.
        List<SourceEntry> base = sourcesFor(context, majorId, subCourseId, "all", "all", "default", q);
        // The "en" count is taken before the language filter is applied, so it shows how many
        // English sources exist in scope even while another language is selected.
        int englishN = 0;
        for (SourceEntry e : base) {
            if ("en".equals(e.lang)) englishN++;
        }
        if (langFilter != null && !langFilter.isEmpty() && !"all".equals(langFilter)) {
            List<SourceEntry> langScoped = new ArrayList<>(base.size());
            for (SourceEntry e : base) {
                // A missing language is treated as Persian, the same rule sourcesFor uses.
                String l = e.lang == null ? "fa" : e.lang;
                if (langFilter.equals(l)) langScoped.add(e);
            }
            base = langScoped;
        }
        Map<String, Integer> counts = new HashMap<>();
        Map<String, Integer> seriesCount = new HashMap<>();
        for (SourceEntry e : base) {
            if (e.series != null && !e.series.isEmpty()) {
                seriesCount.put(e.series, seriesCount.getOrDefault(e.series, 0) + 1);
            }
        }
        // Like scopeStats, counts distinct series with two or more members in the filtered set;
        // sources with no series do not count.
        int seriesOnly = 0;
        for (Integer cnt : seriesCount.values()) {
            if (cnt != null && cnt >= 2) seriesOnly++;
        }
        int handwritten = 0;
        int slides = 0;
        int textbooks = 0;
        int answers = 0;
        int labs = 0;
        int exams = 0;
        int summaries = 0;
        for (SourceEntry entry : base) {
            if ("handwritten".equals(entry.style)) handwritten++;
            if (isSlideEntry(entry)) slides++;
            if ("textbook".equals(entry.cat) || "textbook".equals(entry.style)) textbooks++;
            if ("answer".equals(entry.cat) || "solution".equals(entry.cat)) answers++;
            if ("lab".equals(entry.cat)) labs++;
            if ("exam".equals(entry.cat)) exams++;
            if ("summary".equals(entry.cat)) summaries++;
        }
        // "all" is the size after the language filter, while "en" is from before it.
        counts.put("all", base.size());
        counts.put("series_only", seriesOnly);
        counts.put("handwritten", handwritten);
        counts.put("animated_slides", slides);
        counts.put("textbook", textbooks);
        counts.put("answer_sol", answers);
        counts.put("lab", labs);
        counts.put("exam", exams);
        counts.put("summary", summaries);
        counts.put("en", englishN);
        return counts;
    }

    /**
     * Returns up to eight courses whose haystack contains every query token of two or more
     * characters, in asset order; a normalized query shorter than two characters returns an empty
     * list without loading the catalog.
     */
    static List<CourseShelf> matchingCourses(Context context, String query) {
        List<CourseShelf> out = new ArrayList<>();
        String needle = normalize(query);
        if (needle.length() < 2) return out;
        LoadedVault v = get(context);
        String[] parts = needle.split("\\s+");
        for (CourseShelf shelf : v.courses) {
            String hay = shelf.searchHaystack;
            boolean ok = true;
            for (String part : parts) {
                // One-character tokens are ignored; if every token is that short, every course
                // matches and the first eight are returned.
                if (part.length() < 2) continue;
                if (!hay.contains(part)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.add(shelf);
                if (out.size() >= 8) break;
            }
        }
        return out;
    }

    /**
     * Treats a source as slides when its style or category says so, or when its extension is one
     * of the presentation formats, compared case-insensitively.
     */
    private static boolean isSlideEntry(SourceEntry entry) {
        return "slides".equals(entry.style)
                || "animated_slides".equals(entry.style)
                || "slides".equals(entry.cat)
                || "pptx".equalsIgnoreCase(entry.ext)
                || "ppsx".equalsIgnoreCase(entry.ext)
                || "ppt".equalsIgnoreCase(entry.ext);
    }

    static List<SourceEntry> sourcesFor(Context context, String majorOrCourseId, String subCourseId, String q) {
        return sourcesFor(context, majorOrCourseId, subCourseId, "all", "all", "default", q);
    }

    /**
     * Same as the full overload with every language and the default order.
     */
    static List<SourceEntry> sourcesFor(Context context, String majorOrCourseId, String subCourseId,
                                        String style, String q) {
        return sourcesFor(context, majorOrCourseId, subCourseId, style, "all", "default", q);
    }

    /**
     * Applies scope, sub-course, language, style and query filters in that order, keeping asset
     * order, then optionally narrows series_only results and sorts; null, empty or "all" disables
     * a filter.
     */
    static List<SourceEntry> sourcesFor(Context context, String courseId, String subCourseId,
                                        String style, String lang, String sort, String q) {
        LoadedVault v = get(context);
        String needle = normalize(q);
        String[] parts = needle.isEmpty() ? null : needle.split("\\s+");
        // A course id of the form "major:<id>" switches to major scope, and substring(6) strips
        // the six-character prefix, so "major:chem" gives chem.
        boolean majorScope = courseId != null && courseId.startsWith("major:");
        String majorId = majorScope ? courseId.substring(6) : null;
        ArrayList<SourceEntry> out = new ArrayList<>();
        for (SourceEntry entry : v.sources) {
            if (majorScope) {
                if (!majorId.equals(entry.majorId)) continue;
            } else if (courseId != null && !courseId.isEmpty() && !"all".equals(courseId) && !courseId.equals(entry.courseId)) {
                continue;
            }
            if (subCourseId != null && !subCourseId.isEmpty() && !"all".equals(subCourseId)
                    && !subCourseId.equals(entry.subCourse)) continue;
            if (lang != null && !lang.isEmpty() && !"all".equals(lang)) {
                // A null source language counts as fa, so filtering for fa also returns sources
                // without a language.
                String el = entry.lang == null ? "fa" : entry.lang;
                if (!lang.equals(el)) continue;
            }
            if (style != null && !style.isEmpty() && !"all".equals(style)) {
                // Here series_only first keeps any source with a series; the pass after the loop
                // then drops series that have only one surviving member.
                if ("series_only".equals(style)) {
                    if (entry.series == null || entry.series.isEmpty()) continue;
                } else if ("handwritten".equals(style)) {
                    if (!"handwritten".equals(entry.style)) continue;
                } else if ("animated_slides".equals(style) || "slides".equals(style)) {
                    if (!isSlideEntry(entry)) continue;
                } else if ("slides_handout".equals(style)) {
                    // slides_handout accepts categories only, including software, and ignores the
                    // style field.
                    if (!"slides".equals(entry.cat) && !"handout".equals(entry.cat) && !"software".equals(entry.cat)) continue;
                } else if ("textbook".equals(style)) {
                    if (!"textbook".equals(entry.cat) && !"textbook".equals(entry.style)) continue;
                } else if ("answer_sol".equals(style)) {
                    if (!"answer".equals(entry.cat) && !"solution".equals(entry.cat)) continue;
                } else if (!style.equals(entry.cat) && !style.equals(entry.style)) {
                    continue;
                }
            }
            // Every query token of two or more characters must occur in the haystack; a query made
            // only of shorter tokens filters nothing.
            if (parts != null) {
                boolean match = true;
                for (String part : parts) {
                    if (part.length() < 2) continue;
                    if (!entry.searchHaystack.contains(part)) {
                        match = false;
                        break;
                    }
                }
                if (!match) continue;
            }
            out.add(entry);
        }
        // Counts members per series inside the already filtered result and keeps only entries
        // whose series has two or more; with a query matching A, A, B this returns just the two A
        // entries.
        if ("series_only".equals(style) && !out.isEmpty()) {
            Map<String, Integer> seriesCount = new HashMap<>();
            for (SourceEntry e : out) {
                if (e.series != null && !e.series.isEmpty()) {
                    seriesCount.put(e.series, seriesCount.getOrDefault(e.series, 0) + 1);
                }
            }
            List<SourceEntry> multiOnly = new ArrayList<>(out.size());
            for (SourceEntry e : out) {
                Integer c = e.series != null ? seriesCount.getOrDefault(e.series, 0) : 0;
                if (c != null && c >= 2) multiOnly.add(e);
            }
            out = new ArrayList<>(multiOnly);
        }
        // "default" or any unknown sort keeps the asset order; List.sort is stable, so ties keep
        // their relative asset order too.
        if (sort != null) {
            if ("pages_desc".equals(sort)) {
                out.sort((o1, o2) -> Integer.compare(o2.pages, o1.pages));
            } else if ("title_asc".equals(sort)) {
                out.sort((o1, o2) -> (o1.title == null ? "" : o1.title)
                        .compareTo(o2.title == null ? "" : o2.title));
            } else if ("size_asc".equals(sort)) {
                // Sizes of zero or below are treated as the largest possible value, so entries
                // with unknown size sort after all known sizes.
                out.sort((o1, o2) -> Long.compare(o1.sizeBytes <= 0 ? Long.MAX_VALUE : o1.sizeBytes,
                        o2.sizeBytes <= 0 ? Long.MAX_VALUE : o2.sizeBytes));
            }
        }
        return out;
    }

    /**
     * Prefers the app's external files directory for "library" and falls back to the internal
     * files directory when external storage is not available; mkdirs ensures callers can write
     * into it.
     */
    static File cacheDir(Context context) {
        File dir = context.getApplicationContext().getExternalFilesDir("library");
        if (dir == null) dir = new File(context.getApplicationContext().getFilesDir(), "library");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    static File thumbCacheFile(Context context, SourceEntry entry) {
        // Thumbnails live in a versioned subfolder, so files in a folder with another name are
        // never read.
        File thumbsDir = new File(cacheDir(context), "thumbs_v4");
        if (!thumbsDir.isDirectory()) thumbsDir.mkdirs();
        return new File(thumbsDir, entry.id + ".webp");
    }

    static File cachedLocalFile(Context context, SourceEntry entry) {
        return new File(cacheDir(context), entry.id + "." + entry.ext);
    }

    /**
     * Edits go to an edited subfolder named by source id; an xls source is stored as xlsx, and a
     * source with no extension gets a bare id file name.
     */
    static File editedLocalFile(Context context, SourceEntry entry) {
        File editedDir = new File(cacheDir(context), "edited");
        if (!editedDir.isDirectory()) editedDir.mkdirs();
        String ext = "xls".equalsIgnoreCase(entry.ext) ? "xlsx" : (entry.ext == null ? "" : entry.ext);
        return new File(editedDir, ext.isEmpty() ? entry.id : entry.id + "." + ext);
    }

    /**
     * Picks where to write a saved file: under an edited folder when the source sits directly in a
     * folder named library, beside the source when the extension changes, otherwise the source
     * itself; for example library/abc.docx with "PDF" gives library/edited/abc.pdf.
     */
    static File saveTargetForFile(File sourceFile, String requestedExt) {
        if (sourceFile == null) return null;
        String name = sourceFile.getName();
        int dot = name.lastIndexOf('.');
        // A leading dot at index 0 counts as part of the name, so ".notes" has base ".notes" and
        // no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String originalExt = dot > 0 ? name.substring(dot + 1) : "";
        String ext = requestedExt == null || requestedExt.trim().isEmpty()
                ? originalExt
                : requestedExt.trim().toLowerCase(Locale.ROOT);
        // A requested ".PDF" becomes "pdf": it is trimmed and lowercased first, then the dot is
        // stripped.
        if (ext.startsWith(".")) ext = ext.substring(1);
        File parent = sourceFile.getParentFile();
        if (parent != null && "library".equals(parent.getName())) {
            File editedDir = new File(parent, "edited");
            if (!editedDir.isDirectory()) editedDir.mkdirs();
            return new File(editedDir, base + (ext.isEmpty() ? "" : "." + ext));
        }
        if (!ext.isEmpty() && !ext.equalsIgnoreCase(originalExt)) {
            return new File(parent, base + "." + ext);
        }
        return sourceFile;
    }

    /**
     * A local edit wins over the downloaded copy once it is larger than 64 bytes; smaller files
     * are treated as absent.
     */
    static File resolveOpenFile(Context context, SourceEntry entry) {
        File edited = editedLocalFile(context, entry);
        if (edited.isFile() && edited.length() > 64) return edited;
        return cachedLocalFile(context, entry);
    }

    static File cachedLocalMd(Context context, SourceEntry entry) {
        return new File(cacheDir(context), entry.id + ".md");
    }

    /**
     * An edited copy larger than 64 bytes always counts as cached; otherwise the download must be
     * larger than 64 bytes and, when the catalog knows the size, within 32 bytes of it.
     */
    static boolean isCached(Context context, SourceEntry entry) {
        if (context == null || entry == null) return false;
        File edited = editedLocalFile(context, entry);
        if (edited.isFile() && edited.length() > 64) return true;
        File file = cachedLocalFile(context, entry);
        if (!file.isFile() || file.length() <= 64) return false;
        return entry.sizeBytes <= 0 || Math.abs(file.length() - entry.sizeBytes) <= 32;
    }

    /**
     * Delivers a thumbnail bitmap through onLoaded from memory, then the disk cache, then each
     * library server in turn; a memory hit calls back synchronously on the caller's thread, other
     * results are posted to the main thread, and nothing is called when every step fails.
     */
    static void loadThumbnailAsync(Context context, SourceEntry entry, Consumer<Bitmap> onLoaded) {
        if (context == null || entry == null || !entry.hasThumb || onLoaded == null) return;
        Bitmap memory = THUMB_MEM.get(entry.id);
        if (memory != null && !memory.isRecycled()) {
            onLoaded.accept(memory);
            return;
        }
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        THUMB_EXEC.execute(() -> {
            Bitmap decoded = null;
            try {
                File cache = thumbCacheFile(app, entry);
                // Files of 120 bytes or less are skipped as incomplete or empty downloads.
                if (cache.isFile() && cache.length() > 120) {
                    decoded = BitmapFactory.decodeFile(cache.getAbsolutePath());
                }
                if (decoded != null) {
                    THUMB_MEM.put(entry.id, decoded);
                    final Bitmap ready = decoded;
                    MAIN.post(() -> onLoaded.accept(ready));
                    return;
                }
                // The cloud endpoint and token are read once per load and used only for the base
                // that equals that endpoint.
                JazveSocialClient client = new JazveSocialClient(app);
                String cloudBase = client.endpoint();
                String cloudToken = client.activeToken();
                List<String> bases = libraryBaseUrls(app);
                for (String base : bases) {
                    java.net.HttpURLConnection http = null;
                    try {
                        URL url = new URL(base + "/v1/library/thumb/" + entry.id);
                        http = (java.net.HttpURLConnection) url.openConnection();
                        // Redirects are not followed, so a server redirect is a non-200 response
                        // and the next base is tried.
                        http.setInstanceFollowRedirects(false);
                        http.setConnectTimeout(1500);
                        http.setReadTimeout(3000);
                        // The custom socket factory and bearer token apply only to the configured
                        // cloud endpoint, never to the user-configured or development bases.
                        if (!cloudBase.isEmpty() && base.equals(cloudBase)) {
                            if (http instanceof javax.net.ssl.HttpsURLConnection) {
                                ((javax.net.ssl.HttpsURLConnection) http)
                                        .setSSLSocketFactory(client.socketFactoryForEndpoint());
                            }
                            if (!cloudToken.isEmpty()) {
                                http.setRequestProperty("Authorization", "Bearer " + cloudToken);
                            }
                        }
                        if (http.getResponseCode() != 200) continue;
                        // The body is written to a temporary file in the thumbs folder and renamed
                        // into place only when large enough, so a partial download never appears
                        // under the cache name.
                        File temp = new File(cache.getParentFile(), entry.id + ".tmp");
                        try (InputStream in = http.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) >= 0) {
                                out.write(buffer, 0, n);
                            }
                        }
                        // A body of 120 bytes or less is discarded and the next base is tried.
                        if (temp.length() <= 120) {
                            temp.delete();
                            continue;
                        }
                        temp.renameTo(cache);
                        decoded = BitmapFactory.decodeFile(cache.getAbsolutePath());
                        // An undecodable file stays on disk, but the loop moves on to the next
                        // base instead of stopping.
                        if (decoded != null) break;
                    } catch (Exception ignored) {
                    } finally {
                        if (http != null) http.disconnect();
                    }
                }
                if (decoded != null) {
                    // Successful downloads are also kept in memory, so later calls for the same id
                    // skip both disk and network.
                    THUMB_MEM.put(entry.id, decoded);
                    final Bitmap ready = decoded;
                    MAIN.post(() -> onLoaded.accept(ready));
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Returns candidate library servers in priority order: the user-set URL from preferences, then
     * the cloud endpoint when configured, then two fixed local development addresses only in
     * debuggable builds, skipping duplicates.
     */
    static List<String> libraryBaseUrls(Context context) {
        List<String> out = new ArrayList<>();
        if (context == null) return out;
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("jozvesho_prefs", Context.MODE_PRIVATE);
        String configured = prefs.getString("library_base_url", "").trim();
        if (!configured.isEmpty()) {
            // Trailing slashes are stripped so appending paths that start with a slash never
            // doubles them.
            String b = configured.replaceAll("/+$", "");
            if (!b.isEmpty()) out.add(b);
        }
        JazveSocialClient client = new JazveSocialClient(app);
        if (client.configured()) {
            String cloud = client.endpoint();
            if (!cloud.isEmpty() && !out.contains(cloud)) out.add(cloud);
        }
        boolean debuggable = (app.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) {
            if (!out.contains("http://127.0.0.1:8765")) out.add("http://127.0.0.1:8765");
            if (!out.contains("http://10.0.2.2:8765")) out.add("http://10.0.2.2:8765");
        }
        return out;
    }

    /**
     * Appends glossary pairs to the given JSON term list in place: nothing is added once it holds
     * 45 or more, at most 12 are added per call, and adding stops when the list reaches 50.
     */
    static void enrichGlossary(Context context, String question, JSONArray terms) {
        if (context == null || terms == null) return;
        if (terms.length() >= 45) return;
        LoadedVault v = get(context);
        if (v.glossary.isEmpty()) return;
        String q = normalize(question);
        Set<String> present = new HashSet<>();
        for (int i = 0; i < terms.length(); i++) {
            JSONObject o = terms.optJSONObject(i);
            // English terms already in the list are compared lowercased, so existing entries are
            // not added again in another letter case.
            if (o != null) present.add(o.optString("en").toLowerCase(Locale.ROOT));
        }
        int added = 0;
        for (String[] row : v.glossary) {
            if (added >= 12 || terms.length() >= 50) break;
            String enKey = row[0].toLowerCase(Locale.ROOT);
            if (present.contains(enKey)) continue;
            // A row qualifies when the question is empty, contains the English term or the
            // normalized Persian term, or when the English term has five or more characters, so
            // long terms are added even if not mentioned.
            boolean mentioned = q.isEmpty()
                    || q.contains(enKey) || q.contains(normalize(row[1])) || row[0].length() >= 5;
            if (!mentioned) continue;
            try {
                terms.put(new JSONObject().put("en", row[0]).put("fa", row[1]));
                present.add(enKey);
                added++;
            } catch (Exception ignored) {
            }
        }
    }

    // Ranks the bundled kb entries against the prompt context with BM25 and may append
    // the best snippet from a live library server, all within a character budget.
    static String buildTokenBudgetedPromptAnchor(
            Context context,
            String friendlyMajor,
            String friendlyDegree,
            String friendlySubjects,
            String question,
            boolean english,
            int maxChars
    ) {
        LoadedVault v = get(context);
        if (v.kbEntries.isEmpty()) return "";

        // The budget is clamped to 240 to 1100 characters, so maxChars of 100 becomes 240 and 5000
        // becomes 1100.
        int budget = Math.max(240, Math.min(1100, maxChars));
        String joined = (friendlyMajor == null ? "" : friendlyMajor) + " "
                + (friendlyDegree == null ? "" : friendlyDegree) + " "
                + (friendlySubjects == null ? "" : friendlySubjects) + " "
                + (question == null ? "" : question);
        List<String> tokens = tokenize(joined);
        if (tokens.isEmpty()) return "";

        final double k1 = 1.2;
        final double b = 0.75;
        final double avgdl = v.avgKbLen;
        final int n = v.kbEntries.size();
        Map<Integer, Double> scores = new HashMap<>();
        // Each distinct token is scored once, so repeating a word in the question does not raise
        // its weight.
        for (String token : new LinkedHashSet<>(tokens)) {
            List<Integer> posting = v.kbPosting.get(token);
            if (posting == null || posting.isEmpty()) continue;
            double df = posting.size();
            // A smoothed IDF that stays positive; with 10 entries, a token in 1 entry gives ln(1 +
            // 9.5/1.5) ≈ 1.99, while one in 9 entries gives ln(1 + 1.5/9.5) ≈ 0.15.
            double idf = Math.log(1.0 + ((n - df + 0.5) / (df + 0.5)));
            for (int idx : posting) {
                int dl = v.kbDocLen.getOrDefault(idx, 12);
                // Term frequency is fixed at 1 because postings only record presence; for a
                // document of average length the fraction is 2.2/2.2, so its score equals the IDF.
                double tf = 1.0;
                double denom = tf + k1 * (1.0 - b + b * (dl / avgdl));
                double s = idf * ((tf * (k1 + 1.0)) / denom);
                scores.put(idx, scores.getOrDefault(idx, 0.0) + s);
            }
        }

        List<Map.Entry<Integer, Double>> ranked = new ArrayList<>(scores.entrySet());
        ranked.sort((x, y) -> Double.compare(y.getValue(), x.getValue()));
        // Returns nothing unless the best entry scores at least 0.8, so a match on only very
        // common tokens does not produce an anchor.
        if (ranked.isEmpty() || ranked.get(0).getValue() < 0.8) return "";

        StringBuilder sb = new StringBuilder();
        sb.append(english
                ? "Verified University Reference Anchor (BM25 local; zero search tokens):\n"
                : "منابع معتبر دانشگاهی مرتبط (بازیابی محلی BM25 با بودجه محدود):\n");
        int selected = 0;
        for (Map.Entry<Integer, Double> row : ranked) {
            // At most the two highest-scoring entries are emitted; each line is "- " plus the
            // entry text cut to 257 characters and an ellipsis.
            if (selected >= 2) break;
            KbEntry e = v.kbEntries.get(row.getKey());
            String fa = "- " + e.fa;
            if (fa.length() > 260) fa = fa.substring(0, 257) + "...";
            // Stops at the first line that would exceed the budget, so a lower-ranked shorter line
            // is never used instead.
            if (sb.length() + fa.length() + 1 > budget) break;
            sb.append(fa).append('\n');
            selected++;
        }

        // A live snippet is requested only when more than 140 characters remain, and is capped at
        // 240 or the remainder minus 24, whichever is smaller.
        int remaining = budget - sb.length();
        if (remaining > 140) {
            String live = fetchBestLiveVaultSnippet(context, joined, Math.min(240, remaining - 24));
            if (!live.isEmpty()) {
                sb.append("- ").append(live).append('\n');
                selected++;
            }
        }
        // This can only be reached with nothing selected when the live fetch returned empty, and
        // the header alone is not returned.
        if (selected == 0) return "";

        String out = sb.toString().trim();
        // A final guard trims to budget minus one and adds an ellipsis, so the result can run two
        // characters over the budget.
        if (out.length() > budget) out = out.substring(0, Math.max(0, budget - 1)) + "...";
        return out;
    }

    /**
     * Sends the question, cut to 110 characters, to each library server's search endpoint with
     * short timeouts and returns the top hit as "[title] snippet" within maxChars, or an empty
     * string; a maxChars below 80 skips the network entirely.
     */
    private static String fetchBestLiveVaultSnippet(Context context, String question, int maxChars) {
        if (context == null || question == null || question.trim().isEmpty()) return "";
        if (maxChars < 80) return "";

        String q = question.trim();
        if (q.length() > 110) q = q.substring(0, 110);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        JazveSocialClient client = new JazveSocialClient(app);
        String cloudBase = client.endpoint();
        String cloudToken = client.activeToken();
        List<String> bases = libraryBaseUrls(app);
        for (String base : bases) {
            java.net.HttpURLConnection http = null;
            try {
                String encoded = URLEncoder.encode(q, "UTF-8");
                URL url = new URL(base + "/v1/library/search?q=" + encoded);
                http = (java.net.HttpURLConnection) url.openConnection();
                http.setInstanceFollowRedirects(false);
                http.setConnectTimeout(600);
                http.setReadTimeout(900);

                if (!cloudBase.isEmpty() && base.equals(cloudBase)) {
                    if (http instanceof javax.net.ssl.HttpsURLConnection) {
                        ((javax.net.ssl.HttpsURLConnection) http)
                                .setSSLSocketFactory(client.socketFactoryForEndpoint());
                    }
                    if (!cloudToken.isEmpty()) {
                        http.setRequestProperty("Authorization", "Bearer " + cloudToken);
                    }
                }

                // Non-200 responses and any thrown exception move on to the next base.
                if (http.getResponseCode() != 200) continue;
                try (InputStream in = http.getInputStream();
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] data = new byte[4096];
                    int n;
                    while ((n = in.read(data)) >= 0) {
                        buffer.write(data, 0, n);
                    }
                    JSONObject root = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
                    JSONArray hits = root.optJSONArray("hits");
                    // The first base that answers 200 settles the result: empty hits return an
                    // empty string without asking the remaining bases.
                    if (hits == null || hits.length() <= 0) return "";
                    JSONObject top = hits.optJSONObject(0);
                    if (top == null) return "";
                    String title = top.optString("title", "").trim();
                    String snippet = top.optString("snippet", "");
                    // Runs of whitespace, including newlines, collapse to single spaces so the
                    // snippet fits on one prompt line.
                    snippet = snippet.replaceAll("\\s+", " ").trim();
                    if (snippet.isEmpty()) return "";
                    String line = (title.isEmpty() ? "" : "[" + title + "] ") + snippet;
                    if (line.length() > maxChars) {
                        line = line.substring(0, Math.max(0, maxChars - 3)) + "...";
                    }
                    return line;
                }
            } catch (Exception ignored) {
            } finally {
                if (http != null) http.disconnect();
            }
        }
        return "";
    }

    /**
     * Fast path reads the volatile field without locking; only when it is still null does a caller
     * enter the synchronized loader, which checks again before parsing.
     */
    static LoadedVault get(Context context) {
        LoadedVault v = cached;
        if (v != null) return v;
        return loadLocked(context);
    }

    /**
     * Parses the asset once under the class lock; a null context or any parse or read failure
     * returns an empty vault without storing it, so the next call tries to load again.
     */
    private static synchronized LoadedVault loadLocked(Context context) {
        if (cached != null) return cached;
        if (context == null) {
            return new LoadedVault(new VaultMeta(0, 0, 0, 0, 0, 0));
        }
        // The whole asset is read into memory and decoded as UTF-8 before JSON parsing.
        try (InputStream in = context.getApplicationContext().getAssets().open("knowledge-library.json");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            int n;
            while ((n = in.read(data)) >= 0) {
                buffer.write(data, 0, n);
            }
            String json = buffer.toString(java.nio.charset.StandardCharsets.UTF_8.name());
            JSONObject root = new JSONObject(json);
            JSONObject m = root.optJSONObject("meta");
            LoadedVault vault = new LoadedVault(
                    m == null ? new VaultMeta(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                            : new VaultMeta(
                            m.optInt("totalFiles", 0),
                            m.optInt("totalChunks", 0),
                            m.optInt("totalPages", 0),
                            m.optInt("coursesCount", 0),
                            m.optInt("handwrittenCount", 0),
                            m.optInt("animatedDecks", 0),
                            m.optInt("totalWorks", 0),
                            m.optInt("totalLinks", 0),
                            m.optInt("textbookCount", 0),
                            m.optInt("examCount", 0),
                            m.optInt("labCount", 0),
                            m.optInt("solutionCount", 0),
                            m.optInt("summaryCount", 0)));
            JSONArray majorsArray = root.optJSONArray("majors");
            if (majorsArray != null) {
                for (int i = 0; i < majorsArray.length(); i++) {
                    JSONObject mo = majorsArray.optJSONObject(i);
                    if (mo == null) continue;
                    vault.majors.add(new MajorShelf(
                            mo.optString("id"),
                            mo.optString("title"),
                            mo.optString("subtitle"),
                            mo.optString("icon", "STUDY_BOOK"),
                            mo.optInt("count", 0),
                            mo.optInt("courseCount", 0)));
                }
            }
            // Course titles collected here fill in sources that lack their own courseTitle, so
            // courses must be parsed before sources.
            Map<String, String> courseTitles = new HashMap<>();
            JSONArray coursesArray = root.optJSONArray("courses");
            if (coursesArray != null) {
                for (int i = 0; i < coursesArray.length(); i++) {
                    JSONObject o = coursesArray.optJSONObject(i);
                    if (o == null) continue;
                    String cid = o.optString("id");
                    String title = o.optString("title");
                    courseTitles.put(cid, title);
                    vault.courses.add(new CourseShelf(cid, title, o.optString("subtitle"),
                            o.optString("icon", "FLASK"), o.optInt("count", 0),
                            o.optString("majorId", "chem"), o.optString("majorTitle", "شیمی و علوم پایه"),
                            o.optInt("subCourseCount", 0),
                            o.optInt("seriesCount", 0),
                            o.optInt("handwrittenCount", 0),
                            o.optInt("slidesCount", 0),
                            o.optInt("textbookCount", 0),
                            o.optInt("examCount", 0),
                            o.optInt("labCount", 0),
                            o.optInt("solutionCount", 0)));
                }
            }

            JSONArray sourcesArray = root.optJSONArray("sources");
            if (sourcesArray != null) {
                for (int i = 0; i < sourcesArray.length(); i++) {
                    JSONObject o = sourcesArray.optJSONObject(i);
                    if (o == null) continue;
                    List<ResourceLink> links = new ArrayList<>();
                    JSONArray linkArr = o.optJSONArray("links");
                    if (linkArr != null) {
                        for (int j = 0; j < linkArr.length(); j++) {
                            JSONObject lo = linkArr.optJSONObject(j);
                            if (lo == null) continue;
                            String to = lo.optString("to", "");
                            // Links without a target id are skipped so every stored link points
                            // somewhere.
                            if (to.isEmpty()) continue;
                            links.add(new ResourceLink(
                                    to,
                                    lo.optString("rel", ""),
                                    lo.optString("label", ""),
                                    lo.optString("targetTitle", "")));
                        }
                    }
                    String cid = o.optString("courseId", "gen");
                    String resolvedCourse = o.optString("courseTitle", "");
                    if (resolvedCourse.isEmpty()) {
                        // A source whose course is not in the courses array, or has no title, gets
                        // a generic fallback title.
                        resolvedCourse = courseTitles.getOrDefault(cid, "منابع دانشگاهی");
                    }
                    SourceEntry entry = new SourceEntry(
                            o.optString("id"),
                            o.optString("title"),
                            cid,
                            resolvedCourse,
                            o.optString("majorId", "chem"),
                            o.optString("majorTitle", "شیمی و علوم پایه"),
                            o.optString("subCourse", ""),
                            o.optString("cat", "handout"),
                            o.optString("style", "typed"),
                            o.optString("lang", "fa"),
                            o.optString("author", ""),
                            o.optString("series", ""),
                            o.optInt("seriesOrder", 0),
                            o.optString("ext", "pdf"),
                            o.optInt("pages", 1),
                            o.optLong("sizeBytes", 0),
                            o.optString("relPath", ""),
                            o.optString("mdRelPath", ""),
                            o.optBoolean("hasMd", false),
                            o.optBoolean("hasThumb", false),
                            toList(o.optJSONArray("chapters")),
                            o.optString("workId", ""),
                            o.optInt("workOrder", 0),
                            o.optString("orphanWarning", ""),
                            o.optInt("mergedFromCount", 0),
                            links);
                    vault.sources.add(entry);
                    // A later source with a duplicate id replaces the earlier one in byId, while
                    // both stay in the sources list.
                    if (entry.id != null && !entry.id.isEmpty()) {
                        vault.byId.put(entry.id, entry);
                    }
                }
            }

            // Builds the in-memory BM25 index: per-entry token counts and token posting lists.
            int kbTokenTotal = 0;
            JSONArray kbArray = root.optJSONArray("kbEntries");
            if (kbArray != null) {
                for (int i = 0; i < kbArray.length(); i++) {
                    JSONObject o = kbArray.optJSONObject(i);
                    if (o == null) continue;
                    List<String> triggers = toList(o.optJSONArray("triggers"));
                    String fa = o.optString("fa", "");
                    String sourceTag = o.optString("source", "");
                    vault.kbEntries.add(new KbEntry(
                            o.optString("id"),
                            o.optString("disc", "chem"),
                            sourceTag,
                            triggers,
                            fa));
                    // A kb document's text for indexing is its source tag, triggers and Persian
                    // text joined, so a query can match any of them.
                    List<String> toks = tokenize(sourceTag + " " + String.join(" ", triggers) + " " + fa);
                    // At least 1 so an entry with no tokens still gets a positive length.
                    int len = Math.max(1, toks.size());
                    vault.kbDocLen.put(i, len);
                    kbTokenTotal += toks.size();
                    // Deduplicating per entry keeps each entry once per posting list, which makes
                    // the list size the document frequency.
                    Set<String> uniq = new HashSet<>(toks);
                    for (String tok : uniq) {
                        vault.kbPosting.computeIfAbsent(tok, k -> new ArrayList<>()).add(i);
                    }
                }
            }
            if (!vault.kbEntries.isEmpty()) {
                // The average counts raw tokens over all entries and is floored at 4.0 so very
                // short catalogs do not inflate length penalties.
                vault.avgKbLen = Math.max(4.0, kbTokenTotal / (double) vault.kbEntries.size());
            }
            JSONArray glossaryArray = root.optJSONArray("glossary");
            if (glossaryArray != null) {
                for (int i = 0; i < glossaryArray.length(); i++) {
                    JSONArray row = glossaryArray.optJSONArray(i);
                    // Rows that are not arrays or have fewer than two cells are skipped, so every
                    // stored row has an index 0 and 1.
                    if (row == null || row.length() < 2) continue;
                    vault.glossary.add(new String[]{row.optString(0), row.optString(1)});
                }
            }
            // Published only after every list and index is complete, so readers of cached never
            // see a partly built vault.
            cached = vault;
            return vault;
        } catch (Exception e) {
            return new LoadedVault(new VaultMeta(0, 0, 0, 0, 0, 0));
        }
    }

    /**
     * Converts a JSON array to trimmed strings, dropping empty ones; a missing array gives an
     * empty modifiable list.
     */
    private static List<String> toList(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String value = arr.optString(i, "").trim();
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    /**
     * Lowercases with the root locale, maps Arabic yeh and kaf to their Persian forms, turns
     * zero-width non-joiners into spaces and collapses whitespace, so catalog text and queries
     * compare consistently.
     */
    static String normalize(String text) {
        if (text == null) return "";
        String value = text.toLowerCase(Locale.ROOT);
        value = value.replace('ي', 'ی').replace('ك', 'ک');
        value = value.replace("\u200c", " ");
        value = value.replaceAll("\\s+", " ").trim();
        return value;
    }

    /**
     * Extracts normalized tokens in text order, keeping duplicates, and drops three fixed Persian
     * words so they neither index kb entries nor score queries.
     */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null || text.isEmpty()) return tokens;
        String normalized = normalize(text);
        Matcher m = TOKEN_RE.matcher(normalized);
        while (m.find()) {
            String tok = m.group();
            if (tok.length() < 2) continue;
            if ("فصل".equals(tok) || "جزوه".equals(tok) || "صفحه".equals(tok)) continue;
            tokens.add(tok);
        }
        return tokens;
    }
}
