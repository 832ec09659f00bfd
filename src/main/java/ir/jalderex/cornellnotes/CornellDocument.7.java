/*
 * Turns lesson notes, held as JSON objects with a "text" field and an optional "userEdited" flag,
 * into HTML fragments for a Cornell-style document. The fragments are worked-example boxes,
 * two-card comparisons, comparison tables, contents links and numbered topic headings. Each also
 * has a style and script block that makes the page editable in place. In edit mode, elements carry
 * a data-ep path built from the current section and the note's index, which is looked up in the
 * thread-local EDIT_NOTE_INDEX. The script reads that path back and reports edits, taps and scroll
 * position through window.JazveLiveEdit. The en flag picks English or Persian labels and number
 * formatting throughout.
 */
package ir.jalderex.cornellnotes;

import java.text.NumberFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CornellDocument {

    /**
     * Keyed by object identity rather than equals, so two notes with identical JSON content still
     * map to their own indices. It is per thread, so a render only sees the map for its own
     * thread. origIndexOf returns -1 when a note is absent, and then the comparison layouts emit
     * no head/tail edit path for that note.
     */
    private static final ThreadLocal<IdentityHashMap<JSONObject, Integer>> EDIT_NOTE_INDEX = new ThreadLocal<>();

    /**
     * Empty or whitespace-only text writes nothing at all. Multi-line text becomes a head
     * paragraph plus one step paragraph per remaining line. Single-line text is split at a colon
     * when it looks like a title. Only the single-line branches call appendAudioSource, so the
     * multi-line layout never shows the user-edited tag.
     */
    private static void appendWorkedExampleBox(final StringBuilder b, final JSONObject n,
                                               final boolean en, final LessonEvidence evidence) throws JSONException {
        String text = n.optString("text", "").trim();
        if (text.isEmpty()) return;
        // Runs of bare newlines collapse, so "A\n\nB" gives ["A","B"]. "A\r\n\r\nB" gives
        // ["A","","B"], because each \r breaks the run, and the empty entry is dropped by the
        // check on step.
        String[] lines = text.split("\\r?\\n+");
        b.append("<div class='example-box'").append(noteEpAttr(n, text, "example")).append(">");
        if (lines.length > 1) {
            b.append("<p class='example-head' dir='auto'>").append(formatInline(lines[0].trim())).append("</p>");
            for (int i = 1; i < lines.length; i++) {
                String step = lines[i].trim();
                if (!step.isEmpty()) {
                    b.append("<p class='example-step' dir='auto'>").append(formatBullet(step)).append("</p>");
                }
            }
        } else {
            int colon = text.indexOf(':');
            // The colon must sit at index 3 to 64 and have at least one character after it. Text
            // is already trimmed, so the body is never empty. The prefix must hold no "$", so a
            // colon inside inline math is not read as a title split. "Ohm law: V = IR" has its
            // colon at 7 and gives head "Ohm law" and body "V = IR". "x: 5" has its colon at 1 and
            // falls to the generic head.
            if (colon >= 3 && colon <= 64 && colon + 1 < text.length() && !text.substring(0, colon).contains("$")) {
                b.append("<p class='example-head' dir='auto'>").append(formatInline(text.substring(0, colon).trim())).append("</p>");
                b.append("<p class='example-body' dir='auto'>").append(formatInline(text.substring(colon + 1).trim()));
                appendAudioSource(b, n, evidence, en);
                b.append("</p>");
            } else {
                // Fallback when no usable colon title exists: a fixed language-specific heading
                // over the whole text.
                b.append("<p class='example-head' dir='auto'>").append(en ? "Worked Example" : "مثال کاربردی کلاس").append("</p>");
                b.append("<p class='example-body' dir='auto'>").append(formatInline(text));
                appendAudioSource(b, n, evidence, en);
                b.append("</p>");
            }
        }
        b.append("</div>");
    }

    /**
     * Writes inline content into an already open element, so the caller appends the closing tag
     * afterwards. The leading space keeps the tag apart from the preceding text. Edit mode never
     * shows the tag. A missing "userEdited" key reads as false, so no tag is shown. The evidence
     * argument is not read here.
     */
    private static void appendAudioSource(final StringBuilder b, final JSONObject n,
                                          final LessonEvidence evidence, final boolean en) {
        if (isEditMode()) return;
        if (n.optBoolean("userEdited")) {
            b.append(" <span class='audio-source user-edited-tag'>")
             .append(LessonEditor.editedLabel(en))
             .append("</span>");
        }
    }

    /**
     * Applies only when exactly two notes lie in [from, intro). Both notes are checked before
     * anything is appended, so a false return leaves b unchanged and the caller can try another
     * layout. Each colon must be at index 2 to 48, with non-empty trimmed subject and point. "DNA:
     * double strand" has its colon at 3 and passes. "A: x" has its colon at 1 and rejects the
     * pair. A note without "text" makes getString throw JSONException.
     */
    private static boolean dualCompareCards(final StringBuilder b, final JSONArray notes, final int from, final int intro,
                                            final LessonEvidence evidence, final boolean en) throws JSONException {
        if (intro - from != 2) return false;
        String[] subjects = new String[2];
        String[] points = new String[2];
        for (int i = 0; i < 2; i++) {
            JSONObject note = notes.getJSONObject(from + i);
            String text = note.getString("text");
            int colon = text.indexOf(':');
            if (colon <= 1 || colon > 48) return false;
            subjects[i] = text.substring(0, colon).trim();
            points[i] = text.substring(colon + 1).trim();
            if (subjects[i].isEmpty() || points[i].isEmpty()) return false;
        }
        b.append("<div class='compare-cards'>");
        for (int i = 0; i < 2; i++) {
            JSONObject note = notes.getJSONObject(from + i);
            // Edit paths are emitted only in edit mode and only when both the section and the note
            // index are non-negative. With section 3 and note index 5, the subject gets
            // "sec:3:n:5:head" and the point gets "sec:3:n:5:tail".
            final int sec = currentEditSec();
            int noteIdx = origIndexOf(EDIT_NOTE_INDEX, note, -1);
            b.append("<div class='compare-card'><h4 dir='auto'")
                    .append(isEditMode() && sec >= 0 && noteIdx >= 0
                            ? epAttr("sec:" + sec + ":n:" + noteIdx + ":head", subjects[i], "comparison") : "")
                    .append(">").append(formatInline(subjects[i])).append("</h4><p dir='auto'")
                    .append(isEditMode() && sec >= 0 && noteIdx >= 0
                            ? epAttr("sec:" + sec + ":n:" + noteIdx + ":tail", points[i], "comparison") : "")
                    .append(">").append(formatInline(points[i]));
            appendAudioSource(b, note, evidence, en);
            b.append("</p></div>");
        }
        b.append("</div>");
        return true;
    }

    /**
     * Needs at least two notes in [from, intro). Rows are built in a separate builder and joined
     * to b only after every note passes, so a false return leaves b unchanged. The colon may sit
     * at index 1 to 55, which is looser than the card layout's 2. Any note without a colon, with
     * an empty side, or repeating an earlier subject rejects the whole table. Two notes that both
     * start "CPU:" fail because LinkedHashSet.add returns false.
     */
    private static boolean comparisonTable(final StringBuilder b, final JSONArray notes, final int from, final int intro,
                                           final boolean en, final LessonEvidence evidence) throws JSONException {
        if (intro - from < 2) return false;
        Set<String> subjects = new LinkedHashSet<>();
        StringBuilder rows = new StringBuilder();
        for (int i = from; i < intro; i++) {
            JSONObject note = notes.getJSONObject(i);
            String text = note.getString("text");
            int colon = text.indexOf(':');
            if (colon <= 0 || colon > 55) return false;
            String subject = text.substring(0, colon).trim();
            String point = text.substring(colon + 1).trim();
            if (subject.isEmpty() || point.isEmpty() || !subjects.add(subject)) return false;
            // Uses the same head/tail path scheme as the card layout, so an edit maps back to a
            // note the same way whichever layout rendered it.
            final int sec2 = currentEditSec();
            int noteIdx2 = origIndexOf(EDIT_NOTE_INDEX, note, -1);
            rows.append("<tr><td dir='auto'")
                    .append(isEditMode() && sec2 >= 0 && noteIdx2 >= 0
                            ? epAttr("sec:" + sec2 + ":n:" + noteIdx2 + ":head", subject, "comparison") : "")
                    .append(">")
                    .append(formatInline(subject)).append("</td><td dir='auto'")
                    .append(isEditMode() && sec2 >= 0 && noteIdx2 >= 0
                            ? epAttr("sec:" + sec2 + ":n:" + noteIdx2 + ":tail", point, "comparison") : "")
                    .append(">")
                    .append(formatInline(point));
            appendAudioSource(rows, note, evidence, en);
            rows.append("</td></tr>");
        }
        // The header row is language-specific. The body is exactly the rows collected above, in
        // note order.
        b.append("<table class='comparison'><thead><tr><th scope='col'>").append(en ? "Item" : "مورد")
                .append("</th><th scope='col'>").append(en ? "Description" : "توضیح").append("</th></tr></thead><tbody>")
                .append(rows).append("</tbody></table>");
        return true;
    }

    /**
     * The href must match the id that heading writes for the same number. Otherwise the contents
     * link points nowhere.
     */
    private static void contentsItem(final StringBuilder b, final int number, final String title) {
        b.append("<li><a href='#topic-").append(number).append("'>").append(formatInline(title)).append("</a></li>");
    }

    /**
     * Plain heading with no navigation key and no editable title.
     */
    private static void heading(final StringBuilder b, final int number, final String title, final boolean en) {
        heading(b, number, title, en, null, null);
    }
    /**
     * Opens a section.topic element and leaves it open, so the caller must append the closing
     * </section> after the topic's content. The data-nav and data-sec attributes are written only
     * in edit mode.
     */
    private static void heading(final StringBuilder b, final int number, final String title,
                               final boolean en, final String dataNav, final String dataEp) {
        b.append("<section class='topic' id='topic-").append(number).append("'");
        if (isEditMode()) {
            if (dataNav != null) b.append(" data-nav='").append(escape(dataNav)).append("'");
            // data-sec lets the editor script map the scroll position to a section; only section keys
            // ("sec:N") carry one.
            if (dataNav != null && dataNav.startsWith("sec:")) {
                // Strips the "sec:" prefix, so "sec:4" becomes data-sec='4'. The page script
                // parses that value as an integer to find the visible section.
                b.append(" data-sec='").append(escape(dataNav.substring(4))).append("'");
            }
        }
        // The number uses the locale's integer format, which includes grouping: 1200 prints as
        // "1,200" in English, while non-English output follows fa-IR conventions. The title span
        // gets an edit path only when dataEp is given.
        b.append("><h2><span class='topic-number'>")
                .append(NumberFormat.getIntegerInstance(en ? Locale.ENGLISH : Locale.forLanguageTag("fa-IR")).format(number))
                .append("</span><span dir='auto'").append(dataEp != null ? epAttr(dataEp, title) : "").append(">").append(formatInline(title)).append("</span></h2>");
    }

    /**
     * Returns a style block, an empty page-guide layer and a self-invoking script. A click on a
     * [data-ep] element first commits the previous element, then makes the new one contenteditable
     * and reports the selection. Formula, code, example and comparison elements, or those with
     * "$", "**" or rendered math, switch to raw mode: their data-raw text replaces the HTML and is
     * saved in prevHtml. Typing sends a draft after a 220 ms pause. Finishing sends
     * commitAndRender in raw mode, or commitText otherwise, and only when the text changed; an
     * unchanged raw element gets its old HTML back. Figure taps are caught in the capture phase
     * before the edit handling runs.
     */
    private static String liveEditorAssets(final boolean en) {
        // The same word prefixes every page-guide pill, and the quoted label strings are built
        // with JSONObject.quote so they are valid script literals. For Persian, toFa replaces each
        // ASCII digit with the matching entry of FA, so page 12 shows two Persian digits.
        final String pageWord = en ? "Page " : "صفحه ";
        // Page height is the client width times 1.34, with a floor of 520 px and a width floor of
        // 320. At a width of 720 the height is 965 px, and a 3000 px document gives ceil(3000/965)
        // = 4 pages. The current page is floor((scrollY + 241.25)/965) + 1, so scrollY 800 means
        // page 2. Each page is labelled by the first heading or table starting within it;
        // otherwise page 1 gets the cover label and later pages get "continued" plus the last
        // section title. Pages are recomputed 80 ms after each commit, on resize, and twice at
        // load.
        return new StringBuilder()
            .append("<style id='je-live-css'>")
            .append("body{position:relative;padding-bottom:100px !important;}")
            .append("[data-ep]{cursor:text;border-radius:6px;transition:outline-color .14s,background-color .14s;}")
            .append("[data-ep].je-editing,[data-ep]:focus{outline:2px solid #C3491B !important;background:rgba(195,73,27,0.06) !important;padding:2px 4px;}")
            .append("td[data-ep].je-editing,th[data-ep].je-editing{outline:2px solid #C3491B !important;outline-offset:-2px;background:#FFF9EE !important;}")
            .append(".je-raw-mode{font-family:monospace !important;white-space:pre-wrap !important;min-height:1.5em;}")
            .append("[data-sketch-sec],[data-diag-sec]{cursor:pointer;border-radius:10px;transition:outline-color .14s,box-shadow .14s;}")
            .append("[data-sketch-sec]:active,[data-diag-sec]:active{outline:2px solid rgba(195,73,27,0.55);}")
            .append("#je-page-guides{position:absolute;inset:0;pointer-events:none;z-index:5;overflow:hidden;}")
            .append(".je-page-line{position:absolute;left:0;right:0;border-top:1px dashed rgba(25,42,76,0.16);pointer-events:none;}")
            .append(".je-page-pill{position:absolute;top:-10px;left:10px;background:rgba(250,241,226,0.92);")
            .append("color:#6B5B42;border:1px solid rgba(216,197,162,0.85);border-radius:10px;")
            .append("padding:1px 8px;font-size:10px;font-weight:700;font-family:Vazirmatn,sans-serif;}")
            .append("</style>")
            .append("<div id='je-page-guides' data-non-edit='1'></div>")
            .append("<script>(function(){")
            .append("var FA=['۰','۱','۲','۳','۴','۵','۶','۷','۸','۹'];")
            .append("function toFa(n){return ").append(en ? "String(n)" : "String(n).replace(/[0-9]/g,function(d){return FA[+d];})").append(";}")
            // --- state
            .append("var activeEl=null,activeRawMode=false,draftTimer=null,lastPage=1,lastVisSec=0,totalPages=1,pageHeightPx=1050;")
            // --- helpers
            .append("function visibleSection(){")
            .append("  var secs=document.querySelectorAll('section.topic[data-sec]');")
            .append("  var best=0,refY=window.scrollY+Math.round(window.innerHeight*0.28);")
            .append("  for(var i=0;i<secs.length;i++){")
            .append("    var top=secs[i].getBoundingClientRect().top+window.scrollY;")
            .append("    if(top<=refY){var v=parseInt(secs[i].getAttribute('data-sec'),10);if(!isNaN(v))best=v;}")
            .append("  }")
            .append("  return best;")
            .append("}")
            .append("function needsRaw(el){")
            .append("  if(!el)return false;")
            .append("  var k=el.getAttribute('data-kind')||'';")
            .append("  if(k==='formula'||k==='code'||k==='example')return true;")
            .append("  if(el.classList.contains('compare-card')||el.tagName==='TR')return true;")
            .append("  var raw=el.getAttribute('data-raw')||'';")
            .append("  if(raw.indexOf('$')>=0||raw.indexOf('**')>=0)return true;")
            .append("  if(el.querySelector('.katex,.math-inline,.frac,.je-katex-host'))return true;")
            .append("  return false;")
            .append("}")
            .append("function extractText(el){")
            .append("  var t=el.innerText!=null?el.innerText:(el.textContent||'');")
            .append("  return t.replace(/\\u200F/g,'').trim();")
            .append("}")
            .append("function reportSel(el){")
            .append("  if(!window.JazveLiveEdit)return;")
            .append("  if(!el){JazveLiveEdit.onSelectionChanged('','','',-1,-1,-1);return;}")
            .append("  var ep=el.getAttribute('data-ep')||'';")
            .append("  var k=el.getAttribute('data-kind')||'';")
            .append("  var tbl=el.getAttribute('data-tbl')||'';")
            .append("  var row=el.hasAttribute('data-row')?parseInt(el.getAttribute('data-row'),10):-1;")
            .append("  var col=el.hasAttribute('data-col')?parseInt(el.getAttribute('data-col'),10):-1;")
            .append("  var secEl=el.closest('[data-sec]');")
            .append("  var sec=secEl?parseInt(secEl.getAttribute('data-sec'),10):-1;")
            .append("  JazveLiveEdit.onSelectionChanged(ep,k,tbl,isNaN(row)?-1:row,isNaN(col)?-1:col,isNaN(sec)?-1:sec);")
            .append("}")
            .append("function commitEl(el,rerender){")
            .append("  if(!el)return;")
            .append("  var ep=el.getAttribute('data-ep')||'';")
            .append("  if(!ep)return;")
            .append("  var oldRaw=(el.getAttribute('data-raw')||'').trim();")
            .append("  var txt=extractText(el);")
            .append("  el.setAttribute('data-raw',txt);")
            .append("  if(txt!==oldRaw&&window.JazveLiveEdit){")
            .append("    if(rerender){")
            .append("      var fresh=JazveLiveEdit.commitAndRender(ep,txt);")
            .append("      if(fresh!=null&&fresh.length>0){")
            .append("        el.innerHTML=fresh;")
            .append("        if(typeof katex!=='undefined'){")
            .append("          var ks=el.querySelectorAll('[data-tex]');")
            .append("          for(var i=0;i<ks.length;i++){try{katex.render(ks[i].getAttribute('data-tex'),ks[i],{displayMode:el.classList.contains('equation-box'),throwOnError:false,strict:false,trust:false});}catch(e){}}")
            .append("        }")
            .append("      }")
            .append("    }else{JazveLiveEdit.commitText(ep,txt);}")
            .append("    setTimeout(computePages,80);")
            .append("  }else if(rerender&&el.dataset.prevHtml){")
            .append("    el.innerHTML=el.dataset.prevHtml;")
            .append("  }")
            .append("  delete el.dataset.prevHtml;")
            .append("}")
            .append("function finishActive(){")
            .append("  if(!activeEl)return;")
            .append("  clearTimeout(draftTimer);")
            .append("  var el=activeEl,wasRaw=activeRawMode;")
            .append("  activeEl=null;activeRawMode=false;")
            .append("  el.classList.remove('je-editing','je-raw-mode');")
            .append("  el.removeAttribute('contenteditable');")
            .append("  commitEl(el,wasRaw);")
            .append("}")
            .append("function startEdit(el){")
            .append("  if(!el||el===activeEl)return;")
            .append("  finishActive();")
            .append("  activeEl=el;")
            .append("  activeRawMode=needsRaw(el);")
            .append("  if(activeRawMode){")
            .append("    el.dataset.prevHtml=el.innerHTML;")
            .append("    el.textContent=el.getAttribute('data-raw')||'';")
            .append("    var k=el.getAttribute('data-kind')||'';")
            .append("    if(k==='formula'||k==='code')el.classList.add('je-raw-mode');")
            .append("  }")
            .append("  el.setAttribute('contenteditable','true');")
            .append("  el.classList.add('je-editing');")
            .append("  el.focus();")
            .append("  reportSel(el);")
            .append("}")
            // --- click delegation
            .append("document.addEventListener('click',function(e){")
            .append("  var dg=e.target.closest('[data-diag-sec]');")
            .append("  if(dg){")
            .append("    e.preventDefault();e.stopPropagation();")
            .append("    finishActive();reportSel(null);")
            .append("    if(window.JazveLiveEdit)JazveLiveEdit.onFigureTapped('diag',parseInt(dg.getAttribute('data-diag-sec')||'0',10),parseInt(dg.getAttribute('data-diag-idx')||'0',10),dg.getAttribute('data-diag-cap')||'',Math.round(window.scrollY));")
            .append("    return;")
            .append("  }")
            .append("  var sk=e.target.closest('[data-sketch-sec]');")
            .append("  if(sk){")
            .append("    e.preventDefault();e.stopPropagation();")
            .append("    finishActive();reportSel(null);")
            .append("    if(window.JazveLiveEdit)JazveLiveEdit.onFigureTapped('sketch',parseInt(sk.getAttribute('data-sketch-sec')||'0',10),0,'',Math.round(window.scrollY));")
            .append("    return;")
            .append("  }")
            .append("  var ep=e.target.closest('[data-ep]');")
            .append("  if(ep){startEdit(ep);return;}")
            .append("  if(activeEl&&!activeEl.contains(e.target)){finishActive();reportSel(null);}")
            .append("},true);")
            // --- input listener
            .append("document.addEventListener('input',function(e){")
            .append("  if(!activeEl||!activeEl.contains(e.target)&&e.target!==activeEl)return;")
            .append("  clearTimeout(draftTimer);")
            .append("  var el=activeEl;")
            .append("  draftTimer=setTimeout(function(){")
            .append("    if(!el)return;")
            .append("    var ep=el.getAttribute('data-ep')||'';")
            .append("    if(ep&&window.JazveLiveEdit)JazveLiveEdit.onDraftChanged(ep,extractText(el));")
            .append("  },220);")
            .append("});")
            // --- Enter to commit single-line fields
            .append("document.addEventListener('keydown',function(e){")
            .append("  if(e.key==='Enter'&&activeEl&&(activeEl.tagName==='TH'||activeEl.tagName==='TD'||activeEl.tagName==='H1'||activeEl.tagName==='H3'||activeEl.tagName==='SPAN')){")
            .append("    if(!e.shiftKey){e.preventDefault();activeEl.blur();finishActive();reportSel(null);}")
            .append("  }")
            .append("});")
            // --- page computation
            .append("function computePages(){")
            .append("  var w=Math.max(320,document.documentElement.clientWidth||window.innerWidth||720);")
            .append("  pageHeightPx=Math.max(520,Math.round(w*1.34));")
            .append("  var totalH=Math.max(pageHeightPx,document.documentElement.scrollHeight||document.body.scrollHeight||pageHeightPx);")
            .append("  totalPages=Math.max(1,Math.ceil(totalH/pageHeightPx));")
            .append("  var guides=document.getElementById('je-page-guides');")
            .append("  if(guides){")
            .append("    guides.innerHTML='';guides.style.height=totalH+'px';")
            .append("    for(var p=2;p<=totalPages;p++){")
            .append("      var y=(p-1)*pageHeightPx;")
            .append("      var line=document.createElement('div');line.className='je-page-line';line.style.top=y+'px';")
            .append("      var pill=document.createElement('span');pill.className='je-page-pill';pill.textContent=")
            .append(JSONObject.quote(pageWord)).append("+toFa(p);")
            .append("      line.appendChild(pill);guides.appendChild(line);")
            .append("    }")
            .append("  }")
            .append("  var headings=[].slice.call(document.querySelectorAll('header.cover h1,section.topic>h2,section.topic h3,section.overview-table-wrap>h3,table[data-tbl]'));")
            .append("  var pageMap=[],lastSectionLbl='';")
            .append("  for(var p=1;p<=totalPages;p++){")
            .append("    var y0=(p-1)*pageHeightPx,y1=p*pageHeightPx,lbl='';")
            .append("    for(var j=0;j<headings.length;j++){")
            .append("      var elH=headings[j],r=elH.getBoundingClientRect(),top=r.top+window.scrollY;")
            .append("      if(top>=y0-24&&top<y1-20){")
            .append("        var txt='';")
            .append("        if(elH.tagName==='TABLE'){txt=").append(JSONObject.quote(en ? "Table" : "جدول")).append(";}")
            .append("        else if(elH.tagName==='H2'){")
            .append("          var numSp=elH.querySelector('.topic-number'),titSp=elH.querySelector('[dir]');")
            .append("          txt=((numSp?numSp.textContent.trim()+'. ':'')+(titSp?titSp.textContent.trim():elH.textContent.trim())).trim();")
            .append("          lastSectionLbl=txt;")
            .append("        }else{txt=(elH.textContent||'').trim();}")
            .append("        if(txt){lbl=txt.slice(0,52);break;}")
            .append("      }")
            .append("    }")
            .append("    if(!lbl&&p===1)lbl=").append(JSONObject.quote(en ? "Cover & Contents" : "جلد و فهرست مطالب")).append(";")
            .append("    if(!lbl&&lastSectionLbl)lbl=(").append(JSONObject.quote(en ? "Cont. " : "ادامه: ")).append("+lastSectionLbl).slice(0,52);")
            .append("    pageMap.push({page:p,y:y0,label:lbl});")
            .append("  }")
            .append("  lastPage=Math.max(1,Math.min(totalPages,Math.floor((window.scrollY+pageHeightPx*0.25)/pageHeightPx)+1));")
            .append("  lastVisSec=visibleSection();")
            .append("  if(window.JazveLiveEdit)JazveLiveEdit.onPagesComputed(lastPage,totalPages,JSON.stringify(pageMap));")
            .append("  if(window.JazveLiveEdit)JazveLiveEdit.onScrollPage(lastPage,totalPages,lastVisSec);")
            .append("}")
            // --- scroll tracking
            .append("var scrollTick=false;")
            .append("window.addEventListener('scroll',function(){")
            .append("  if(scrollTick)return;scrollTick=true;")
            .append("  requestAnimationFrame(function(){")
            .append("    scrollTick=false;")
            .append("    var cur=Math.max(1,Math.min(totalPages,Math.floor((window.scrollY+pageHeightPx*0.25)/pageHeightPx)+1));")
            .append("    var vis=visibleSection();")
            .append("    if(cur!==lastPage||vis!==lastVisSec){lastPage=cur;lastVisSec=vis;if(window.JazveLiveEdit)JazveLiveEdit.onScrollPage(cur,totalPages,vis);}")
            .append("  });")
            .append("},{passive:true});")
            // --- bridge API for the host app
            .append("window.__jazveLiveEdit={")
            .append("  flushActive:function(){finishActive();return Math.round(window.scrollY);},")
            .append("  scrollToPage:function(p){var y=Math.max(0,(p-1)*pageHeightPx);window.scrollTo({top:y,behavior:'smooth'});},")
            .append("  scrollToNav:function(navId){var el=document.querySelector('[data-nav=\"'+navId+'\"]');if(el)el.scrollIntoView({behavior:'smooth',block:'start'});},")
            .append("  focusPath:function(ep){var el=document.querySelector('[data-ep=\"'+ep+'\"]');if(el){el.scrollIntoView({behavior:'smooth',block:'center'});setTimeout(function(){startEdit(el);},180);}},")
            .append("  restoreScrollY:function(y){window.scrollTo(0,Math.max(0,y||0));},")
            .append("  insertSymbol:function(sym){if(!activeEl)return;activeEl.focus();try{document.execCommand('insertText',false,sym);}catch(e){activeEl.textContent+=sym;}}")
            .append("};")
            .append("setTimeout(computePages,140);")
            .append("setTimeout(computePages,650);")
            .append("window.addEventListener('resize',function(){setTimeout(computePages,120);});")
            .append("})();</script>")
            .toString();
    }

    /**
     * Gives the badge text for a note type, and an empty string for any other non-null type.
     * Passing null throws NullPointerException, because a switch on a null String does.
     */
    private static String label(final String type, final boolean en) {
        switch (type) {
            case "definition": return en ? "Definition" : "تعریف";
            case "exam": return en ? "Exam point" : "★ احتمال امتحانی";
            case "emphasis": return en ? "Emphasis" : "تاکید استاد";
            case "supplement": return en ? "Supplementary (outside class)" : "تکمیلی (خارج از کلاس)";
            case "aside": return en ? "Class aside" : "حاشیه کلاس";
            default: return "";
        }
    }

}
