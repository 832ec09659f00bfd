/*
 * Turns a lesson's board-photo handout JSON into one self-contained HTML page in English (left to
 * right) or Persian (right to left). renderBoardHandout first collects the referenced source
 * photos into a separate appendix buffer, so it knows which image numbers can be linked. It then
 * writes the contents list, a session map and one article per section: cues, notes, diagrams,
 * tables, summary, review question and source line. The overview table, self-test and photo
 * appendix follow, then the KaTeX/Prism loader script. Thread-local edit state is set while
 * sections render, so edit-mode attributes can carry section and note indices.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import java.text.NumberFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state is the two per-thread fields below, so renders on different threads do not see
 * each other's edit indices.
 */
final class CornellDocument {
    /**
     * Holds the index of the section currently being rendered in edit mode. It is set at the start
     * of each section and reset to -1 after the loop, so outside the section loop it reads -1
     * rather than a stale index.
     */
    private static final ThreadLocal<Integer> EDIT_SEC_IDX = new ThreadLocal<>();
    /**
     * Maps each note object to its position within its section, keyed by object identity. It is
     * filled only when a map is already present on this thread; this class never creates one.
     */
    private static final ThreadLocal<IdentityHashMap<JSONObject, Integer>> EDIT_NOTE_INDEX = new ThreadLocal<>();

    /** Provenance caption listing a section's source images and any unreadable parts. */
    private static void appendBoardCaption(StringBuilder html, JSONObject section, boolean english) {
        // Either part alone is enough to produce a caption. Only when both the number list and the
        // unreadable text are empty is nothing written.
        JSONArray numbers = section.optJSONArray("imageNumbers");
        String unreadable = section.optString("unreadable").trim();
        if ((numbers == null || numbers.length() == 0) && unreadable.isEmpty()) return;
        html.append("<p class='coverage'>");
        if (numbers != null && numbers.length() > 0) {
            // Image numbers are formatted with locale-specific digits. Example: English with
            // imageNumbers [3, 5] and unreadable text gives "Source images 3, 5. " followed by the
            // inline-formatted text.
            NumberFormat digits = NumberFormat.getIntegerInstance(english ? Locale.US : new Locale("fa", "IR"));
            html.append(english ? "Source images " : "عکس های منبع ");
            for (int index = 0; index < numbers.length(); index++) {
                if (index > 0) html.append(english ? ", " : "، ");
                html.append(digits.format(numbers.optInt(index)));
            }
            if (!unreadable.isEmpty()) html.append(". ");
        }
        if (!unreadable.isEmpty()) html.append(formatInline(unreadable));
        html.append("</p>");
    }

    /**
     * Sections render in their array order, and the article ids topic-1, topic-2, … follow that
     * order for the contents links. A missing "sections" array, a section without "notes", or a
     * non-numeric entry in a section's imageNumbers throws JSONException instead of being skipped.
     */
    private static String renderBoardHandout(Context context, JSONObject source, JSONObject handout, String css, boolean english) throws JSONException {
        String title = handout.optString("handoutTitle").trim();
        if (title.isEmpty()) title = LessonDetails.from(source).title();
        JSONArray sections = handout.getJSONArray("sections");
        StringBuilder html = new StringBuilder((english ? "<!doctype html><html lang='en' dir='ltr'>" : "<!doctype html><html lang='fa' dir='rtl'>"))
                .append("<head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1'>")
                .append("<meta name='jozvesho-source-revision' content='").append(KnowledgeSnapshot.hash(source.toString())).append("'>")
                .append(KnowledgeArtifact.html(source, "board-notes"))
                .append(katexHeadTags()).append("<style>").append(css)
                .append("</style><title>").append(escape(title)).append("</title></head><body class='board-reference")
                .append(css.contains("/* Theme: Handwritten Notebook") ? " hand-notebook" : "").append("'><main>");
        // This warning comes only from the handout's own flag. It is independent of whether photos
        // later fail to render here.
        if (handout.optBoolean("boardCoverageIncomplete")) html.append("<p class='coverage'>").append(english ? "Some attached photos could not be covered." : "خواندن بعضی عکس های پیوست کامل نشد.").append("</p>");
        LessonEvidence evidence = new LessonEvidence(source);
        NumberFormat digits = NumberFormat.getIntegerInstance(english ? Locale.US : new Locale("fa", "IR"));
        Set<Integer> renderedImages = new LinkedHashSet<>();
        Set<Integer> plannedImages = new LinkedHashSet<>();
        StringBuilder photoAppendix = new StringBuilder();
        // The photo pre-pass runs before any section is written so that renderedImages is complete
        // when the per-section source lines decide which numbers become links. Without a context
        // no photos are collected and nothing is marked unavailable.
        if (context != null) {
            BoardSources sources = new BoardSources(source);
            for (int index = 0; index < sections.length(); index++) {
                JSONArray numbers = sections.getJSONObject(index).optJSONArray("imageNumbers");
                for (int offset = 0; numbers != null && offset < numbers.length(); offset++) {
                    int imageNumber = numbers.optInt(offset);
                    // Non-positive numbers are ignored, and add returning false skips repeats.
                    // Example: sections listing [1, 2] and [2, 3] append photos 1, 2 and 3 once
                    // each, in first-seen order.
                    if (imageNumber <= 0 || !plannedImages.add(imageNumber)) continue;
                    String alt = (english ? "Source image " : "عکس منبع ") + digits.format(imageNumber);
                    // Each referenced photo is appended once; only the ones that rendered get links.
                    if (LessonAttachment.appendPhotoHtml(context, sources.attachment(imageNumber), alt, "board-image-" + imageNumber, photoAppendix)) renderedImages.add(imageNumber);
                }
            }
        }
        html.append("<nav class='contents'><strong>").append(english ? "Contents" : "فهرست مطالب").append("</strong><ol>");
        // getString throws if a section has no title, even though the section heading below
        // tolerates a missing one through optString.
        for (int index = 0; index < sections.length(); index++) contentsItem(html, index + 1, sections.getJSONObject(index).getString("title"));
        html.append("</ol></nav>");
        // A compact session map follows the contents.
        appendSessionMap(html, sections, english);
        for (int index = 0; index < sections.length(); index++) {
            JSONObject section = sections.getJSONObject(index);
            // The index must be stored before the notes, tables and review are rendered, because
            // those steps build edit paths for the current section.
            if (isEditMode()) EDIT_SEC_IDX.set(index);
            JSONArray notes = section.getJSONArray("notes");
            // In edit mode, record each note's index within its section.
            if (isEditMode() && EDIT_NOTE_INDEX.get() != null) {
                for (int ni = 0; ni < notes.length(); ni++) {
                    JSONObject note = notes.optJSONObject(ni);
                    if (note != null) EDIT_NOTE_INDEX.get().put(note, ni);
                }
            }
            html.append("<article class='board-topic' id='topic-").append(index + 1).append("'").append(isEditMode() ? " data-sec='" + index + "' data-nav='sec:" + index + "'" : "").append("><header class='board-header'><small>")
                    .append(english ? "Cornell notes · Classroom images" : "جزوه کرنل | عکس تخته").append("</small>");
            // The main heading appears only inside the first article. Its edit path is
            // details:course when the title came from the lesson details, and notes:handoutTitle
            // otherwise.
            if (index == 0) html.append("<h1").append(epAttr(handout.optString("handoutTitle").trim().isEmpty() ? "details:course" : "notes:handoutTitle", title)).append(">").append(formatInline(title)).append("</h1>");
            String sTitle = section.optString("title");
            html.append("</header><h2>").append(digits.format(index + 1)).append(". ");
            if (isEditMode()) {
                html.append("<span").append(epAttr("sec:" + index + ":title", sTitle)).append(">").append(formatInline(sTitle)).append("</span></h2>");
            } else {
                html.append(formatInline(sTitle)).append("</h2>");
            }
            JSONArray questions = section.optJSONArray("questions");
            boolean hasCues = questions != null && questions.length() > 0;
            // The two-column wrapper is used only when the section has at least one cue; otherwise
            // the content sits in a plain div.
            html.append(hasCues ? "<div class='board-columns'>" : "<div>");
            if (hasCues) {
                html.append("<aside class='board-cues'><strong>").append(english ? "Review cues" : "کلیدهای مرور").append("</strong><ul>");
                for (int qi = 0; qi < questions.length(); qi++) {
                    String q = questions.optString(qi);
                    html.append("<li dir='auto'").append(epAttr("sec:" + index + ":q:" + qi, q)).append(">").append(formatInline(q)).append("</li>");
                }
                html.append("</ul></aside>");
            }
            html.append("<div class='board-content'>");
            appendNotes(html, notes, english, evidence);
            appendDiagrams(html, section.optJSONArray("diagrams"), css.contains("/* Theme: Handwritten Notebook"));
            // In edit mode section tables get the "sec:<index>" prefix; outside edit mode null is
            // passed.
            appendTables(html, section.optJSONArray("tables"), isEditMode() ? "sec:" + index : null, english);
            html.append("</div></div>");
            String summary = section.optString("summary").trim();
            if (!summary.isEmpty()) {
                html.append("<p class='board-summary'><strong>").append(english ? "Takeaway. " : "جمع بندی. ").append("</strong>");
                if (isEditMode()) {
                    html.append("<span").append(epAttr("sec:" + index + ":summary", summary)).append(">").append(formatInline(summary)).append("</span></p>");
                } else {
                    html.append(formatInline(summary)).append("</p>");
                }
            }
            appendSectionReview(html, section, english);
            JSONArray numbers = section.optJSONArray("imageNumbers");
            String unreadable = section.optString("unreadable").trim();
            // Source numbers link to the photo anchors only for images that actually rendered.
            // When a context was given, the others are labelled unavailable. Without a context the
            // numbers are printed plainly, since no photo rendering was attempted.
            if ((numbers != null && numbers.length() > 0) || !unreadable.isEmpty()) {
                html.append("<p class='board-source'>");
                if (numbers != null && numbers.length() > 0) {
                    html.append(english ? "Source images " : "عکس های منبع ");
                    for (int n = 0; n < numbers.length(); n++) {
                        if (n > 0) html.append(english ? ", " : "، ");
                        int imageNumber = numbers.getInt(n);
                        if (renderedImages.contains(imageNumber)) html.append("<a href='#board-image-").append(imageNumber).append("'>");
                        html.append(digits.format(imageNumber));
                        if (renderedImages.contains(imageNumber)) html.append("</a>");
                        else if (context != null) html.append(english ? " (unavailable)" : " (در دسترس نیست)");
                    }
                    if (!unreadable.isEmpty()) html.append(". ");
                }
                if (!unreadable.isEmpty()) html.append(formatInline(unreadable));
                html.append("</p>");
            }
            html.append("</article>");
        }
        // Resetting to -1 keeps the overview table and self-test from being tied to the last
        // section's index.
        if (isEditMode()) EDIT_SEC_IDX.set(-1);
        JSONObject table = handout.optJSONObject("overviewTable");
        if (table != null) {
            html.append("<div class='board-comparison'>");
            // The single overview table is wrapped in a one-element array to reuse the section
            // table renderer under the "overview" edit prefix.
            appendTables(html, new JSONArray().put(table), isEditMode() ? "overview" : null, english);
            html.append("</div>");
        }
        JSONArray selfQuiz = handout.optJSONArray("selfQuiz");
        if (selfQuiz != null && selfQuiz.length() > 0) {
            html.append("<div class='board-quiz'").append(isEditMode() ? " data-nav='selfQuiz'" : "").append("><h3>").append(english ? "Self-test" : "خودآزمایی").append("</h3><ol>");
            for (int index = 0; index < selfQuiz.length(); index++) {
                JSONObject pair = selfQuiz.optJSONObject(index);
                // Pairs missing either the question or the answer are dropped. The edit path keeps
                // the original array index, so paths can skip numbers while the visible list stays
                // consecutive.
                if (pair != null && !pair.optString("q").isEmpty() && !pair.optString("a").isEmpty()) {
                    String q = pair.optString("q");
                    String a = pair.optString("a");
                    if (isEditMode()) html.append("<li><span").append(epAttr("selfQuiz:" + index + ":q", q)).append(">").append(formatInline(q)).append("</span> <strong").append(epAttr("selfQuiz:" + index + ":a", a)).append(">").append(formatInline(a)).append("</strong></li>");
                    else html.append("<li>").append(formatInline(q)).append(" <strong>").append(formatInline(a)).append("</strong></li>");
                }
            }
            html.append("</ol></div>");
        }
        // The appendix heading is written only if at least one photo produced HTML.
        if (photoAppendix.length() > 0) html.append("<section class='board-photo-appendix'><h2>")
                .append(english ? "Source photos" : "عکس های منبع").append("</h2>")
                .append(photoAppendix).append("</section>");
        // These replacements run on the whole finished page, CSS and script included. Zero-width
        // non-joiners become spaces, em dashes become " - " and en dashes become "-".
        return html.append("</main>").append(katexBootstrapScript()).append("</body></html>").toString()
                .replace("\u200C", " ").replace("\u2014", " - ").replace("\u2013", "-");
    }

    /**
     * Builds a comparison key for question text. It lowercases, maps Arabic yeh and kaf to their
     * Persian forms, drops zero-width non-joiners and removes everything except letters and
     * digits. Example: "What is X?" becomes "whatisx".
     */
    private static String questionKey(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replace('ي', 'ی').replace('ك', 'ک').replace("\u200C", "")
                .replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Projects each section's first keyword and review question into one compact table,
     * up to eight rows. Skipped when fewer than two sections qualify.
     */
    private static void appendSessionMap(StringBuilder html, JSONArray sections, boolean english) throws JSONException {
        JSONArray rows = new JSONArray();
        // The loop stops once eight rows are collected, so later qualifying sections are never
        // examined.
        for (int index = 0; index < sections.length() && rows.length() < 8; index++) {
            JSONObject section = sections.getJSONObject(index);
            JSONObject review = section.optJSONObject("review");
            JSONArray keywords = section.optJSONArray("keywords");
            // A section qualifies only with a review object, a non-blank first keyword and a
            // non-blank review question. Sections that fail are skipped without using up a row.
            if (review == null || keywords == null || keywords.length() == 0) continue;
            String keyword = keywords.optString(0).trim();
            String signature = review.optString("q").trim();
            if (keyword.isEmpty() || signature.isEmpty()) continue;
            rows.put(new JSONArray().put(section.optString("title")).put(keyword).put(signature));
        }
        // With a single qualifying section the map would repeat that section, so nothing is
        // written. Example: five sections where only one has a review question produce no map.
        if (rows.length() < 2) return;
        JSONObject table = new JSONObject()
                .put("title", english ? "Session map" : "نقشه مطالعه جلسه")
                .put("headers", english ? new JSONArray().put("Section").put("Key concept").put("Guiding question")
                        : new JSONArray().put("بخش").put("مفهوم کلیدی").put("پرسش راهنما"))
                .put("rows", rows);
        // The session map is written through the single-argument table overload, so it carries no
        // edit prefix.
        appendTables(html, new JSONArray().put(table));
    }

    /** Renders the section's review question and answer as a self-quiz item, editable in edit mode. */
    private static void appendSectionReview(StringBuilder html, JSONObject section, boolean english) {
        JSONObject review = section.optJSONObject("review");
        if (review == null) return;
        String question = review.optString("q").trim();
        String answer = review.optString("a").trim();
        // Both question and answer must be non-blank, or the whole review block is omitted.
        if (question.isEmpty() || answer.isEmpty()) return;
        int editSec = currentEditSec();
        html.append("<div class='self-quiz-item'><p class='sq-q' dir='auto'><strong>")
                .append(english ? "Review question · " : "پرسش مرور · ");
        // Edit attributes are written only when a real section index is in effect. A -1 index from
        // outside the section loop falls back to plain output.
        if (isEditMode() && editSec >= 0) {
            html.append("<span").append(epAttr("sec:" + editSec + ":rev:q", question)).append(">").append(formatInline(question)).append("</span></strong></p><p class='sq-a' dir='auto'").append(epAttr("sec:" + editSec + ":rev:a", answer)).append(">").append(formatInline(answer)).append("</p></div>");
        } else {
            html.append(formatInline(question)).append("</strong></p><p class='sq-a' dir='auto'>").append(formatInline(answer)).append("</p></div>");
        }
    }

    /**
     * The stylesheet links are relative, so they resolve against whatever base URL the page is
     * loaded with; the Prism stylesheet travels with the KaTeX one.
     */
    static String katexHeadTags() {
        return "<link rel='stylesheet' href='katex/katex.min.css'>"
                + "<link rel='stylesheet' href='prism/prism.min.css'>";
    }

    /**
     * Every element with a data-tex attribute is rendered in place. Elements with class
     * equation-box use display mode and get a leading \displaystyle unless the source already uses
     * it or a \begin environment. throwOnError is false and each call is wrapped in try, so bad
     * TeX still leaves the element marked katex-rendered. Prism highlighting runs only if the
     * library loaded.
     */
    static String katexBootstrapScript() {
        // fixSvgs finds, for each label, the smallest enclosing rect, circle or ellipse. It
        // shrinks an overflowing label to at least 0.62 scale and 7.2 size, then squeezes it with
        // textLength. Free non-white labels get a white halo. Up to six passes nudge overlapping
        // labels vertically, moving the free one first. The viewBox then grows to cover all
        // content plus 8 units. It runs after fonts load and again 120 ms later.
        return "<script src='katex/katex.min.js'></script>"
                + "<script src='katex/mhchem.min.js'></script>"
            + "<script src='prism/prism-bundle.min.js'></script>"
                + "<script>"
                + "(function(){"
                + "if(typeof katex!=='undefined'){"
                + "var els=document.querySelectorAll('[data-tex]');"
                + "for(var i=0;i<els.length;i++){"
                + "var el=els[i],tex=el.getAttribute('data-tex');"
                + "if(!tex)continue;"
                + "var disp=el.classList.contains('equation-box');"
                // Display equations get \displaystyle unless they already set it or use an environment.
                + "var renderTex=(disp&&tex.indexOf('\\\\displaystyle')<0&&tex.indexOf('\\\\begin{')<0)?('\\\\displaystyle '+tex):tex;"
                + "try{katex.render(renderTex,el,{displayMode:disp,throwOnError:false,strict:false,trust:false});}catch(e){}"
                + "el.classList.add('katex-rendered');"
                + "}"
                + "}"
                // Syntax-highlight code blocks when Prism is loaded.
            + "if(typeof Prism!=='undefined'&&Prism.highlightAll){try{Prism.highlightAll();}catch(e){}}"
            + "function fixSvgs(){try{"
            + "var svgs=document.querySelectorAll('figure svg,.diagram svg,.lesson-visual svg,.mm-wrap svg');"
            + "for(var s=0;s<svgs.length;s++){"
            + "var svg=svgs[s];if(!svg.getBBox)continue;"
            + "var vb=(svg.getAttribute('viewBox')||'').trim().split(/[\\s,]+/).map(Number);"
            + "var vw=vb.length===4&&vb[2]>0?vb[2]:560,vh=vb.length===4&&vb[3]>0?vb[3]:200;"
            + "var shapes=[];var shEls=svg.querySelectorAll('rect,circle,ellipse');"
            + "for(var j=0;j<shEls.length;j++){try{var sb=shEls[j].getBBox();if(sb.width>18&&sb.height>14&&sb.width<vw*0.86)shapes.push({el:shEls[j],b:sb});}catch(e){}}"
            + "var texts=svg.querySelectorAll('text');var tList=[];"
            + "for(var i=0;i<texts.length;i++){var t=texts[i];try{var tb=t.getBBox();"
            + "if(tb.width<=0||tb.height<=0)continue;"
            + "var cx=tb.x+tb.width/2,cy=tb.y+tb.height/2,best=null;"
            + "for(var k=0;k<shapes.length;k++){var r=shapes[k].b;if(cx>=r.x-4&&cx<=r.x+r.width+4&&cy>=r.y-4&&cy<=r.y+r.height+4){if(!best||r.width*r.height<best.b.width*best.b.height)best=shapes[k];}}"
            + "if(best&&tb.width>best.b.width-8){var fs=parseFloat(getComputedStyle(t).fontSize||t.getAttribute('font-size')||'11')||11;var scale=Math.max(0.62,(best.b.width-10)/tb.width);t.setAttribute('font-size',(Math.max(7.2,fs*scale)).toFixed(1));tb=t.getBBox();if(tb.width>best.b.width-6){t.setAttribute('textLength',(best.b.width-8).toFixed(1));t.setAttribute('lengthAdjust','spacingAndGlyphs');tb=t.getBBox();}}"
            + "var fill=(t.getAttribute('fill')||getComputedStyle(t).fill||'').toLowerCase();"
            + "var isWhite=fill==='#fff'||fill==='#ffffff'||fill==='white'||fill==='rgb(255, 255, 255)';"
            + "if(!best&&!isWhite){t.style.paintOrder='stroke';t.style.stroke='rgba(255,255,255,0.92)';t.style.strokeWidth='3px';t.style.strokeLinejoin='round';}"
            + "tList.push({el:t,box:tb,inShape:!!best});}catch(e){}}"
            + "for(var pass=0;pass<6;pass++){var moved=false;"
            + "for(var a=0;a<tList.length;a++){for(var b=a+1;b<tList.length;b++){var A=tList[a],B=tList[b];if(A.inShape&&B.inShape)continue;"
            + "var ba=A.el.getBBox(),bb=B.el.getBBox();if(ba.x<bb.x+bb.width+2&&ba.x+ba.width+2>bb.x&&ba.y<bb.y+bb.height+1.5&&ba.y+ba.height+1.5>bb.y){var target=B.inShape?A.el:B.el;var push=(ba.y<=bb.y?1:-1)*(Math.min(ba.height,bb.height)*0.75+3);var curY=parseFloat(target.getAttribute('y')||'0');if(!isNaN(curY)){target.setAttribute('y',(curY+push).toFixed(1));moved=true;}}}}"
            + "if(!moved)break;}"
            + "try{var all=svg.getBBox();if(all.width>0&&all.height>0&&vb.length===4){var nx=Math.min(vb[0],all.x-8),ny=Math.min(vb[1],all.y-8);var nr=Math.max(vb[0]+vb[2],all.x+all.width+8),nb=Math.max(vb[1]+vb[3],all.y+all.height+8);if(nx<vb[0]||ny<vb[1]||nr>vb[0]+vb[2]||nb>vb[1]+vb[3])svg.setAttribute('viewBox',nx.toFixed(1)+' '+ny.toFixed(1)+' '+(nr-nx).toFixed(1)+' '+(nb-ny).toFixed(1));}}catch(e){}}"
            + "}catch(e){}}"
            + "if(document.fonts&&document.fonts.ready){document.fonts.ready.then(fixSvgs);}else{fixSvgs();}"
            + "setTimeout(fixSvgs,120);"
                + "})();"
                + "</script>";
    }

}
