/*
 * Renders lesson notes, which are JSON objects carrying "kind" and "text", into HTML fragments
 * appended to a caller's StringBuilder. There are three layouts: a numbered outline, flowing prose
 * paragraphs, and exam-priority sections. Each layout walks the notes in order and skips null
 * entries and blank text. Items that need special display (formulas, code, worked examples,
 * labelled callouts) go to appendNotes, the shared renderer. appendNotes also groups consecutive
 * items of one kind into chains, comparisons, step leads or lists. The english flag picks English
 * or Persian labels. The evidence object is only passed through to the audio-source helper.
 */
package ir.jalderex.cornellnotes;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every method is static and writes only into the builder it is given, so calls
 * can be combined in any order.
 */
final class CornellDocument {

    /**
     * Writes an optional key-term line, then an outline tree whose codes are built from
     * noteNumber. For example, with noteNumber 3, a subheading followed by two normal items yields
     * 3.1, 3.1.1 and 3.1.2. Normal items that come before any subheading get 3.1, 3.2 and so on,
     * and they use up subheading numbers, so a later subheading would become 3.3.
     */
    private static void appendOutlinePresentation(
            StringBuilder builder,
            JSONArray notes,
            Set<String> cues,
            int noteNumber,
            boolean english,
            LessonEvidence evidence
    ) throws JSONException {
        // cues is a Set, so the order of the terms follows that set's own iteration order.
        if (cues != null && !cues.isEmpty()) {
            builder.append("<p class='outline-keywords' dir='auto'><strong>")
                    .append(english ? "Key terms: " : "کلیدواژه ها: ")
                    .append("</strong>");
            int index = 0;
            for (String cue : cues) {
                // The post-increment means the first term sees 0, so the separator only goes
                // between terms.
                if (index++ > 0) {
                    builder.append(" · ");
                }
                builder.append("<span>").append(formatInline(cue)).append("</span>");
            }
            builder.append("</p>");
        }
        if (notes == null || notes.length() == 0) {
            return;
        }
        // One formatter is reused for every code segment, so all digits in a code share one
        // locale; non-English output uses the fa-IR locale.
        NumberFormat numberFormat = NumberFormat.getIntegerInstance(
                english ? Locale.ENGLISH : new Locale("fa", "IR")
        );
        String chapterNumber = numberFormat.format(noteNumber);
        int subheadingNumber = 0;
        int itemNumber = 0;
        // Tracks whether an outline-branch div is open; each subheading closes the previous branch
        // before opening its own, and the loop's end closes the last one.
        boolean insideBranch = false;
        builder.append("<div class='outline-tree'>");
        for (int index = 0; index < notes.length(); index++) {
            JSONObject item = notes.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String kind = item.optString("kind", "normal");
            String text = item.optString("text", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            if ("subheading".equals(kind)) {
                if (insideBranch) {
                    builder.append("</div>");
                }
                subheadingNumber++;
                // A new subheading restarts item numbering, so items under 3.2 count from 3.2.1
                // again.
                itemNumber = 0;
                insideBranch = true;
                builder.append("<div class='outline-subhead' dir='auto'><span class='outline-code'>")
                        .append(chapterNumber)
                        .append('.')
                        .append(numberFormat.format(subheadingNumber))
                        .append("</span><strong")
                        .append(noteEpAttr(item, text, kind))
                        .append(">")
                        .append(formatInline(text))
                        .append("</strong></div><div class='outline-branch'>");
                continue;
            }
            String code;
            if (insideBranch) {
                itemNumber++;
                code = chapterNumber + "." + numberFormat.format(subheadingNumber)
                        + "." + numberFormat.format(itemNumber);
            } else {
                // With no subheading yet, an item sits at subheading level and advances that
                // counter rather than itemNumber.
                subheadingNumber++;
                code = chapterNumber + "." + numberFormat.format(subheadingNumber);
            }
            // Text that looks like a standalone equation is treated as a formula even when its
            // kind says otherwise, and the badge and class follow that effective kind.
            boolean equation = "formula".equals(kind) || isStandaloneEquation(text);
            String effectiveKind = equation ? "formula" : kind;
            builder.append("<div class='outline-node kind-").append(escape(effectiveKind))
                    .append("' dir='auto'><span class='outline-code'>")
                    .append(code)
                    .append("</span><div class='outline-content'>");
            if (!"normal".equals(effectiveKind)) {
                builder.append("<span class='outline-tag'>")
                        .append(escape(shortKindBadge(effectiveKind, english)))
                        .append("</span> ");
            }
            // Formulas and code are wrapped in a one-item array so appendNotes gives them
            // equation-box or pre rendering; with a single item, formula pairing cannot happen
            // here.
            if (equation || "code".equals(kind)) {
                appendNotes(builder, new JSONArray().put(item), english, evidence);
            } else {
                // In edit mode the bullet is wrapped in a span so that noteEpAttr can attach its
                // attributes, using the effective kind.
                if (isEditMode()) {
                    builder.append("<span").append(noteEpAttr(item, text, effectiveKind)).append(">")
                            .append(formatBullet(text)).append("</span>");
                } else {
                    builder.append(formatBullet(text));
                }
                appendAudioSource(builder, item, evidence, english);
            }
            builder.append("</div></div>");
        }
        // Closes the branch left open by the last subheading so the div nesting balances.
        if (insideBranch) {
            builder.append("</div>");
        }
        builder.append("</div>");
    }

    /**
     * Writes the cues as an intro line, then joins ordinary notes into paragraphs of at most three
     * sentences. A paragraph also closes once its buffered HTML reaches 360 characters. Items that
     * need their own display break the paragraph and are rendered through appendNotes.
     */
    private static void appendExplanatoryPresentation(
            StringBuilder builder,
            JSONArray notes,
            JSONArray cues,
            boolean english,
            LessonEvidence evidence
    ) throws JSONException {
        if (cues != null && cues.length() > 0) {
            builder.append("<div class='prose-intro' dir='auto'><strong>")
                    .append(english ? "Key Questions Addressed in This Section: " : "پرسش های محوری این بخش: ")
                    .append("</strong>");
            for (int index = 0; index < cues.length(); index++) {
                if (index > 0) {
                    // The non-English separator uses an Arabic comma.
                    builder.append(english ? " · " : " ، ");
                }
                builder.append(formatInline(cues.optString(index, "").trim()));
            }
            builder.append("</div>");
        }
        if (notes == null || notes.length() == 0) {
            return;
        }
        builder.append("<div class='prose-flow'>");
        StringBuilder paragraph = new StringBuilder();
        int sentenceCount = 0;
        for (int index = 0; index < notes.length(); index++) {
            JSONObject item = notes.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String kind = item.optString("kind", "normal");
            String text = item.optString("text", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            // Any kind that label() gives a non-empty label for is also rendered alone, as a
            // callout, instead of being merged into prose.
            boolean displayRequired = "subheading".equals(kind)
                    || "code".equals(kind)
                    || "example".equals(kind)
                    || "formula".equals(kind)
                    || isStandaloneEquation(text)
                    || !label(kind, english).isEmpty();
            if (displayRequired) {
                // The pending paragraph is flushed before the special item, so the output keeps
                // the notes' original order.
                if (paragraph.length() > 0) {
                    builder.append("<p class='prose-para' dir='auto'>")
                            .append(paragraph)
                            .append("</p>");
                    paragraph.setLength(0);
                    sentenceCount = 0;
                }
                appendNotes(builder, new JSONArray().put(item), english, evidence);
                continue;
            }
            if (paragraph.length() > 0) {
                paragraph.append(' ');
            }
            String rendered = formatBullet(text);
            if (isEditMode()) {
                paragraph.append("<span").append(noteEpAttr(item, text, kind)).append(">")
                        .append(rendered).append("</span>");
            } else {
                paragraph.append(rendered);
            }
            // Blank text was already skipped, so charAt has at least one character to read. A
            // period is added unless the text already ends in a Latin or Persian sentence or
            // clause mark.
            char last = text.charAt(text.length() - 1);
            if (last != '.' && last != '؟' && last != '?' && last != '!'
                    && last != '؛' && last != ':') {
                paragraph.append('.');
            }
            // The edited marker appears only outside edit mode, and only for items flagged
            // userEdited.
            if (!isEditMode() && item.optBoolean("userEdited")) {
                paragraph.append(" <span class='audio-source'>")
                        .append(LessonEditor.editedLabel(english)).append("</span>");
            }
            sentenceCount++;
            // The length test counts buffered HTML, including span markup and the edited marker,
            // not just visible text. Three short sentences close a paragraph; a single sentence
            // whose HTML already exceeds 360 characters closes it at once.
            if (sentenceCount >= 3 || paragraph.length() >= 360) {
                builder.append("<p class='prose-para' dir='auto'>")
                        .append(paragraph)
                        .append("</p>");
                paragraph.setLength(0);
                sentenceCount = 0;
            }
        }
        // Emits whatever sentences remain after the loop, so fewer than three trailing sentences
        // are not lost.
        if (paragraph.length() > 0) {
            builder.append("<p class='prose-para' dir='auto'>")
                    .append(paragraph)
                    .append("</p>");
        }
        builder.append("</div>");
    }

    /**
     * Splits the notes into high-yield, core and supplementary buckets, then writes them in a
     * fixed order. High-yield items come first, then the cues as a numbered list of likely
     * questions, then core points as a rapid-review list, and supplementary items last.
     */
    private static void appendExamPresentation(
            StringBuilder builder,
            JSONArray notes,
            JSONArray cues,
            boolean english,
            LessonEvidence evidence
    ) throws JSONException {
        JSONArray coreNotes = new JSONArray();
        JSONArray supplementaryNotes = new JSONArray();
        JSONArray highYieldNotes = new JSONArray();
        // The null check is in the loop condition, so null notes leave every bucket empty and only
        // the cue section can appear.
        for (int index = 0; notes != null && index < notes.length(); index++) {
            JSONObject item = notes.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String kind = item.optString("kind", "normal");
            String text = item.optString("text", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            // This test runs first, so an equation-like text counts as high-yield even if its kind
            // is aside or supplement.
            if ("exam".equals(kind) || "definition".equals(kind) || "emphasis".equals(kind) || "formula".equals(kind) || isStandaloneEquation(text)) {
                highYieldNotes.put(item);
            } else if ("aside".equals(kind) || "supplement".equals(kind)) {
                supplementaryNotes.put(item);
            } else {
                coreNotes.put(item);
            }
        }

        if (highYieldNotes.length() > 0) {
            builder.append("<section class='exam-priority-box'><h3>")
                   .append(english
                           ? "High-Yield Exam Points, Definitions & Formulas"
                           : "★ نکات طلایی، تعاریف و فرمول های امتحانی")
                   .append("</h3>");
            // High-yield items go through appendNotes as one array, so adjacent compact formulas
            // there can be paired.
            appendNotes(builder, highYieldNotes, english, evidence);
            builder.append("</section>");
        }
        if (cues != null && cues.length() > 0) {
            builder.append("<section class='exam-cues'><h3>")
                    .append(english ? "Likely Exam Questions" : "پرسش های احتمالی امتحان")
                    .append("</h3><ol>");
            for (int cueIndex = 0; cueIndex < cues.length(); cueIndex++) {
                String cue = cues.optString(cueIndex, "").trim();
                // Blank cues are dropped so the ordered list has no empty numbered entries.
                if (!cue.isEmpty()) {
                    builder.append("<li dir='auto'>").append(formatInline(cue)).append("</li>");
                }
            }
            builder.append("</ol></section>");
        }

        if (coreNotes.length() > 0) {
            builder.append("<div class='exam-rapid-wrap'>")
                   .append("<p class='exam-sub-label'><strong>")
                   .append(english ? "Rapid-Review Core Points" : "چکیده مرور سریع بخش")
                   .append("</strong></p><ul class='exam-rapid-list'>");
            for (int idx = 0; idx < coreNotes.length(); idx++) {
                // Only JSON objects were put into coreNotes, so getJSONObject here reads what the
                // first loop stored.
                JSONObject item = coreNotes.getJSONObject(idx);
                String kind = item.optString("kind", "normal");
                // Core kinds other than subheading and code, such as example, are shown as plain
                // bullets here rather than through their appendNotes layouts.
                if ("subheading".equals(kind)) {
                    builder.append("<li class='exam-rapid-head' dir='auto'><strong")
                            .append(noteEpAttr(item, item.optString("text"), kind))
                            .append(">")
                            .append(formatInline(item.optString("text")))
                            .append("</strong></li>");
                } else if ("code".equals(kind)) {
                    builder.append("<li>");
                    appendNotes(builder, new JSONArray().put(item), english, evidence);
                    builder.append("</li>");
                } else {
                    builder.append("<li dir='auto'")
                            .append(noteEpAttr(item, item.optString("text"), kind))
                            .append(">")
                            .append(formatBullet(item.optString("text")));
                    appendAudioSource(builder, item, evidence, english);
                    builder.append("</li>");
                }
            }
            builder.append("</ul></div>");
        }

        if (supplementaryNotes.length() > 0) {
            builder.append("<div class='exam-secondary'>")
                   .append("<p class='exam-sub-label'><strong>")
                   .append(english ? "Supplementary / Lower Priority" : "مطالب تکمیلی و حاشیه ای (اولویت دوم)")
                   .append("</strong></p>");
            appendNotes(builder, supplementaryNotes, english, evidence);
            builder.append("</div>");
        }
    }

    /**
     * Each entry in documentRefs is a 1-based position in attachments, so a ref of 2 reads
     * attachments[1]. A missing or non-numeric ref becomes 0 and then -1; an out-of-range position
     * yields no object and that ref is skipped.
     */
    private static void appendDocumentRefs(
            StringBuilder builder,
            JSONObject item,
            org.json.JSONArray attachments,
            boolean english
    ) {
        org.json.JSONArray refs = item.optJSONArray("documentRefs");
        if (refs == null || attachments == null) {
            return;
        }
        for (int refIndex = 0; refIndex < refs.length(); refIndex++) {
            JSONObject attachment = attachments.optJSONObject(refs.optInt(refIndex, 0) - 1);
            if (attachment == null) {
                continue;
            }
            builder.append("<p class='coverage' dir='auto'>")
                    .append(english ? "Source · " : "منبع · ")
                    .append(escape(LessonAttachment.label(attachment, english)))
                    .append("</p>");
        }
    }

    /**
     * Main renderer for a note array. Each item is handled by the first matching case: an
     * enrichment banner, then subheading, prose, worked example, code, formula, labelled callout,
     * and finally runs of same-kind items. getJSONObject and getString are used, so an entry that
     * is not an object, or an item without text, throws JSONException to the caller.
     */
    private static void appendNotes(
            StringBuilder builder,
            JSONArray notes,
            boolean english,
            LessonEvidence evidence
    ) throws JSONException {
        for (int index = 0; index < notes.length(); index++) {
            JSONObject item = notes.getJSONObject(index);
            String kind = item.optString("kind", "normal");
            // The banner is written before the item itself, whatever its kind.
            if ("enrichment".equals(item.optString("origin"))) {
                builder.append("<p class='coverage' dir='auto'>")
                        .append(english
                                ? "Supplemental note · not stated in class"
                                : "تکمیل علمی خارج از گفته کلاس")
                        .append("</p>");
            }
            if ("subheading".equals(kind)) {
                String text = item.getString("text");
                builder.append("<h3 class='hand-highlight' dir='auto'")
                        .append(noteEpAttr(item, text, kind))
                        .append(">")
                        .append(formatInline(text))
                        .append("</h3>");
                continue;
            }
            if ("prose".equals(kind)) {
                String text = item.getString("text");
                builder.append("<p class='textbook-prose' dir='auto'")
                        .append(noteEpAttr(item, text, kind))
                        .append(">")
                        .append(formatInline(text));
                appendAudioSource(builder, item, evidence, english);
                builder.append("</p>");
                continue;
            }
            if ("example".equals(kind)) {
                appendWorkedExampleBox(builder, item, english, evidence);
                continue;
            }
            if ("code".equals(kind)) {
                String raw = item.getString("text");
                // Matches only when the whole text is one fenced block: three backticks, an
                // optional tag of letters, digits, underscore or hyphen, a newline, the body, a
                // newline and a closing fence. For "```java\nint x;\n```", the language is java
                // and the source is "int x;". Unfenced text is kept whole with language none.
                Matcher fence = Pattern
                        .compile("\\A```([A-Za-z0-9_-]*)[ \\t]*\\r?\\n([\\s\\S]*?)\\r?\\n```\\z")
                        .matcher(raw);
                String language = "none";
                String source = raw;
                if (fence.matches()) {
                    if (!fence.group(1).isEmpty()) {
                        language = fence.group(1);
                    }
                    source = fence.group(2);
                }
                builder.append("<pre dir='ltr' style='text-align:left;white-space:pre-wrap'")
                        .append(noteEpAttr(item, raw, kind))
                        .append("><code class='language-")
                        .append(language).append("'>").append(escape(source)).append("</code></pre>");
                appendAudioSource(builder, item, evidence, english);
                continue;
            }
            if ("formula".equals(kind) || isStandaloneEquation(item.optString("text"))) {
                String text = item.getString("text");
                
                // Two adjacent compact formulas are laid out side by side; both must pass
                // isCompactPairableFormula.
                if (isCompactPairableFormula(item, text) && index + 1 < notes.length()) {
                    JSONObject nextItem = notes.getJSONObject(index + 1);
                    String nextKind = nextItem.optString("kind", "normal");
                    String nextText = nextItem.optString("text", "");
                    boolean nextIsFormula = "formula".equals(nextKind) || isStandaloneEquation(nextText);
                    
                    if (nextIsFormula && isCompactPairableFormula(nextItem, nextText)) {
                        builder.append("<div class='formula-pair'>");
                        builder.append("<div class='equation-box' dir='ltr' data-tex='")
                                .append(escape(toKatexTex(text)))
                                .append("'")
                                .append(noteEpAttr(item, text, "formula"))
                                .append(">")
                                .append(formatMathExpr(text, true))
                                .append("</div>");
                        builder.append("<div class='equation-box' dir='ltr' data-tex='")
                                .append(escape(toKatexTex(nextText)))
                                .append("'")
                                .append(noteEpAttr(nextItem, nextText, "formula"))
                                .append(">")
                                .append(formatMathExpr(nextText, true))
                                .append("</div>");
                        builder.append("</div>");
                        // Skips the partner formula, since it has already been written.
                        index += 1;
                        continue;
                    }
                }

                // Counts characters in the Arabic-script block U+0600 to U+06FF. Text counts as
                // mixed when it has more than 8 of them and contains a dollar sign. It is
                // standalone when it is not mixed and has either 4 or fewer of them or contains a
                // \begin environment. With 6 such letters, no dollar sign and no \begin, it is not
                // standalone and is shown inline right-to-left.
                int arabicScore = text.replaceAll("[^\\u0600-\\u06ff]", "").length();
                boolean mixedLatex = arabicScore > 8 && text.contains("$");
                boolean latexEnvironment = text.contains("\\begin{") && !mixedLatex;
                boolean standalone = !mixedLatex && (arabicScore <= 4 || latexEnvironment);
                
                if (standalone) {
                    builder.append("<div class='equation-box' dir='ltr' data-tex='")
                            .append(escape(toKatexTex(text)))
                            .append("'")
                            .append(noteEpAttr(item, text, "formula"))
                            .append(">")
                            .append(formatMathExpr(text, true))
                            .append("</div>");
                } else {
                    builder.append("<div class='equation-box' dir='auto' style='text-align:start;font-size:0.96em;line-height:1.95;direction:rtl;'")
                            .append(noteEpAttr(item, text, "formula"))
                            .append(">")
                            .append(formatInline(text))
                            .append("</div>");
                }
                continue;
            }
            // A non-empty label turns the item into a callout paragraph whose CSS class is the raw
            // kind.
            String label = label(kind, english);
            if (!label.isEmpty()) {
                String text = item.getString("text");
                builder.append("<p class='callout ")
                        .append(kind)
                        .append("'><strong>")
                        .append(label)
                        .append(english ? " · </strong><bdi" : " ◂ </strong><bdi")
                        .append(noteEpAttr(item, text, kind))
                        .append(">")
                        .append(formatInline(text))
                        .append("</bdi>");
                appendAudioSource(builder, item, evidence, english);
                builder.append("</p>");
                continue;
            }
            // Extends runEnd over the following items of the same kind, stopping at any enrichment
            // item. An enrichment item always forms a run of one. For kinds normal, normal, step
            // starting at index, runEnd ends at index + 2.
            int runEnd = index + 1;
            while (runEnd < notes.length()
                    && !"enrichment".equals(item.optString("origin"))
                    && !"enrichment".equals(notes.getJSONObject(runEnd).optString("origin"))
                    && kind.equals(notes.getJSONObject(runEnd).optString("kind", "normal"))) {
                runEnd++;
            }
            int chainLength = runEnd - index;
            
            // A run of 3 to 5 short steps is rendered as a horizontal causal chain.
            boolean chainable = kind.equals("step") && chainLength >= 3 && chainLength <= 5;
            // Even a run of the right size is not chained if any of its texts is longer than 75
            // characters.
            if (chainable) {
                for (int scan = index; scan < runEnd; scan++) {
                    if (notes.getJSONObject(scan).optString("text", "").length() > 75) {
                        chainable = false;
                        break;
                    }
                }
            }
            if (chainable) {
                builder.append("<div class='causal-chain'>");
                for (int scan = index; scan < runEnd; scan++) {
                    JSONObject chainItem = notes.getJSONObject(scan);
                    String itemText = chainItem.getString("text");
                    if (scan > index) {
                        builder.append("<span class='chain-arrow'>")
                                .append(english ? "→" : "←")
                                .append("</span>");
                    }
                    builder.append("<div class='chain-node' dir='auto'")
                            .append(noteEpAttr(chainItem, itemText, kind))
                            .append(">")
                            .append(formatBullet(itemText))
                            .append("</div>");
                }
                builder.append("</div>");
                // The for loop's own increment then moves index to runEnd, the first item after
                // the run.
                index = runEnd - 1;
                continue;
            }
            
            // Comparison runs try the card layout first; if dualCompareCards returns false, the
            // run falls through to the later branches.
            if (kind.equals("comparison") && dualCompareCards(builder, notes, index, runEnd, evidence, english)) {
                index = runEnd - 1;
                continue;
            }

            // A step run becomes separate lead paragraphs when it has one item, or when its first
            // text starts with Step, گام or مرحله followed by a Latin or Persian digit. Runs of 3
            // to 5 short steps were already taken as chains above.
            boolean sequenceStep = "step".equals(kind)
                    && (runEnd - index == 1
                    || Pattern.matches(
                            "^(?:گام|مرحله|Step)\\s*[۰-۹0-9].*",
                            notes.getJSONObject(index).optString("text", "").trim()));
            if (sequenceStep) {
                while (index < runEnd) {
                    JSONObject item2 = notes.getJSONObject(index);
                    String leadText = item2.getString("text");
                    builder.append("<p class='step-lead' dir='auto'")
                            .append(noteEpAttr(item2, leadText, kind))
                            .append(">")
                            .append(formatBullet(leadText));
                    appendAudioSource(builder, item2, evidence, english);
                    builder.append("</p>");
                    index++;
                }
                // The inner loop has left index at runEnd; moving it back one lets the outer
                // increment land on runEnd.
                index = runEnd - 1;
                continue;
            }
            // If the table layout also declines, the comparison run is rendered as a plain list.
            if (kind.equals("comparison") && comparisonTable(builder, notes, index, runEnd, english, evidence)) {
                index = runEnd - 1;
                continue;
            }

            // Step runs become an ordered list and every other kind an unordered list.
            String listTag = "step".equals(kind) ? "ol" : "ul";
            builder.append('<').append(listTag).append(" class='note-list'>");
            while (index < runEnd) {
                JSONObject item2 = notes.getJSONObject(index);
                String text = item2.getString("text");
                builder.append("<li dir='auto'")
                        .append(noteEpAttr(item2, text, kind))
                        .append(">")
                        .append(formatBullet(text));
                appendAudioSource(builder, item2, evidence, english);
                builder.append("</li>");
                index++;
            }
            builder.append("</").append(listTag).append('>');
            index = runEnd - 1;
        }
    }

    /**
     * A formula can be paired only if it is not enrichment and its trimmed text is non-empty, 78
     * characters or fewer, on one line, and free of \begin. It may also hold at most 4
     * Arabic-script characters. For example, "E = mc^2" qualifies, while a line with five Persian
     * letters does not.
     */
    private static boolean isCompactPairableFormula(JSONObject item, String text) {
        if (item == null || text == null || "enrichment".equals(item.optString("origin"))) {
            return false;
        }
        String clean = text.trim();
        if (clean.isEmpty() || clean.length() > 78 || clean.contains("\\begin{") || clean.contains("\n")) {
            return false;
        }
        int persianLetters = clean.replaceAll("[^\\u0600-\\u06ff]", "").length();
        return persianLetters <= 4;
    }
}
