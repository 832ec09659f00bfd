/*
 * Turns lecture-note data into pieces of an HTML handout. It builds the cover header with its
 * metadata and legend, formula figures, diagrams and tables, converts plain formula text into TeX
 * for KaTeX, and picks up to six keywords. Text reaches the page through escape, formatInline or
 * epAttr, and edit attributes are added only when isEditMode() is true. Diagram rendering uses the
 * thread-local RENDER_CONTEXT, and its edit attributes also need currentEditSec() to be
 * non-negative. A stamped diagram is rasterized only if a Context has been set on the current
 * thread; otherwise it falls back to SVG.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CornellDocument {
    /**
     * Group 1 is the text inside the parentheses. It starts with an ASCII letter and is followed
     * by 1 to 40 letters, digits, spaces or the characters . / + -. "(Entropy)" gives "Entropy",
     * while "(x)" does not match because two or more characters are needed.
     */
    private static final Pattern PARENTHETICAL_TERM =
            Pattern.compile("\\(([A-Za-z][A-Za-z0-9 ./+-]{1,40})\\)");
    /** Per-render Context used to rasterize stamped diagrams. */
    private static final ThreadLocal<Context> RENDER_CONTEXT = new ThreadLocal<>();

    /**
     * Returns "" for null input and for input that healFormula reduces to empty. A formula
     * recognised as a standard potential returns early. Any other formula goes through a fixed
     * pipeline: infix and fraction upgrade, then exponent braces, then word-to-command and symbol
     * rewrites, then whitespace cleanup.
     */
    static String toKatexTex(String value) {
        if (value == null) return "";
        String source = ScientificVerifier.healFormula(value);
        if (source.isEmpty()) return "";
        // Only "E° = ..." / "E^ = ..." formulas are checked as standard potentials.
        String potential = "";
        // potential stays empty unless the source contains '=' and starts with "E°" or "E^". Only
        // then is it normalized and tested against STANDARD_POTENTIAL.
        if (source.indexOf('=') >= 0) {
            if (source.startsWith("E\u00b0") || source.startsWith("E^")) {
                potential = MathTypesetter.normalizeScientific(source);
            }
        }
        if (MathTypesetter.STANDARD_POTENTIAL.matcher(potential).matches()) {
            return potential.replace("\u00a0mV", "\\,\\mathrm{mV}")
                    .replace("\u00a0V", "\\,\\mathrm{V}");
        }
        /* Upgrade infix math (a/b, sqrt(x), parenthesised exponents) to LaTeX \frac and
           ^{...} before the symbol replacements below. */
        String math = ScientificVerifier.upgradeSlashedFractionsToFrac(
                FormulaMathView.upgradeInfixToLaTeX(source));
        // Runs after the infix upgrade, so any "^(...)" groups still left are turned into "^{...}"
        // before the replacements below.
        math = convertParenExponentsToTex(math);

        // Examples: "p_hat_x" becomes "\hat{p}_{x}", "<x>" becomes "\langle x \rangle", and
        // "alpha" becomes "\alpha ". The lookbehind (?<![\\A-Za-z]) and the letter lookahead stop
        // these rules from rewriting a command already emitted or part of a longer word, so
        // "alphabet" is left alone. "*" becomes \cdot except right after ^ or {. Runs of
        // U+0600–U+06FF characters are wrapped in \text{...}. The padding spaces added by the
        // rewrites are then collapsed to one space and trimmed.
        math = math.replaceAll("(?<![\\\\A-Za-z])([A-Za-z])_hat_([A-Za-z0-9]+)\\b", "\\\\hat{$1}_{$2}")
                .replaceAll("(?<![\\\\A-Za-z])([A-Za-z])_hat\\b", "\\\\hat{$1}")
                .replaceAll("<\\s*([A-Za-z0-9_\\\\^{}\\-+,\\s]{1,18})\\s*>", "\\\\langle $1 \\\\rangle")
                .replaceAll("(?<![\\\\A-Za-z])integral(?![A-Za-z])", "\\\\int ")
                .replaceAll("(?<![\\\\A-Za-z])dtau(?![A-Za-z])", "d\\\\tau ")
                .replaceAll("(?<![\\\\A-Za-z])hbar(?![A-Za-z])", "\\\\hbar ")
                .replaceAll("(?<![\\\\A-Za-z])(Psi|psi|alpha|beta|gamma|delta|Delta|epsilon|theta|lambda|mu|nu|omega|Omega|pi|Pi|sigma|Sigma|tau|phi|Phi|chi|infty)(?![A-Za-z])", "\\\\$1 ")
                .replaceAll("(?<![\\\\A-Za-z])(sin|cos|tan|ln|log|exp)(?![A-Za-z])", "\\\\$1 ")
                .replaceAll("(?<!\\^)(?<!\\{)\\*", " \\\\cdot ")
                .replace("→", " \\rightarrow ")
                .replace("⇌", " \\rightleftharpoons ")
                .replace("≤", " \\le ")
                .replace("≥", " \\ge ")
                .replace("≠", " \\ne ")
                .replace("≈", " \\approx ")
                .replace("±", " \\pm ")
                .replace("×", " \\times ")
                .replace("·", " \\cdot ")
                .replace("∞", " \\infty ")
                .replace("ℏ", " \\hbar ")
                .replace("∫", " \\int ")
                .replace("∂", " \\partial ")
                .replace("ψ", " \\psi ")
                .replace("Ψ", " \\Psi ")
                .replace("α", " \\alpha ")
                .replace("ν", " \\nu ")
                .replace("ω", " \\omega ")
                .replace("π", " \\pi ")
                .replace("τ", " \\tau ")
                .replace("Δ", " \\Delta ")
                .replace("−", "-")
                .replaceAll("(?<!\\\\text\\{)([\\u0600-\\u06FF][\\u0600-\\u06FF\\s]*[\\u0600-\\u06FF]|[\\u0600-\\u06FF])", "\\\\text{$1}")
                .replaceAll("\\s{2,}", " ")
                .trim();
        return math;
    }

    /** Re-wraps `^(...)` paren groups in braces (nested too) so KaTeX renders them. */
    private static String convertParenExponentsToTex(String math) {
        // The "+ 8" only sizes the buffer; the output may grow past it.
        StringBuilder out = new StringBuilder(math.length() + 8);
        int index = 0;
        int length = math.length();
        while (index < length) {
            char character = math.charAt(index);
            // Depth counting starts at the '(' at index+1, so the first step sets depth to 1 and
            // the scan stops at the matching ')'. For example "e^(2(x+1))" becomes "e^{2(x+1)}".
            // The inner text is converted recursively, so "a^(b^(c))" becomes "a^{b^{c}}".
            if (character == '^' && index + 1 < length && math.charAt(index + 1) == '(') {
                int depth = 0;
                int cursor = index + 1;
                while (cursor < length) {
                    char scan = math.charAt(cursor);
                    if (scan == '(') {
                        depth++;
                    } else if (scan == ')') {
                        depth--;
                        if (depth == 0) break;
                    }
                    cursor++;
                }
                // An unclosed "^(" leaves cursor at length. It then falls through, and the '^' and
                // everything after it are copied unchanged.
                if (cursor < length && depth == 0) {
                    out.append("^{").append(convertParenExponentsToTex(math.substring(index + 2, cursor)))
                            .append('}');
                    index = cursor + 1;
                    continue;
                }
            }
            out.append(character);
            index++;
        }
        return out.toString();
    }

    /**
     * Writes the visuals through LessonVisualsHtml first, then one formula figure per math line.
     * The heading depends on line.calculation() and on the language.
     */
    private static void appendScience(
            StringBuilder html, LessonVisuals visuals, LessonMath math, boolean english) {
        LessonVisualsHtml.append(html, visuals, english);
        for (LessonMath.Line line : math.lines) {
            html.append("<figure class='lesson-visual formula'><h3>")
                    .append(line.calculation()
                            ? (english ? "Calculated from class data"
                                    : "\u0645\u062d\u0627\u0633\u0628\u0647 \u0627\u0632 \u062f\u0627\u062f\u0647 \u0647\u0627\u06cc \u06a9\u0644\u0627\u0633")
                            : (english ? "Equation from speech"
                                    : "\u0631\u0627\u0628\u0637\u0647\u0654 \u06af\u0641\u062a\u0647 \u0634\u062f\u0647"))
                    .append("</h3>");
            // The four parts are written in a fixed order: input, relation, expression, answer.
            // Each is escaped and forced left-to-right, and empty parts are skipped. The parts
            // must be non-null, because isEmpty() is called on each one.
            for (String part : new String[]{line.input, line.relation, line.expression, line.answer}) {
                if (!part.isEmpty()) html.append("<p dir='ltr'>").append(escape(part)).append("</p>");
            }
            html.append("</figure>");
        }
    }

    /**
     * Builds the whole cover header: institution line, title, session, metadata rows, layout name
     * and an optional legend. details fields are read with isEmpty() and must be non-null.
     */
    private static void cover(
            StringBuilder html, LessonDetails details, String title,
            Set<String> visualTypes, boolean whiteboard, boolean recording,
            boolean english, NotePresentation presentation) {
        // Joins institution, level and field with " · ", skipping empty parts and putting a
        // separator only between non-empty ones. For example, empty institution, level "BSc" and
        // field "Physics" give "BSc · Physics". If all three are empty, instLabel is shown
        // instead.
        StringBuilder institution = new StringBuilder(details.institution);
        for (String part : new String[]{details.level, details.field}) {
            if (!part.isEmpty()) {
                if (institution.length() > 0) institution.append(" \u00b7 ");
                institution.append(part);
            }
        }
        String instLabel = english ? "Jozvesho" : "\u062c\u0632\u0648\u0647 \u0634\u0648";
        // Edit mode adds data-nav='cover'. The course edit attribute carries details.course, or
        // the title when course is empty, while the visible heading is always the title.
        boolean e = isEditMode();
        html.append(e
                ? "<header class='cover' data-nav='cover'>"
                : "<header class='cover'>")
                .append("<p class='institution' dir='auto'>")
                .append(escape(institution.length() == 0 ? instLabel : institution.toString()))
                .append("</p>")
                .append("<h1 class='hand-highlight' dir='auto'")
                .append(epAttr("details:course",
                        details.course.isEmpty() ? title : details.course))
                .append(">")
                .append(escape(title))
                .append("</h1>")
                .append("<p class='session' dir='auto'")
                .append(epAttr("details:session", details.session))
                .append(">")
                .append(escape(details.session.isEmpty()
                        ? (english ? "Lecture handout" : "\u062c\u0632\u0648\u0647 \u062c\u0644\u0633\u0647")
                        : details.session))
                .append("</p><div class='metadata'>");
        // Rows with empty values are left out by metadata(). Passing null as the field key means
        // the row gets no edit attribute.
        metadata(html, english ? "Lecturer" : "\u0645\u062f\u0631\u0633", details.lecturer,
                "details:lecturer");
        // whiteboard takes precedence over recording. When neither is set, the value is "" and the
        // Source row is omitted.
        metadata(html, english ? "Source" : "\u0645\u0646\u0628\u0639",
                whiteboard
                        ? (english ? "Whiteboard / handwritten notes"
                                : "\u062a\u0635\u0648\u06cc\u0631 \u062a\u062e\u062a\u0647 / \u062c\u0632\u0648\u0647 \u062f\u0633\u062a \u0646\u0648\u06cc\u0633")
                        : recording ? (english ? "Class recording" : "\u0648\u06cc\u0633 \u06a9\u0644\u0627\u0633") : "",
                null);
        metadata(html, english ? "Prepared by" : "\u062a\u0647\u06cc\u0647 \u0648 \u062a\u0646\u0638\u06cc\u0645",
                details.author, "details:author");
        // The lesson-type row appears only for a style other than AUTO.
        if (details.style != LessonDetails.Style.AUTO) {
            metadata(html, english ? "Lesson type" : "\u0646\u0648\u0639 \u062f\u0631\u0633",
                    english ? details.style.englishLabel : details.style.label, null);
        }
        html.append(english ? "</div><p class='method'>Note layout \u00b7 <strong>"
                        : "</div><p class='method'>\u0646\u0645\u0627\u06cc \u062c\u0632\u0648\u0647 \u00b7 <strong>")
                .append(escape(english ? presentation.english : presentation.persian)).append("</strong></p>");
        // The legend div is opened when the first present tag is found and closed only if it was
        // opened. Spans always follow this fixed tag order, whatever order visualTypes has.
        boolean legend = false;
        for (String tag : new String[]{"definition", "emphasis", "exam", "supplement", "aside"}) {
            if (visualTypes.contains(tag)) {
                if (!legend) html.append("<div class='legend'>");
                legend = true;
                html.append("<span class='").append(tag).append("'>").append(label(tag, english)).append("</span>");
            }
        }
        if (legend) html.append("</div>");
        html.append("</header>");
    }

    private static void metadata(
            StringBuilder html, String labelText, String value, String field) {
        // An empty value writes nothing. labelText is appended without escaping, while value is
        // escaped.
        if (value.isEmpty()) return;
        html.append("<span>").append(labelText).append(" <strong><bdi")
                .append(field == null ? "" : epAttr(field, value)).append(">")
                .append(escape(value)).append("</bdi></strong></span>");
    }

    /**
     * Collects at most six keywords in insertion order, from three sources by priority. First come
     * stored "keywords". Next come glossary entries found in the non-formula block text. Last come
     * parenthesised English terms from that text. A block without "text", or a non-object entry in
     * blocks or glossary, throws JSONException.
     */
    private static Set<String> keywords(
            JSONObject source, JSONArray blocks, JSONArray glossary)
            throws JSONException {
        Set<String> result = new LinkedHashSet<>();
        JSONArray stored = source.optJSONArray("keywords");
        // A term already contained in an accepted entry counts as a duplicate
        // (see hasKeywordIgnoreCase).
        for (int index = 0; stored != null && index < stored.length() && result.size() < 6; index++) {
            String keyword = stored.optString(index).trim();
            if (!keyword.isEmpty() && !hasKeywordIgnoreCase(result, keyword)) result.add(keyword);
        }
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.getJSONObject(index);
            // Formula blocks are excluded. Each block's text is prefixed with a space so words
            // from adjacent blocks do not run together.
            if (!"formula".equals(block.optString("kind"))) text.append(' ').append(block.getString("text"));
        }
        // Glossary "en" is lowercased before it is compared. "fa" is compared unchanged against
        // this lowered text.
        String normalized = text.toString().toLowerCase(Locale.ROOT);
        for (int index = 0; index < glossary.length() && result.size() < 6; index++) {
            JSONObject item = glossary.getJSONObject(index);
            String en = item.optString("en").trim();
            String fa = item.optString("fa").trim();
            // The English form is stored even when only the "fa" text matched.
            if (!en.isEmpty() && !hasKeywordIgnoreCase(result, en)
                    && (normalized.contains(en.toLowerCase(Locale.ROOT))
                    || (!fa.isEmpty() && normalized.contains(fa)))) {
                result.add(en);
            }
        }
        // Remaining slots are filled with English terms written in parentheses in the text.
        Matcher parenthetical = PARENTHETICAL_TERM.matcher(text);
        while (result.size() < 6 && parenthetical.find()) {
            String term = parenthetical.group(1).trim();
            // Rejects terms shorter than 3 characters, terms containing operator characters, terms
            // with fewer than 3 ASCII letters, and duplicates. For example "H2O" has only two
            // letters and is rejected.
            if (term.length() < 3 || term.matches(".*[+=/*^<>\\\\].*")
                    || term.replaceAll("[^A-Za-z]", "").length() < 3
                    || hasKeywordIgnoreCase(result, term)) continue;
            result.add(term);
        }
        return result;
    }

    /**
     * True when an entry of {@code accepted} equals {@code term} or contains it, ignoring
     * case; e.g. "Bayes" is contained in "Bayes' Theorem".
     */
    private static boolean hasKeywordIgnoreCase(Set<String> accepted, String term) {
        // Containment works one way only: an accepted "Bayes" does not block a later "Bayes'
        // Theorem", because only the accepted entry is searched.
        String lowered = term.toLowerCase(Locale.ROOT);
        for (String item : accepted) {
            String existing = item.toLowerCase(Locale.ROOT);
            if (existing.equals(lowered)
                    || existing.contains("(" + lowered + ")")
                    || existing.contains(lowered)) return true;
        }
        return false;
    }

    /**
     * Returns the input array itself when it is null or empty, or when section is null. Otherwise
     * it returns a new array of the same length with non-object entries kept as null. This keeps
     * positions aligned with the indices appendDiagrams writes into data-diag-idx.
     */
    private static JSONArray cleanDiagramsForSection(
            JSONObject section, JSONArray diagrams, boolean requireCoords) {
        if (diagrams == null || diagrams.length() == 0 || section == null) return diagrams;
        JSONArray result = new JSONArray();
        for (int index = 0; index < diagrams.length(); index++) {
            JSONObject diagram = diagrams.optJSONObject(index);
            result.put(diagram == null ? null
                    : AutoDiagramBuilder.repairIfEllipsized(section, diagram, requireCoords));
        }
        return result;
    }

    /**
     * For each diagram, uses the first usable form in this order: embedded raster image,
     * rasterized stamp PNG, SVG. Entries that are null, that come from Wikimedia, or whose caption
     * mentions Wikimedia Commons are skipped. The index written to data-diag-idx still counts
     * skipped entries.
     */
    private static void appendDiagrams(StringBuilder html, JSONArray diagrams, boolean handwritten) {
        if (diagrams == null) return;
        for (int index = 0; index < diagrams.length(); index++) {
            JSONObject diagram = diagrams.optJSONObject(index);
            if (diagram == null) continue;
            String caption = diagram.optString("caption").trim();
            if ("wikimedia".equalsIgnoreCase(diagram.optString("provider"))
                    || caption.contains("Wikimedia Commons")) {
                continue;
            }
            String diagramEditAttr = "";
            // Edit attributes are added only in edit mode with a non-negative current section.
            if (isEditMode() && currentEditSec() >= 0) {
                diagramEditAttr = " data-diag-sec='" + currentEditSec()
                        + "' data-diag-idx='" + index
                        + "' data-diag-cap='" + escape(caption) + "'";
            }
            // Raster images are embedded as data URIs.
            String aiDataUri = resolveDiagramImageDataUri(diagram);
            if (!aiDataUri.isEmpty()) {
                html.append("<figure class='lesson-visual ai-diagram'").append(diagramEditAttr)
                        .append("><img class='ai-diagram-img' src='")
                        .append(escape(aiDataUri)).append("' alt='").append(escape(caption)).append("'>");
                if (!caption.isEmpty()) {
                    html.append("<figcaption dir='auto'>")
                            .append(formatInline(caption)).append("</figcaption>");
                }
                html.append("</figure>");
                continue;
            }
            String svg = SvgDiagramParts.upgradeAndSanitizeSvg(diagram.optString("svg"), caption);
            // An empty result from upgradeAndSanitizeSvg drops the diagram entirely.
            if (svg.isEmpty()) continue;
            // Diagrams with stamp parts are rasterized when a render context is available.
            Context rasterContext = RENDER_CONTEXT.get();
            JSONArray parts = diagram.optJSONArray("parts");
            if (parts != null && ScienceStampPack.hasStampPart(parts) && rasterContext != null) {
                // Width is fixed at 1200, and height is 1200 × viewBox height ÷ width, clamped to
                // the range 360–900. For example, 800×600 gives 900, and 800×200 gives 300, which
                // is raised to 360. Math.max(1, width) avoids dividing by zero.
                double[] geometry = SvgDiagramParts.parseViewBox(svg);
                int imageWidth = 1200;
                int imageHeight = (int) Math.max(360L, Math.min(
                        900L, Math.round(imageWidth * (geometry[3] / Math.max(1d, geometry[2])))));
                String png = ScienceStampPack.renderCleanDiagramToDataUri(
                        rasterContext, parts, imageWidth, imageHeight);
                // An empty PNG falls through to the SVG path below.
                if (!png.isEmpty()) {
                    html.append("<figure class='lesson-visual ai-diagram'")
                            .append(diagramEditAttr)
                            .append("><img class='ai-diagram-img' src='")
                            .append(png).append("' alt='").append(escape(caption)).append("'>");
                    if (!caption.isEmpty()) {
                        html.append("<figcaption dir='auto'>")
                                .append(formatInline(caption)).append("</figcaption>");
                    }
                    html.append("</figure>");
                    continue;
                }
            }
            // Otherwise the SVG is shown, decorated with hand-drawn ink when requested.
            boolean qualitative = diagram.optBoolean("qualitative", false);
            html.append("<figure class='").append(HandwritingInk.classes(svg, qualitative)).append("'")
                    .append(diagramEditAttr)
                    .append(">").append(handwritten ? HandwritingInk.decorate(svg, qualitative) : svg);
            if (!caption.isEmpty()) {
                html.append("<figcaption dir='auto'>")
                        .append(formatInline(caption)).append("</figcaption>");
            }
            html.append("</figure>");
        }
    }

    /**
     * Returns the diagram's image as a PNG or JPEG data URI, taken from an inline data URI
     * or read from a local file; empty when neither is usable.
     */
    private static String resolveDiagramImageDataUri(JSONObject diagram) {
        // An inline value is accepted only with an exact base64 PNG or JPEG data-URI prefix;
        // anything else falls back to imagePath.
        String inline = diagram.optString("imageDataUri", "").trim();
        if (inline.startsWith("data:image/png;base64,") || inline.startsWith("data:image/jpeg;base64,")) {
            return inline;
        }
        String path = diagram.optString("imagePath", "").trim();
        if (path.isEmpty()) return "";
        File file = new File(path);
        // Only files between 512 bytes and 8 MiB are embedded.
        if (!file.isFile() || file.length() < 512L || file.length() > 8_388_608L) return "";
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) out.write(chunk, 0, read);
            byte[] bytes = out.toByteArray();
            // The type is taken from the four-byte PNG signature. Any other content is labelled
            // image/jpeg.
            String mime = bytes.length >= 4
                    && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                    ? "image/png" : "image/jpeg";
            String encoded;
            // android.util.Base64 is tried first. If it throws, for example outside an Android
            // runtime, java.util.Base64 produces the same unwrapped encoding.
            try {
                encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } catch (Throwable ignored) {
                encoded = java.util.Base64.getEncoder().encodeToString(bytes);
            }
            return "data:" + mime + ";base64," + encoded;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void appendTables(StringBuilder html, JSONArray tables) {
        // With no section key, tables never get edit attributes.
        appendTables(html, tables, null, false);
    }

    /**
     * In edit mode, a section key gives the table text its edit attributes.
     */
    private static void appendTables(StringBuilder html, JSONArray tables,
            String sectionKey, boolean editable) {
        if (tables == null) return;
        for (int index = 0; index < tables.length(); index++) {
            JSONObject table = tables.optJSONObject(index);
            if (table == null) continue;
            JSONArray headers = table.optJSONArray("headers");
            JSONArray rows = table.optJSONArray("rows");
            // A table needs at least two headers and at least one row, or it is skipped.
            if (headers == null || headers.length() < 2 || rows == null || rows.length() == 0) continue;
            // Edit mode: the overview and summary sections use their own key for the
            // table; other tables use section:tbl:index.
            String tableField = isEditMode() && sectionKey != null
                    ? ("overview".equals(sectionKey) || "summary".equals(sectionKey)
                        ? sectionKey : (sectionKey + ":tbl:" + index))
                    : null;
            String title = table.optString("title").trim();
            // The wrapper div is opened only when tableField is set, and is closed in the same
            // case after the caption.
            if (tableField != null) {
                html.append("<div class='je-table-wrap' data-nav='tbl:").append(escape(tableField)).append("'>");
            }
            if (!title.isEmpty()) {
                html.append("<h3 dir='auto'")
                        .append(tableField == null ? "" : epAttr("tbl:" + tableField + ":title", title))
                        .append(">")
                        .append(formatInline(title)).append("</h3>");
            }
            html.append(tableField == null ? "<table><thead><tr>" : "<table data-tbl='" + escape(tableField) + "'><thead><tr>");
            for (int column = 0; column < headers.length(); column++) {
                String header = headers.optString(column);
                html.append("<th scope='col' dir='auto'")
                        .append(tableField == null ? "" : (" data-tbl='" + escape(tableField)
                                + "' data-col='" + column + "'"
                                + epAttr("tbl:" + tableField + ":h:" + column, header)))
                        .append(">").append(formatInline(header))
                        .append("</th>");
            }
            html.append("</tr></thead><tbody>");
            for (int row = 0; row < rows.length(); row++) {
                JSONArray values = rows.optJSONArray(row);
                if (values == null) continue;
                html.append("<tr>");
                // The column count comes from the headers. Missing cells in a short row become ""
                // through optString, and extra cells are dropped.
                for (int column = 0; column < headers.length(); column++) {
                    String cellValue = values.optString(column);
                    html.append("<td dir='auto'")
                            .append(tableField == null ? "" : (" data-tbl='" + escape(tableField)
                                    + "' data-row='" + row + "' data-col='" + column + "'"
                                    + epAttr("tbl:" + tableField + ":r:" + row + ":c:" + column, cellValue)))
                            .append(">").append(formatInline(cellValue))
                            .append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</tbody></table>");
            // The caption is escaped as plain text, unlike title and cells, which go through
            // formatInline.
            String caption = table.optString("caption").trim();
            if (!caption.isEmpty()) {
                html.append("<p class='coverage' dir='auto'")
                        .append(tableField == null ? "" : epAttr("tbl:" + tableField + ":caption", caption))
                        .append(">")
                        .append(escape(caption)).append("</p>");
            }
            if (tableField != null) html.append("</div>");
        }
    }

}
