/*
 * Chooses model ids for the lecture pipeline from a small built-in catalogue: which models take
 * audio or images, which accept temperature and reasoning fields, their list prices per token and
 * the deepest seller discount the surplus marketplace offers for them. Nothing here touches the
 * network; the api and requestId arguments are kept for the routed gateway, which may override a
 * choice on its side. gateway tells the routed gateway apart from a personal provider endpoint.
 */
package ir.jalderex.cornellnotes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

final class JozveshoRouter {
    enum TaskProfile { AUDIO_LECTURE, VISION_MULTIMODAL, ACADEMIC_WRITER }

    /** One catalogue row; prices are dollars per token, maxDiscount is a percent. */
    private static final class Model {
        final String id;
        final boolean audio, vision, temperature, reasoning;
        final double inPrice, outPrice;
        final int maxDiscount;
        /** Rough writing strength, used to order writers when smart routing is on. */
        final int quality;

        Model(String id, boolean audio, boolean vision, boolean temperature, boolean reasoning,
              double inPerMillion, double outPerMillion, int maxDiscount, int quality) {
            this.id = id;
            this.audio = audio;
            this.vision = vision;
            this.temperature = temperature;
            this.reasoning = reasoning;
            this.inPrice = inPerMillion / 1_000_000d;
            this.outPrice = outPerMillion / 1_000_000d;
            this.maxDiscount = maxDiscount;
            this.quality = quality;
        }
    }

    private static final Map<String, Model> CATALOGUE = new LinkedHashMap<>();

    static {
        add(new Model("gemini-3.5-flash-lite", true, true, true, false, 0.10, 0.40, 95, 55));
        add(new Model("gemini-3-6-flash", true, true, true, true, 0.30, 2.50, 90, 80));
        add(new Model("gemini-2.5-flash", true, true, true, true, 0.30, 2.50, 90, 72));
        add(new Model("gemini-4-hydrogen", true, true, true, true, 0.25, 1.50, 90, 78));
        add(new Model("gemini-4-argon", true, true, true, true, 0.50, 3.00, 85, 84));
        add(new Model("gemini-3-flash-preview", true, true, true, true, 0.30, 2.50, 85, 76));
        add(new Model("gemini-3.8-flash", true, true, true, true, 0.35, 3.00, 85, 86));
        add(new Model("deepseek-v4.1-flash", false, false, true, true, 0.14, 0.28, 90, 74));
        add(new Model("qwen-3-8-27b", true, true, true, false, 0.10, 0.30, 95, 60));
        add(new Model("gemma-4-26b-a4b-it", false, true, true, false, 0.08, 0.30, 95, 50));
    }

    private static void add(Model model) { CATALOGUE.put(model.id, model); }

    private JozveshoRouter() { }

    private static Model model(String id) {
        return id == null ? null : CATALOGUE.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** True when the model is unknown or cannot take input_audio. */
    static boolean isAudioUnsupported(String model) {
        Model m = model(model);
        return m == null || !m.audio;
    }

    /** True when no seller offers the model at the given discount percent. */
    static boolean isSellerUnavailable(String model, int discountPercent) {
        Model m = model(model);
        return m == null || discountPercent > m.maxDiscount;
    }

    static List<String> choose(String api, String requestId, boolean needsAudio, boolean needsImage,
                               boolean needsFile, int maxOutputTokens, boolean smart,
                               SmartModelRouter.Mode mode, TaskProfile profile, String avoidModel) {
        List<Model> matches = new ArrayList<>();
        for (Model m : CATALOGUE.values()) {
            if (needsAudio && !m.audio) continue;
            if ((needsImage || needsFile) && !m.vision) continue;
            if (m.id.equals(avoidModel)) continue;
            matches.add(m);
        }
        // Smart routing prefers stronger models; economy (or smart off) prefers cheaper ones.
        boolean quality = smart && mode != SmartModelRouter.Mode.ECO_SAVER;
        Comparator<Model> cheap = Comparator.comparingDouble(m -> m.inPrice + m.outPrice
                * (profile == TaskProfile.AUDIO_LECTURE ? 0.1 : 1.0));
        matches.sort(quality ? Comparator.comparingInt((Model m) -> -m.quality).thenComparing(cheap) : cheap);
        List<String> ids = new ArrayList<>();
        for (Model m : matches) ids.add(m.id);
        return ids;
    }

    /** Writer order; the preferred model goes first when it fits the request. */
    static List<String> choose(String api, String requestId, boolean needsAudio, boolean needsImage,
                               boolean needsFile, int maxOutputTokens, boolean smart,
                               SmartModelRouter.Mode mode, TaskProfile profile, String avoidModel,
                               boolean textFallback, String preferredModel) throws IOException, JSONException {
        List<String> ids = choose(api, requestId, needsAudio, needsImage, needsFile, maxOutputTokens,
                smart, mode, profile, avoidModel);
        Model preferred = model(preferredModel);
        if (preferred != null && ids.remove(preferred.id)) ids.add(0, preferred.id);
        // Keep the list short: every writer costs a full attempt.
        while (ids.size() > 3) ids.remove(ids.size() - 1);
        if (ids.isEmpty() && textFallback) ids.add(SmartModelRouter.ECONOMY_MODEL);
        if (ids.isEmpty()) throw new IOException("No writer model fits this request");
        return ids;
    }

    static int budgetFloorForModel(String model, boolean transcription, boolean writeOffline) {
        Model m = model(model);
        return LectureCostBudget.minimumDiscountFloorForModel(
                m == null ? 0 : m.inPrice, m == null ? 0 : m.outPrice, transcription, writeOffline);
    }

    /** Up to two other audio models, cheapest first for long clips, strongest first otherwise. */
    static List<String> chooseRelistenAudioModels(String api, String requestId, String currentModel,
                                                  double clipMinutes) {
        List<Model> audio = new ArrayList<>();
        for (Model m : CATALOGUE.values()) if (m.audio && !m.id.equals(currentModel)) audio.add(m);
        if (clipMinutes > 10) audio.sort(Comparator.comparingDouble(m -> m.inPrice));
        else audio.sort(Comparator.comparingInt(m -> -m.quality));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < audio.size() && ids.size() < 2; i++) ids.add(audio.get(i).id);
        return ids;
    }

    static long estimatedChunkTranscriptionMicros(String model, int discountPercent, double clipMinutes) {
        Model m = model(model);
        double worst = LectureCostBudget.worstCaseChunkTranscriptionMicros(
                m == null ? 0 : m.inPrice, m == null ? 0 : m.outPrice, discountPercent, false, clipMinutes);
        return Double.isFinite(worst) ? Math.round(worst) : Long.MAX_VALUE;
    }

    static boolean supportsTemperature(String model) {
        Model m = model(model);
        return m == null || m.temperature;
    }

    static boolean supportsReasoning(String model) {
        Model m = model(model);
        return m != null && m.reasoning;
    }

    /** Gemini 3 and later cannot turn thinking off, so "none" becomes "low" for them. */
    static String normalizeReasoningEffort(String model, String effort) {
        String e = effort == null ? "low" : effort.trim().toLowerCase(Locale.ROOT);
        if (!e.equals("none") && !e.equals("low") && !e.equals("medium") && !e.equals("high")) e = "low";
        String id = model == null ? "" : model.toLowerCase(Locale.ROOT);
        if ("none".equals(e) && (id.startsWith("gemini-3") || id.startsWith("gemini-4"))) return "low";
        return e;
    }

    /** The routed gateway lives under /v1/ai; a personal provider endpoint does not. */
    static boolean gateway(String baseUrl) {
        return baseUrl != null && baseUrl.trim().matches("(?i)https://[^/]+(/.*)?/v1/ai/?");
    }
}
