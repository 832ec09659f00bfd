package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task-aware model routing, academic quality gating, duplicate-call cache,
 * and Gemini token accounting for Jozvesho's hybrid model strategy.
 */
final class SmartModelRouter {

    private static final String PREFS = "jozvesho-cloud-api";
    private static final String KEY_POWER_MODE = "smart_power_mode";

    private static final String KEY_DAY_TOKENS = "usage_day_tokens";
    private static final String KEY_DAY_CALLS = "usage_day_calls";
    private static final String KEY_DAY_UNKNOWN = "usage_day_unknown";
    private static final String KEY_DAY_MODELS = "usage_day_models";
    private static final String KEY_LEDGER_DAY = "usage_ledger_day";
    private static final String KEY_TOTAL_TOKENS = "usage_total_tokens";
    private static final String KEY_DAY_SAVED = "usage_day_saved";
    private static final String KEY_TOTAL_SAVED = "usage_total_saved";
    private static final String KEY_DAY_COST_MICROS = "usage_day_cost_micros";
    private static final String KEY_TOTAL_COST_MICROS = "usage_total_cost_micros";
    private static final String KEY_LAST_BRAIN_MODEL = "usage_last_brain_model";
    private static final String KEY_LAST_BRAIN_DISCOUNT = "usage_last_brain_discount";

    static final String WRITER_MODEL = "gemini-3.8-flash";
    static final String ECONOMY_MODEL = "gemini-3.5-flash-lite";
    private static final long CACHE_TTL_MS = 14L * 24L * 60L * 60L * 1000L;
    private static final int MAX_CACHE_ENTRIES = 24;

    private static final String[] ULTRA_BUDGET_QUIZ_CHAIN = {
            ECONOMY_MODEL, "gemini-3-6-flash", "gemini-2.5-flash", "gemini-3-flash-preview",
            "gemini-3.1-flash-lite", "gemini-2.5-flash-lite",
            "gemma-4-26b-a4b-it", "glm-4.7-flash", "qwen-3-8-27b"
    };

    private static final String[] LITE_FIRST_CHAIN = {
            ECONOMY_MODEL, "gemini-3-6-flash", "gemini-3-5-flash-lite", "gemini-2.5-flash",
            "gemini-3-flash-preview", "gemini-4-hydrogen", "gemini-3.1-flash-lite",
            "gemini-2.5-flash-lite", "gemini-3.8-flash", "gemini-3.7-flash",
            "gemini-3.6-flash", "gemma-4-26b-a4b-it"
    };

    private static final String[] FLASH_STRONG_CHAIN = {
            "gemini-3-flash-preview", "gemini-3-6-flash", "gemini-2.5-flash", "gemini-4-hydrogen",
            WRITER_MODEL, "gemini-3.6-flash", "gemini-3.7-flash",
            "gemini-3.5-flash", "gemini-3-5-flash-lite", "gemma-4-26b-a4b-it"
    };

    enum TaskType {
        ORAL_TUTOR_TURN,
        HANDOUT_QA,
        EXAM_DESIGN,
        DEFENSE_EVAL,
        PODCAST_SCRIPT,
        HOMEWORK_SOLVER,
        PAPER_STUDIO,
        SLIDE_DECK,
        DOCUMENT_EXTRACTION,
        AUDIO_TRANSCRIPTION,
        LECTURE_AUDIO_CHAPTER,
        WHITEBOARD_VISION,
        STAGE2_AUDIT
    }

    enum Mode {
        SMART_HYBRID("smart_hybrid", "هوشمند متعادل (پیشنهادی)", "Smart Hybrid (Recommended)"),
        ECO_SAVER("eco_saver", "اقتصادی و سریع", "Economy & Fast"),
        ULTRA_TEXTBOOK("ultra_textbook", "کتاب درسی حداکثری", "Ultra Textbook");

        final String key;
        final String labelFa;
        final String labelEn;
        Mode(String key, String labelFa, String labelEn) {
            this.key = key;
            this.labelFa = labelFa;
            this.labelEn = labelEn;
        }

        static Mode fromKey(String key) {
            if (key == null) return SMART_HYBRID;
            for (Mode mode : values()) {
                if (mode.key.equalsIgnoreCase(key.trim())) return mode;
            }
            return SMART_HYBRID;
        }
    }

    static final class Route {
        final List<String> modelChain;
        final int thinkingBudget;
        final int maxOutputTokens;
        final double temperature;
        final boolean litePreferred;
        final boolean interactive;
        String avoidFamilyModel;
        boolean transcribeOnly;
        boolean academicHandout;
        boolean structuredChapter;
        TaskType taskType;

        Route(List<String> chain, int thinking, int maxOut, double temperature, boolean lite) {
            this(chain, thinking, maxOut, temperature, lite, false);
        }

        Route(List<String> chain, int thinking, int maxOut, double temperature, boolean lite, boolean interactive) {
            this.modelChain = chain;
            this.thinkingBudget = thinking;
            this.maxOutputTokens = maxOut;
            this.temperature = temperature;
            this.litePreferred = lite;
            this.interactive = interactive;
        }
    }

    static final class QualityReport {
        final int score;
        final boolean hasCriticalGap;
        final List<String> deficits;

        QualityReport(int score, boolean hasCriticalGap, List<String> deficits) {
            this.score = score;
            this.hasCriticalGap = hasCriticalGap;
            this.deficits = deficits;
        }

        boolean shouldRunStage2(Mode mode) {
            if (mode == Mode.ULTRA_TEXTBOOK) {
                return score < 86 || hasCriticalGap;
            }
            if (mode == Mode.ECO_SAVER) {
                return score < 58 || hasCriticalGap;
            }
            return score < 76 || hasCriticalGap;
        }

        String buildTargetedAddon(boolean english) {
            if (deficits == null || deficits.isEmpty()) return "";
            StringBuilder addon = new StringBuilder();
            addon.append(english
                    ? "\nTARGETED REVIEW: preserve all source-backed material. Address a deficit only when the lecture or attached source supports it; otherwise omit that optional item. Never invent facts, examples, comparisons, exam cues, quiz questions, or glossary terms.\n"
                    : "\nبازبینی هدفمند: همه مطالب دارای شاهد را حفظ کن. فقط وقتی گفتار یا پیوست پشتوانه دارد موردی را کامل کن؛ در غیر این صورت آن مورد اختیاری را حذف کن. واقعیت، مثال، مقایسه، نکته امتحانی، پرسش یا اصطلاح بدون شاهد نساز.\n");
            for (String deficit : deficits) addon.append("- ").append(deficit).append("\n");
            return addon.toString();
        }
    }

    private SmartModelRouter() {
    }

    static Mode savedMode(Context context) {
        if (context == null) return Mode.SMART_HYBRID;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return Mode.fromKey(preferences.getString(KEY_POWER_MODE, Mode.SMART_HYBRID.key));
    }

    static void saveMode(Context context, Mode mode) {
        if (context == null || mode == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_POWER_MODE, mode.key)
                .apply();
    }

    static Route routeFor(Context context,
                          TaskType taskType,
                          String preferredModel,
                          int irreplaceableSourceCount,
                          boolean userForcedHeavy) {
        return routeFor(savedMode(context), taskType, preferredModel,
                irreplaceableSourceCount, userForcedHeavy);
    }

    static Route routeFor(Mode mode,
                          TaskType taskType,
                          String preferredModel,
                          int irreplaceableSourceCount,
                          boolean userForcedHeavy) {
        Route route = routeForInternal(mode, taskType, preferredModel,
                irreplaceableSourceCount, userForcedHeavy);
        route.taskType = taskType;
        return route;
    }

    private static Route routeForInternal(Mode mode,
                                          TaskType taskType,
                                          String preferredModel,
                                          int irreplaceableSourceCount,
                                          boolean userForcedHeavy) {
        Mode effectiveMode = mode == null ? Mode.SMART_HYBRID : mode;

        switch (taskType) {
            case DOCUMENT_EXTRACTION:
                return new Route(buildChain(LITE_FIRST_CHAIN, null), 0, 16384, 0.1, true);
            case AUDIO_TRANSCRIPTION:
                return new Route(buildChain(LITE_FIRST_CHAIN, null), 0, 8192, 0.1, true, true);
            case WHITEBOARD_VISION:
            case LECTURE_AUDIO_CHAPTER:
                // Outside Ultra mode these long passes stay on the Lite lane.
                boolean chapterLite = effectiveMode != Mode.ULTRA_TEXTBOOK;
                return new Route(buildChain(chapterLite ? LITE_FIRST_CHAIN : FLASH_STRONG_CHAIN,
                        chapterLite ? null : preferredModel),
                        chapterLite ? 0 : 1024, 32768, 0.15, chapterLite);
            case PAPER_STUDIO:
                boolean litePaper = effectiveMode == Mode.ECO_SAVER && irreplaceableSourceCount <= 1;
                int paperThinking = effectiveMode == Mode.ECO_SAVER ? 1024
                        : (effectiveMode == Mode.ULTRA_TEXTBOOK ? 4096 : 2048);
                return new Route(buildChain(litePaper ? LITE_FIRST_CHAIN : FLASH_STRONG_CHAIN,
                        litePaper ? null : preferredModel), paperThinking, 16384, 0.2, litePaper);
            case HOMEWORK_SOLVER:
                int solverThinking = effectiveMode == Mode.ULTRA_TEXTBOOK || userForcedHeavy ? 6144 : 2560;
                return new Route(buildChain(FLASH_STRONG_CHAIN, preferredModel), solverThinking, 14336, 0.15, false);
            case DEFENSE_EVAL:
                return new Route(
                        buildChain(effectiveMode == Mode.ULTRA_TEXTBOOK ? FLASH_STRONG_CHAIN : LITE_FIRST_CHAIN, null),
                        effectiveMode == Mode.ULTRA_TEXTBOOK ? 1024 : 512, 2048, 0.2, effectiveMode != Mode.ULTRA_TEXTBOOK, true);
            case PODCAST_SCRIPT:
                return new Route(
                        buildChain(effectiveMode == Mode.ULTRA_TEXTBOOK ? FLASH_STRONG_CHAIN : LITE_FIRST_CHAIN, null),
                        0, 6144, 0.55, effectiveMode != Mode.ULTRA_TEXTBOOK);
            case EXAM_DESIGN:
                return new Route(buildChain(ULTRA_BUDGET_QUIZ_CHAIN, null), 0, 3200, 0.25, true, true);
            case HANDOUT_QA:
                return new Route(buildChain(FLASH_STRONG_CHAIN, null),
                        effectiveMode == Mode.ECO_SAVER ? 512 : 1024, 4096, 0.25, false, true);
            case ORAL_TUTOR_TURN:
                return new Route(buildChain(LITE_FIRST_CHAIN, null), 0, 2048, 0.35, true, true);
            case SLIDE_DECK:
                boolean slideLite = effectiveMode == Mode.ECO_SAVER;
                int slideThinking = effectiveMode == Mode.ECO_SAVER ? 512
                        : (effectiveMode == Mode.ULTRA_TEXTBOOK ? 3072 : 1536);
                return new Route(buildChain(slideLite ? LITE_FIRST_CHAIN : FLASH_STRONG_CHAIN,
                        slideLite ? null : preferredModel), slideThinking, 14336, 0.25, slideLite);
            default:
                int defaultThinking = effectiveMode == Mode.ECO_SAVER ? 512
                        : (effectiveMode == Mode.ULTRA_TEXTBOOK ? 1536 : 1024);
                return new Route(buildChain(FLASH_STRONG_CHAIN, preferredModel), defaultThinking, 32768, 0.15, false);
        }
    }

    static List<String> buildChain(String[] candidates, String preferredModel) {
        List<String> chain = new ArrayList<>();
        if (candidates != null) {
            for (String model : candidates) {
                if (model != null && !model.trim().isEmpty() && !chain.contains(model.trim())) {
                    chain.add(model.trim());
                }
            }
        }
        if (preferredModel != null) {
            String preferred = preferredModel.trim();
            if (!preferred.isEmpty()) {
                chain.remove(preferred);
                chain.add(0, preferred);
            }
        }
        return chain;
    }

    static QualityReport evaluateDraft(JSONObject draft,
                                       boolean fixedCardCount,
                                       boolean maximizationModeReserved,
                                       int sectionCount,
                                       double pageEstimate) {
        List<String> deficits = new ArrayList<>();
        if (draft == null) {
            deficits.add("ساختار JSON خروجی خالی است.");
            return new QualityReport(0, true, deficits);
        }
        JSONArray sections = draft.optJSONArray("sections");
        if (sections == null || sections.length() == 0) {
            deficits.add("هیچ بخش علمی تولید نشده است.");
            return new QualityReport(0, true, deficits);
        }

        int noteCount = 0;
        int diagramCount = 0;
        int sectionsWithSummary = 0;
        StringBuilder allNotes = new StringBuilder();
        boolean formulaLeaked = false;

        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            JSONArray notes = section.optJSONArray("notes");
            if (notes != null) {
                noteCount += notes.length();
                for (int n = 0; n < notes.length(); n++) {
                    JSONObject note = notes.optJSONObject(n);
                    if (note == null) continue;
                    String kind = note.optString("kind", "normal");
                    String text = note.optString("text", "");
                    allNotes.append(text).append('\n');
                    if ("formula".equals(kind)) {
                        int persian = text.replaceAll("[^\\u0600-\\u06ff]", "").length();
                        if (text.contains("integral(") || text.contains("p_hat_")
                                || text.contains("hbar omega")
                                || text.indexOf('\u000c') >= 0 || text.indexOf('\b') >= 0
                                || (persian > 8 && text.contains("$$"))) {
                            formulaLeaked = true;
                        }
                    }
                }
            }
            if (!section.optString("summary", "").trim().isEmpty()) {
                sectionsWithSummary++;
            }
            JSONArray diagrams = section.optJSONArray("diagrams");
            if (diagrams != null) {
                for (int d = 0; d < diagrams.length(); d++) {
                    JSONObject diagram = diagrams.optJSONObject(d);
                    if (diagram != null
                            && !SvgSanitizer.sanitize(diagram.optString("svg", "")).isEmpty()) {
                        diagramCount++;
                    }
                }
            }
        }

        int score = noteCount + diagramCount * 2;
        int bodyTarget;
        if (fixedCardCount) {
            bodyTarget = Math.max(6, sectionCount * 5);
        } else if (maximizationModeReserved) {
            bodyTarget = Math.max(6, (int) Math.min(28, pageEstimate * 0.85));
        } else {
            bodyTarget = 5;
        }
        int coveragePoints;
        if (score >= bodyTarget) {
            coveragePoints = 40;
        } else if (score >= Math.max(4, bodyTarget * 2 / 3)) {
            coveragePoints = 18;
            deficits.add("پوشش منبع را بازبینی کن و فقط نکات یا گام های اثباتی را اضافه کن که در منبع دیده می شوند.");
        } else {
            coveragePoints = 5;
            deficits.add("پوشش منبع ناقص به نظر می رسد؛ فقط مباحث، معادلات و گام های اثبات قابل مشاهده در منبع را بازیابی کن.");
        }

        boolean hasSessionHook = draft.optString("sessionHook", "").trim().length() >= 25;
        int quality = coveragePoints;
        if (sectionsWithSummary >= sections.length()) {
            quality += 10;
        } else {
            quality += sectionsWithSummary > 0 ? 6 : 0;
            deficits.add("برای بخش های دارای محتوا خلاصه کوتاه و وفادار به همان نکته بنویس.");
        }
        if (hasSessionHook) {
            quality += 10;
        } else {
            deficits.add("یک sessionHook جامع برای معرفی کل جلسه روی صفحه اول بنویس.");
        }
        String normalizedNotes = allNotes.toString();
        if (normalizedNotes.indexOf('\u000c') >= 0 || normalizedNotes.indexOf('\b') >= 0) {
            formulaLeaked = true;
        }
        if (!formulaLeaked) {
            quality += 20;
        } else {
            deficits.add("در بلوک های kind=\"formula\" فقط کد خالص LaTeX (بدون متن فارسی و بدون $$) بنویس و متن توضیح را در نکته جداگانه بیاور.");
        }
        if (fixedCardCount) {
            if (diagramCount >= Math.min(2, sectionCount)) {
                quality += 10;
            } else if (diagramCount >= 1) {
                quality += 6;
                if (sectionCount >= 2) deficits.add("تصاویر را بررسی کن؛ فقط طرح یا نمودار خوانای موجود در منبع را بازنمایی کن.");
            } else {
                quality += 10;
            }
        } else {
            // Without a fixed card count diagrams are not scored.
            quality += 10;
        }

        JSONObject overviewTable = draft.optJSONObject("overviewTable");
        int tableRows = overviewTable == null || overviewTable.optJSONArray("rows") == null
                ? 0 : overviewTable.optJSONArray("rows").length();
        if (overviewTable != null && sections.length() >= 2 && tableRows <= 0) {
            quality += 3;
            deficits.add("جدول مقایسه موجود را فقط با داده های صریح منبع کامل کن؛ عدد یا رابطه تازه نساز.");
        } else {
            quality += 5;
        }

        quality += 5;
        return new QualityReport(Math.min(100, quality), coveragePoints <= 5 || formulaLeaked, deficits);
    }

    static String computeFingerprint(String modelName,
                                     byte[] primaryInlineData,
                                     List<String> textBlocks,
                                     String instructionIdentifier) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((modelName == null ? "" : modelName).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) '|');
            if (primaryInlineData != null && primaryInlineData.length > 0) {
                digest.update(String.valueOf(primaryInlineData.length).getBytes(StandardCharsets.UTF_8));
                digest.update(primaryInlineData);
            }
            if (textBlocks != null) {
                for (String block : textBlocks) {
                    if (block == null) continue;
                    digest.update((byte) '#');
                    digest.update(block.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (instructionIdentifier != null && !instructionIdentifier.isEmpty()) {
                digest.update((byte) '|');
                digest.update(instructionIdentifier.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder(32);
            for (int i = 0; i < 16 && i < hash.length; i++) {
                hex.append(String.format(Locale.US, "%02x", hash[i] & 0xff));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    static JSONObject loadCachedResult(Context context, String fingerprint) {
        if (context == null || fingerprint == null || fingerprint.isEmpty()) return null;
        File directory = new File(context.getCacheDir(), "jozvesho_smart_cache");
        File file = new File(directory, fingerprint + ".json");
        if (!file.isFile()) return null;
        if (System.currentTimeMillis() - file.lastModified() > CACHE_TTL_MS) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return null;
        }
        try (FileInputStream input = new FileInputStream(file)) {
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            int read = 0;
            while (read < size) {
                int n = input.read(bytes, read, size - read);
                if (n <= 0) break;
                read += n;
            }
            return new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return null;
        }
    }

    static void saveCachedResult(Context context, String fingerprint, JSONObject result) {
        if (context == null || fingerprint == null || fingerprint.isEmpty() || result == null) return;
        File directory = new File(context.getCacheDir(), "jozvesho_smart_cache");
        if (!directory.isDirectory()) //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        File file = new File(directory, fingerprint + ".json");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(result.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return;
        }
        pruneCacheDir(directory);
    }

    private static void pruneCacheDir(File directory) {
        File[] files = directory.listFiles();
        if (files == null || files.length <= MAX_CACHE_ENTRIES) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length - MAX_CACHE_ENTRIES; i++) {
            //noinspection ResultOfMethodCallIgnored
            files[i].delete();
        }
    }

    static long reportedTokens(JSONObject usageMetadata) {
        if (usageMetadata == null) return 0L;
        long total = usageMetadata.optLong("totalTokenCount", 0L);
        if (total > 0L) return total;
        return nonNegativeLong(usageMetadata.optLong("promptTokenCount", 0L))
                + nonNegativeLong(usageMetadata.optLong("candidatesTokenCount", 0L))
                + nonNegativeLong(usageMetadata.optLong("thoughtsTokenCount", 0L));
    }

    static synchronized void recordAttempt(Context context, String modelName, String outcome) {
        if (context == null) return;
        List<String> valid = Arrays.asList("ok", "rate_limited", "truncated", "failed");
        if (!valid.contains(outcome)) throw new IllegalArgumentException("Unknown attempt outcome");
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String day = todayKey();
        try {
            JSONObject models = day.equals(prefs.getString("attempt_day", ""))
                    ? new JSONObject(prefs.getString("attempt_models", "{}")) : new JSONObject();
            JSONObject row = models.optJSONObject(modelName);
            if (row == null) row = new JSONObject();
            row.put("attempts", row.optLong("attempts") + 1L);
            row.put(outcome, row.optLong(outcome) + 1L);
            models.put(modelName, row);
            // Only per-model counts are stored, never prompt or document content.
            prefs.edit()
                    .putString("attempt_day", day)
                    .putString("attempt_models", models.toString())
                    .apply();
        } catch (JSONException ignored) {
            prefs.edit().remove("attempt_models").remove("attempt_day").apply();
        }
    }

    static synchronized JSONObject attemptLedger(Context context) {
        if (context == null) return new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!todayKey().equals(prefs.getString("attempt_day", ""))) return new JSONObject();
        try { return new JSONObject(prefs.getString("attempt_models", "{}")); }
        catch (JSONException ignored) { return new JSONObject(); }
    }

    private static long usageCounter(SharedPreferences prefs, String key) {
        try {
            return prefs.getLong(key, 0L);
        } catch (ClassCastException ignored) {
            Object value = prefs.getAll().get(key);
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        }
    }

    static synchronized void recordUsage(Context context, String modelName, JSONObject usageMetadata) {
        recordUsage(context, modelName, usageMetadata, true);
    }

    /** Tokens and cost are always added; the call itself is counted only when userVisibleCall is set. */
    static synchronized void recordUsage(Context context,
                                         String modelName,
                                         JSONObject usageMetadata,
                                         boolean userVisibleCall) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String today = todayKey();
        boolean sameDay = today.equals(prefs.getString(KEY_LEDGER_DAY, ""));
        long tokens = reportedTokens(usageMetadata);
        boolean knownUsage = usageMetadata != null
                && (usageMetadata.has("totalTokenCount") || tokens > 0L);
        long buyerCost = usageMetadata == null ? 0L : Math.max(0L,
                usageMetadata.optLong("buyerCostMicros", 0L));
        int surplusDiscount = usageMetadata == null
                ? 0 : usageMetadata.optInt("surplusDiscount", 0);
        String brainModel = usageMetadata == null
                ? "" : usageMetadata.optString("writerModel", "");
        if (brainModel.isEmpty()) brainModel = modelName;
        SharedPreferences.Editor edit = prefs.edit()
                .putString(KEY_LEDGER_DAY, today)
                .putLong(KEY_DAY_TOKENS, (sameDay ? usageCounter(prefs, KEY_DAY_TOKENS) : 0L) + tokens)
                .putLong(KEY_DAY_SAVED, sameDay
                        ? usageCounter(prefs, KEY_DAY_SAVED) : 0L)
                .putInt(KEY_DAY_CALLS, (sameDay ? prefs.getInt(KEY_DAY_CALLS, 0) : 0)
                        + (userVisibleCall ? 1 : 0))
                .putInt(KEY_DAY_UNKNOWN, (sameDay ? prefs.getInt(KEY_DAY_UNKNOWN, 0) : 0)
                        + (!knownUsage && userVisibleCall ? 1 : 0))
                .putLong(KEY_TOTAL_TOKENS, usageCounter(prefs, KEY_TOTAL_TOKENS) + tokens)
                .putLong(KEY_DAY_COST_MICROS,
                        (sameDay ? usageCounter(prefs, KEY_DAY_COST_MICROS) : 0L) + buyerCost)
                .putLong(KEY_TOTAL_COST_MICROS,
                        usageCounter(prefs, KEY_TOTAL_COST_MICROS) + buyerCost);
        if (userVisibleCall && brainModel != null && !brainModel.isEmpty()) {
            edit.putString(KEY_LAST_BRAIN_MODEL, brainModel);
            if (surplusDiscount > 0) {
                edit.putInt(KEY_LAST_BRAIN_DISCOUNT, surplusDiscount);
            } else {
                edit.remove(KEY_LAST_BRAIN_DISCOUNT);
            }
        }
        try {
            JSONObject byModel = new JSONObject(sameDay ? prefs.getString(KEY_DAY_MODELS, "{}") : "{}");
            JSONObject row = byModel.optJSONObject(modelName);
            if (row == null) row = new JSONObject();
            row.put("responses", row.optLong("responses") + (userVisibleCall ? 1 : 0));
            row.put("tokens", row.optLong("tokens") + tokens);
            byModel.put(modelName, row);
            edit.putString(KEY_DAY_MODELS, byModel.toString());
        } catch (JSONException ignored) {
            edit.remove(KEY_DAY_MODELS);
        }
        edit.apply();
    }

    static synchronized void recordSavedTokens(Context context, long savedTokens) {
        if (context == null || savedTokens <= 0L) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String today = todayKey();
        boolean sameDay = today.equals(prefs.getString(KEY_LEDGER_DAY, ""));
        long day = (sameDay ? usageCounter(prefs, KEY_DAY_SAVED) : 0L) + savedTokens;
        long total = usageCounter(prefs, KEY_TOTAL_SAVED) + savedTokens;
        SharedPreferences.Editor edit = prefs.edit()
                .putString(KEY_LEDGER_DAY, today)
                .putLong(KEY_DAY_SAVED, day)
                .putLong(KEY_TOTAL_SAVED, total);
        if (!sameDay) edit.remove(KEY_DAY_TOKENS).remove(KEY_DAY_CALLS)
                .remove(KEY_DAY_UNKNOWN).remove(KEY_DAY_MODELS).remove(KEY_DAY_COST_MICROS);
        edit.apply();
    }

    static String formatEfficiencySummaryFa(Context context) {
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean sameDay = todayKey().equals(prefs.getString(KEY_LEDGER_DAY, ""));
        long dayTokens = sameDay ? usageCounter(prefs, KEY_DAY_TOKENS) : 0L;
        int dayCalls = sameDay ? prefs.getInt(KEY_DAY_CALLS, 0) : 0;
        int unknownCalls = sameDay ? prefs.getInt(KEY_DAY_UNKNOWN, 0) : 0;
        NumberFormat format = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));

        JSONObject attempts = attemptLedger(context);
        long attemptCount = 0L;
        long rateLimitCount = 0L;
        Iterator<String> keys = attempts.keys();
        while (keys.hasNext()) {
            JSONObject row = attempts.optJSONObject(keys.next());
            if (row != null) {
                attemptCount += row.optLong("attempts");
                rateLimitCount += row.optLong("rate_limited");
            }
        }
        return "مصرف امروز در جزوه شو · "
                + format.format(attemptCount) + " تلاش · "
                + format.format(rateLimitCount) + " محدودیت موقت · "
                + format.format(dayCalls) + " پاسخ موفق · "
                + format.format(dayTokens) + " توکن ثبت شده"
                + (unknownCalls > 0
                ? " · مصرف " + format.format(unknownCalls) + " پاسخ اعلام نشد"
                : "");
    }

    static String formatSurplusCostSummaryFa(Context context) {
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean sameDay = todayKey().equals(prefs.getString(KEY_LEDGER_DAY, ""));
        long dayMicros = sameDay
                ? usageCounter(prefs, KEY_DAY_COST_MICROS) : 0L;
        String lastModel = prefs.getString(KEY_LAST_BRAIN_MODEL, "");
        int lastDiscount = prefs.getInt(KEY_LAST_BRAIN_DISCOUNT, 0);
        StringBuilder summary = new StringBuilder(String.format(Locale.US,
                "مصرف امروز: $%.4f  |  مصرف کل ثبت شده: $%.4f",
                dayMicros / 1_000_000.0,
                usageCounter(prefs, KEY_TOTAL_COST_MICROS) / 1_000_000.0));
        if (!lastModel.isEmpty()) {
            summary.append("\nآخرین مغز فعال: ").append(lastModel);
            if (lastDiscount > 0) {
                summary.append(" (حداقل ").append(lastDiscount).append("٪ تخفیف)");
            }
        }
        return summary.toString();
    }

    private static long nonNegativeLong(long value) {
        return Math.max(0L, value);
    }

    private static String todayKey() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Day boundaries follow Pacific time.
        format.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return format.format(new Date());
    }
}
