/*
 * Maps a document theme choice to a stored preference and to a block of CSS rules. Style lists the
 * available themes, each with a stable key plus Persian and English labels. fromKey turns a stored
 * or typed key back into a Style. saved and save read and write that key in a private
 * SharedPreferences file. cssOverrides returns the theme's CSS as one string, so a caller
 * typically loads the saved Style and passes it in when building the document.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
final class DocumentTheme {
    /**
     * Name of the SharedPreferences file used by saved and save; both must use the same name or a
     * saved choice is never read back.
     */
    private static final String PREFS = "jozvesho-preferences";
    /**
     * Preference entry that holds Style.key, not the enum name or a label.
     */
    private static final String KEY = "document_theme";

    private DocumentTheme() {}

    /**
     * Declaration order sets the order of Style.values(), which is the order fromKey searches and
     * the order any list built from values() shows.
     */
    enum Style {
        MODERN("modern", "مدرن رنگی", "Modern Color"),
        ACADEMIC("academic", "کلاسیک دانشگاهی", "Academic Classic"),
        PRINT_ECO("print_eco", "چاپی اقتصادی (سیاه و سفید)", "Print Eco (B&W)"),
        HANDWRITTEN("handwritten", "دفتر دست نویس", "Handwritten Notebook"),
        SPIRAL("spiral", "دفتر سیمی", "Spiral Notebook");

        /**
         * Persisted identifier; renaming one breaks earlier saves, because fromKey no longer
         * matches the stored text and falls back to MODERN.
         */
        final String key;
        final String labelFa;
        final String labelEn;

        Style(String key, String labelFa, String labelEn) {
            this.key = key;
            this.labelFa = labelFa;
            this.labelEn = labelEn;
        }

        /**
         * Picks the display label, English when english is true and Persian otherwise; key is
         * never shown.
         */
        String label(boolean english) {
            return english ? labelEn : labelFa;
        }
    }

    /**
     * Resolves a key to a Style, and never returns null. Null, blank or unknown input yields
     * MODERN, so a damaged preference still gives a usable theme.
     */
    static Style fromKey(String value) {
        if (value == null) return Style.MODERN;
        // Trimming plus the case-insensitive compare below lets " Spiral " match SPIRAL; an empty
        // string after trimming matches no key.
        String v = value.trim();
        // Linear scan over the five constants; the first key that matches wins, and the keys are
        // all distinct.
        for (Style style : Style.values()) {
            if (style.key.equalsIgnoreCase(v)) return style;
        }
        // Every unmatched value ends here, for example "dark" returns MODERN.
        return Style.MODERN;
    }

    /**
     * Returns the stored theme, or MODERN when no Context is given.
     */
    static Style saved(Context context) {
        if (context == null) return Style.MODERN;
        // When nothing has been stored yet, the default is SPIRAL's key, so a first run gets
        // SPIRAL. A stored value that fromKey cannot match still gives MODERN, not SPIRAL.
        String saved = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, Style.SPIRAL.key);
        // The value goes through fromKey so that stray whitespace or case in the stored text does
        // not matter.
        return fromKey(saved);
    }

    /**
     * Stores the theme's key so that a later saved call returns the same Style.
     */
    static void save(Context context, Style style) {
        // A null Context or Style is silently ignored, and the earlier choice stays in place.
        if (context == null || style == null) return;
        // apply() commits the edit asynchronously without blocking the caller; the in-memory
        // preferences are updated at once, so a saved call right after this sees the new key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, style.key)
                .apply();
    }

    /**
     * Builds the CSS for a theme. Each branch returns a complete string, and PRINT_ECO is handled
     * by the final fallthrough. Null is treated as MODERN. Every string starts with a newline so
     * it does not run into whatever text it is concatenated after. Most branches redefine custom
     * properties in :root such as --blue and --ink, so any rule that reads them through var()
     * takes the theme's colours.
     */
    static String cssOverrides(Style style) {
        // SPIRAL is tested first, before the null check; that order is harmless because == on null
        // simply fails here.
        if (style == Style.SPIRAL) {
            // Cream paper look with an orange rule under the cover and topic headings. The @media
            // screen block adds a page-coloured html background and a rounded border around body
            // only on screen, so printed output has no frame. Equation boxes and KaTeX output are
            // forced to left-to-right with isolated bidi, so formulas keep their order inside
            // right-to-left text.
            return "\n:root{--blue:#192A4C;--ink:#192A4C;--muted:#566276;--line:#DFD6C3;}"
                    + "body{color:var(--ink);background:#FFFDF7;}"
                    + ".cover{background:#FAF4E6;color:var(--ink);"
                    + "border:1.2px solid #D8CEB9;border-bottom:2.5px solid #C3491B;border-radius:10pt;}"
                    + ".cover h1,.cover .session,.cover .institution,.cover .metadata,"
                    + ".cover .method,.cover strong{color:var(--blue);}"
                    + ".cover .legend span{color:var(--blue)!important;"
                    + "border-color:#D9B468;background:#FDF4DC;}"
                    + ".topic h2{border-color:#C3491B;color:var(--blue);}"
                    + ".topic-number{background:#FAD896;color:#192A4C;}"
                    + ".equation-box{background:#FDF4DC;border-color:#D9B468;"
                    + "color:#192A4C;border-radius:8pt;direction:ltr;unicode-bidi:isolate;}"
                    + ".katex,.katex-display,.math-inline{direction:ltr !important;unicode-bidi:isolate !important;}"
                    + "figure svg,.lesson-visual svg{width:100%;height:auto;display:block;}"
                    + ".summary{background:#FAF4E6;border-radius:8pt;border-color:#D8CEB9;}"
                    + ".lesson-visual.ai-diagram{background:transparent;border:0;padding:4pt 0;}"
                    + "@media screen{html{background:#EFE9DC;}"
                    + "body{border:1.2px solid #D8CEB9;border-radius:12pt;}}";
        }
        // MODERN is also the fallback for a null style, which matches the fromKey default.
        if (style == null || style == Style.MODERN) {
            // Defines extra variables (--exam, --supp and their backgrounds) beyond those the
            // other themes set. The table rules centre every cell and allow long words to wrap
            // inside cells, so wide content does not widen the table past 100%. In the
            // formula-pair grid, minmax(0,1fr) lets both columns shrink below their content width,
            // so two formulas always share the row equally. break-inside:avoid on equation boxes
            // and formula pairs keeps a formula from being split across printed pages.
            return "\n/* Theme: Modern Textbook (Desktop PDF Petrol-Teal Standard) */\n"
                    + ":root{--blue:#174e5e;--accent:#174e5e;--accent-soft:#eef5f7;--border:#cbd9e2;"
                    + "--exam:#b83b28;--exam-bg:#fbece9;--supp:#2f6b54;--supp-bg:#eef6f2;--ink:#1d2433;}\n"
                    + "body{color:var(--ink);}\n"
                    + ".cover{border:none;border-bottom:3.5pt solid #c58a2c;border-radius:10pt;"
                    + "background:linear-gradient(135deg,#174e5e 0%,#103a47 100%);color:#ffffff;}\n"
                    + "section h2{color:var(--accent);border-bottom:1.5px solid var(--accent);padding-bottom:4px;}\n"
                    + ".notes h3{color:var(--accent);border-inline-start:3px solid var(--accent);"
                    + "padding-inline-start:8px;margin:12px 0 5px 0;}\n"
                    + ".cornell{break-inside:auto;}\n"
                    + ".cues{background:var(--accent-soft);border-radius:6px;padding:8px;}\n"
                    // Symmetrical, centered, cell-contained tables
                    + "table{width:100%;max-width:100%;border-collapse:collapse;margin:8px 0;font-size:0.93em;}\n"
                    + "table thead th{background:var(--accent);color:#ffffff;padding:6px 9px;text-align:center;"
                    + "vertical-align:middle;font-weight:700;border:none;overflow-wrap:break-word;}\n"
                    + "table tbody td{padding:6px 9px;border-bottom:1px solid var(--border);"
                    + "text-align:center;vertical-align:middle;overflow-wrap:break-word;}\n"
                    + "table tbody tr:nth-child(even){background:#f5f9fb;}\n"
                    + ".glossary-table td:first-child{min-width:85px;overflow-wrap:break-word;}\n"
                    + ".glossary-table td:nth-child(2){overflow-wrap:break-word;}\n"
                    // Formula box: compact, centered math, direction-protected
                    + ".equation-box{background:#f2f6f9;border:1px solid #cbd9e2;border-radius:6px;"
                    + "padding:10px 14px;margin:9px 0;text-align:center;"
                    + "font-family:Georgia,'Times New Roman',serif;font-size:1.04em;font-weight:500;"
                    + "line-height:2.0;direction:ltr;unicode-bidi:isolate;max-width:100%;"
                    + "overflow-wrap:break-word;break-inside:avoid;}\n"
                    + ".katex,.katex-display{direction:ltr !important;unicode-bidi:isolate !important;}\n"
                    + "figure svg,.lesson-visual svg{width:100%;height:auto;display:block;}\n"
                    // Side-by-side formula pairs
                    + ".formula-pair{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));"
                    + "gap:9px;margin:9px 0;break-inside:avoid;}\n"
                    + ".formula-pair .equation-box{margin:0;height:100%;display:flex;align-items:center;"
                    + "justify-content:center;}\n"
                    // Inline math: serif, isolated left-to-right
                    + ".math-inline{font-family:Georgia,'Times New Roman',serif;font-size:1.02em;"
                    + "padding:0 2px;direction:ltr;unicode-bidi:isolate;max-width:100%;overflow-wrap:break-word;}\n"
                    + ".frac{display:inline-flex;flex-direction:column;align-items:center;vertical-align:middle;"
                    + "margin:0 3px;line-height:1.15;font-size:0.88em;}\n"
                    + ".frac .num{border-bottom:1.1px solid var(--ink);padding:0 3px 1px 3px;}\n"
                    + ".frac .den{padding:1px 3px 0 3px;}\n"
                    + "sub,sup{font-size:0.74em;line-height:0;}\n"
                    // Causal chain (cause -> effect)
                    + ".causal-chain{display:flex;align-items:center;justify-content:space-between;gap:6px;"
                    + "margin:10px 0;flex-wrap:wrap;}\n"
                    + ".chain-node{flex:1 1 110px;background:#f3f8fa;border:1px solid var(--border);"
                    + "border-radius:7px;padding:7px 9px;text-align:center;font-size:0.9em;}\n"
                    + ".chain-arrow{color:var(--accent);font-weight:700;font-size:1.1em;padding:0 2px;}\n"
                    // Side-by-side comparison cards
                    + ".compare-cards,.dual-compare{display:grid;grid-template-columns:1fr 1fr;gap:9px;"
                    + "margin:9px 0;}\n"
                    + ".compare-card{background:#f4f8fa;border:1px solid var(--border);"
                    + "border-radius:7px;padding:9px 11px;}\n"
                    + ".compare-card h4{margin:0 0 4px 0;color:var(--accent);font-size:0.95em;}\n"
                    + ".compare-card p{margin:0;font-size:0.92em;}\n"
                    // Section summary (semantic accent)
                    + ".summary{background:#edf4f7;border-inline-start:3px solid var(--accent);"
                    + "padding:7px 11px;border-radius:4px;}\n";
        }
        // Navy-on-white look with a double border on the cover and a wider body line-height of
        // 1.9.
        if (style == Style.ACADEMIC) {
            // Cover text colours are reset to --ink so they stay dark on the white cover
            // background set just above.
            return "\n/* Theme: Academic Classic */\n"
                    + ":root{--blue:#1b2a4a;--accent:#1b2a4a;--accent-soft:#f5f6f8;"
                    + "--border:#9aa5b8;--ink:#111827;}\n"
                    + "body{color:var(--ink);line-height:1.9;}\n"
                    + ".cover{border:2px double var(--accent);border-bottom:2px double var(--accent);"
                    + "background:#ffffff;color:var(--ink);}\n"
                    + ".cover h1,.cover .session,.cover .institution,.cover .metadata,"
                    + ".cover .method,.cover strong{color:var(--ink);}\n"
                    + ".cover .legend span{color:var(--accent) !important;"
                    + "border-color:var(--accent);background:#f5f6f8;}\n"
                    + "section h2{color:var(--accent);border-bottom:1.5px solid var(--accent);"
                    + "padding-bottom:4px;}\n"
                    + ".cornell{border:1px solid var(--border);border-radius:4px;}\n"
                    + ".cues{background:#fafafa;border-inline-end:1px solid var(--border);padding:10px;}\n";
        }
        // Notebook theme. Sizes come from the --hand-* variables in :root, so changing one
        // variable rescales every rule that reads it, except in the narrow-screen block at the
        // end, which repeats fixed pt values. The handwriting font family applies only under
        // body.hand-notebook, so the page body must carry that class. The !important on the KaTeX,
        // inline math and code font rules is needed because they have to beat the
        // body.hand-notebook * selector. NotebookPaper.css() is spliced in partway through; rules
        // after it, such as the screen opacity on body.hand-notebook:before, come later in the
        // cascade and win when specificity is equal. In print, @page sets a zero margin, and body
        // padding supplies the page margins instead; box-decoration-break:clone repeats that
        // padding on every printed page. The max-width 600px block shrinks the text size, for
        // example body text from 11.4pt to 10.8pt and line height from 23.5pt to 21.5pt. It uses
        // !important on the body padding to override the print-style padding values.
        if (style == Style.HANDWRITTEN) {
            // Ink-on-cream notebook layout. Text uses the JozveshoHandwriting family
            // with Vazirmatn as fallback; KaTeX and code blocks keep their own math
            // and monospace fonts.
            return "\n/* Theme: Handwritten Notebook \u2014 refined fountain-ink editorial notebook (clean, legible, zero overlap). */\n"
                    + ":root{--blue:#1c3563;--ink:#1c3563;--muted:#526486;--accent:#1c3563;"
                    + "--line:#d6deec;"
                    + "--hand-body:11.4pt;--hand-sm:9.8pt;--hand-h3:12.2pt;--hand-h2:13.8pt;"
                    + "--hand-h1:16.5pt;--hand-line:23.5pt;}"
                    + "body{color:var(--ink);font-weight:400;font-size:var(--hand-body);"
                    + "line-height:var(--hand-line);background-color:#fdfbf5;"
                    + "overflow-wrap:break-word;hyphens:none;}"
                    + ".cover{background:rgba(255,255,255,0.88);color:var(--ink);"
                    + "border:1pt solid #cfd8e8;border-bottom:2pt solid var(--ink);border-radius:8pt;"
                    + "box-shadow:none;padding:12pt 14pt;margin:0 0 12pt;text-align:center;"
                    + "line-height:1.75;}"
                    + ".cover h1{display:inline-block;color:var(--ink);font-weight:700;"
                    + "font-size:var(--hand-h1);line-height:1.65;"
                    + "background:linear-gradient(transparent 62%,#efe4be 62%,#efe4be 94%,transparent 94%);"
                    + "padding:0 6pt;border-radius:3pt;}"
                    + "body.hand-notebook,body.hand-notebook *{"
                    + "font-family:JozveshoHandwriting,Vazirmatn,sans-serif;}"
                    + "body.hand-notebook .katex,body.hand-notebook .katex *{"
                    + "font-family:KaTeX_Main,'Times New Roman',serif !important;}"
                    + "body.hand-notebook bdi[dir='ltr'],body.hand-notebook .math-inline{"
                    + "font-family:Vazirmatn,sans-serif !important;font-size:0.84em;"
                    + "font-weight:500;direction:ltr;unicode-bidi:isolate;padding:0 2pt;}"
                    + "body.hand-notebook pre,body.hand-notebook code{"
                    + "font-family:monospace !important;font-size:0.82em;}"
                    // Secondary labels (cover details, contents, margin cues) use the
                    // smaller size.
                    + ".cover .metadata,.cover .institution,.cover .session,.cover .method,"
                    + ".coverage,.legend,.contents,.contents ol,.contents-title,"
                    + ".cues,.cues strong{font-family:JozveshoHandwriting,Vazirmatn,sans-serif;"
                    + "font-size:var(--hand-sm);line-height:1.85;}"
                    + ".cover .metadata,.cover .session,.cover .institution,.cover .method,"
                    + ".cover strong{color:var(--ink);}"
                    + ".cover .brand,.cover .legend{display:none;} .cover .method{margin-top:4pt;color:var(--muted);} "
                    + ".cover .session{margin:3pt 0;}"
                    + ".contents{background:rgba(255,255,255,.92);border:1pt solid #d6deec;"
                    + "border-radius:8pt;padding:10pt 12pt;margin:10pt 0;} "
                    + ".hand-compact .contents{display:none;}"
                    // Cornell margin and notes sit flat on the page.
                    + ".cornell{border:0;background:transparent;box-shadow:none;} "
                    + ".notes{background:transparent;line-height:var(--hand-line);}"
                    + ".cues{background:rgba(244,247,252,.9);border-inline-end:1.2pt solid #b8c8e2;"
                    + "border-radius:6pt;padding:8pt;}"
                    + ".topic{margin-top:14pt;} .topic h2{display:flex;align-items:center;"
                    + "gap:6pt;border-top:0;border-bottom:1.2pt solid #b8c8e2;width:100%;"
                    + "margin:8pt 0 8pt;padding:0 2pt 5pt;color:var(--ink);font-weight:700;"
                    + "font-size:var(--hand-h2);line-height:1.65;}"
                    + ".topic-number{display:inline-flex;align-items:center;justify-content:center;"
                    + "color:var(--ink);font-family:Vazirmatn,sans-serif;font-weight:700;"
                    + "min-width:22pt;height:20pt;padding:0 6pt;font-size:0.82em;"
                    + "background:#ebe2c2;border-radius:6pt;}"
                    + ".notes h3,.outline-subhead,.exam-priority-box h3,.exam-cues h3,"
                    + ".visual-group-title,.vc-badge,.vr-body strong,.compare-card h4,"
                    + ".compare-card strong{color:var(--ink);font-weight:700;"
                    + "font-size:var(--hand-h3);line-height:1.7;}"
                    // Sub-headings: a start-side accent rule, not a box around the text.
                    + ".notes h3{border:0;border-inline-start:3pt solid #c4a459;display:block;"
                    + "max-width:100%;padding:2pt 8pt;margin:10pt 0 6pt;background:rgba(244,238,216,.65);"
                    + "border-radius:4pt;}"
                    + ".notes > * + *{margin-top:5pt;} .notes .note-list{padding-inline-start:16pt;} "
                    + ".notes .note-list li + li{margin-top:4pt;}"
                    + ".note-list,.note-list li,.summary,.callout,.callout strong,"
                    + ".session-hook,.session-link,.prose-para,.outline-content,"
                    + ".visual-card-body,.exam-rapid-list,.exam-cues ol,.sq-q,.sq-a{"
                    + "font-size:var(--hand-body);line-height:var(--hand-line);}"
                    + ".note-list li::marker{color:#5e78a8;}"
                    + ".callout{border:1pt solid #d8d0b5;"
                    + "border-inline-start:3pt solid #b8984c;border-radius:7pt;padding:7pt 10pt;"
                    + "background:rgba(250,245,228,.88);}"
                    + ".callout strong{color:var(--ink);}"
                    // Section summary.
                    + ".summary{background:rgba(243,246,252,.92);border:1pt solid #cfd9ea;"
                    + "border-inline-start:3pt solid var(--ink);border-radius:7pt;padding:8pt 11pt;"
                    + "margin-top:8pt;}"
                    // Tables: compact, centered cells with soft borders.
                    + "table,.study-matrix,.overview-table,.glossary-table{border-collapse:collapse;"
                    + "font-size:var(--hand-sm);line-height:1.75;background:rgba(255,255,255,.96);"
                    + "border-radius:6pt;overflow:hidden;}"
                    + "th,td,.study-matrix th,.study-matrix td{color:var(--ink);"
                    + "border:.75pt solid #b8c5dc;padding:6pt 8pt;text-align:center;vertical-align:middle;} "
                    + "th,.study-matrix thead th{background:#edf2fa;color:var(--ink);font-weight:700;}"
                    + ".compare-card,.compare-card p,.chain-node,.glossary,.prose-intro,"
                    + ".outline-keywords,.exam-stats,.exam-secondary,.vr-body p,"
                    + ".outline-code,.outline-tag,.matrix-kind,.vc-subbadge,"
                    + ".references-list,.errata-note{font-size:var(--hand-sm);"
                    + "line-height:1.75;}"
                    // Formulas: KaTeX / Times serif, not the handwriting font.
                    + ".equation-box{color:var(--ink);background:rgba(255,255,255,.96);"
                    + "border:1pt solid #cad5e8;border-radius:8pt;padding:10pt 12pt;margin:8pt 0;"
                    + "line-height:2.0;font-size:0.95em;}"
                    + "body.hand-notebook .equation-box,body.hand-notebook .equation-box *,"
                    + ".math-inline,.katex{font-family:KaTeX_Main,'Times New Roman',serif;}"
                    + "figure{background:rgba(255,255,255,.96);border:1pt solid #d6deec;"
                    + "border-radius:8pt;padding:8pt;} figcaption,.lesson-visual figcaption,"
                    + ".hand-benefit-row .lesson-visual figcaption{"
                    + "font-family:JozveshoHandwriting,Vazirmatn,sans-serif;font-size:var(--hand-sm);"
                    + "line-height:1.75;color:var(--muted);}"
                    + ".pen-monochrome svg text{fill:#1c3563;} .pen-monochrome svg [stroke]:not([stroke='none']){"
                    + "stroke:#1c3563;}"
                    + ".qualitative-visual svg :is(path,line,polyline){filter:url(#joz-hand-ink);}"
                    + ".diagram svg text,figure svg text{font-family:Vazirmatn,sans-serif;}"
                    + ".diagram svg :is(path,line,polyline,polygon,circle,ellipse,rect),"
                    + "figure svg :is(path,line,polyline,polygon,circle,ellipse,rect){"
                    + "stroke-linecap:round;stroke-linejoin:round;}"
                    + ".session-hook,.session-link,.compare-card,.chain-node{background:rgba(249,245,232,.9);"
                    + "border:.8pt solid #d8ceb0;border-radius:7pt;}"
                    + "body{background-image:none;position:relative;isolation:isolate;}"
                    + "@media print{.hand-notebook.board-reference .board-topic+.board-topic{"
                    + "break-before:auto;margin-top:12pt;}}"
                    + NotebookPaper.css()
                    + "@media screen{body.hand-notebook:before{opacity:0.30;}}"
                    + "@page{size:A4;margin:0;} @media print{body.hand-notebook{padding:28pt 52pt 30pt 48pt;"
                    + "-webkit-box-decoration-break:clone;box-decoration-break:clone;}}"
                    // Notebook lists keep disc bullets.
                    + ".hand-notebook .notes>.note-list{list-style:disc;"
                    + "padding-inline-start:16pt;} "
                    + ".hand-notebook .hand-benefits .note-list{list-style:disc;"
                    + "padding-inline-start:15pt;}"
                    + ".study-matrix .matrix-label,.study-matrix .matrix-subhead td{"
                    + "background:#f1f5fb;color:var(--ink);}"
                    + ".visual-card,.visual-roadmap-step,.exam-priority-box,.exam-cues,"
                    + ".prose-intro{background:rgba(255,255,255,.94);border-color:#c6d2e6;"
                    + "border-radius:8pt;}"
                    + ".visual-card{border-top-color:var(--ink);}"
                    + ".outline-branch{border-inline-start-color:#b2c3df;} "
                    + ".outline-code,.vc-index,.vr-num{background:#ebe2c2;color:var(--ink);"
                    + "border-radius:6pt;font-family:Vazirmatn,sans-serif;}"
                    // Diagrams: a neutral framed plate.
                    + ".lesson-visual{border:1pt solid #d6deec;border-radius:8pt;"
                    + "background:rgba(255,255,255,.96);"
                    + "box-shadow:none;padding:8pt;"
                    + "margin:8pt 0;clear:both;}"
                    + ".lesson-visual svg{max-height:130pt;}"
                    // Section opener: benefits list and diagram side by side.
                    + ".hand-benefit-row{display:flex;gap:10pt;align-items:center;"
                    + "break-inside:avoid;} "
                    + ".hand-benefit-row .hand-benefits{flex:1;min-width:0;}"
                    + ".hand-benefit-row .lesson-visual{width:48%;flex:none;clear:none;}"
                    // Highlighter-style emphasis.
                    + ".hand-highlight{background:linear-gradient(transparent 62%,#efe4be 62%,"
                    + "#efe4be 94%,transparent 94%);padding:0 3pt;border-radius:2pt;}"
                    // Narrow screens: smaller type and padding.
                    + "@media screen and (max-width:600px){body.hand-notebook{padding:14px 18px 26px !important;"
                    + "font-size:10.8pt;line-height:21.5pt;}"
                    + "body.hand-notebook .note-list,body.hand-notebook .note-list li,"
                    + "body.hand-notebook .summary,body.hand-notebook .callout,"
                    + "body.hand-notebook .callout strong,body.hand-notebook .session-hook,"
                    + "body.hand-notebook .session-link,body.hand-notebook .prose-para,"
                    + "body.hand-notebook .outline-content,body.hand-notebook .visual-card-body,"
                    + "body.hand-notebook .exam-rapid-list,body.hand-notebook .exam-cues ol,"
                    + "body.hand-notebook .sq-q,body.hand-notebook .sq-a{"
                    + "font-size:10.8pt;line-height:21.5pt;}"
                    + "body.hand-notebook .cues,body.hand-notebook .cues strong,"
                    + "body.hand-notebook table,body.hand-notebook .study-matrix,"
                    + "body.hand-notebook figcaption,body.hand-notebook .lesson-visual figcaption,"
                    + "body.hand-notebook .cover .metadata,body.hand-notebook .cover .session,"
                    + "body.hand-notebook .cover .method,body.hand-notebook .compare-card,"
                    + "body.hand-notebook .compare-card p,body.hand-notebook .chain-node,"
                    + "body.hand-notebook .glossary{font-size:9.4pt;line-height:1.75;}"
                    + "body.hand-notebook .notes h3,body.hand-notebook .outline-subhead,"
                    + "body.hand-notebook .exam-priority-box h3,body.hand-notebook .exam-cues h3,"
                    + "body.hand-notebook .visual-group-title,body.hand-notebook .vc-badge,"
                    + "body.hand-notebook .vr-body strong{font-size:11.6pt;line-height:1.7;}"
                    + "body.hand-notebook .topic h2{font-size:12.8pt;line-height:1.65;} "
                    + "body.hand-notebook .cover h1{font-size:15pt;line-height:1.65;}}";
        }
        // Reached only for PRINT_ECO, because every other non-null Style and null return earlier.
        // The universal selector with !important forces black text on a white background for every
        // element, including the coloured cover and the boxes, and removes all shadows. The later
        // rules therefore only add black borders, with dashed ones marking callouts and session
        // boxes.
        return "\n/* Theme: Print Eco B&W */\n"
                + ":root{--blue:#000000;--accent:#000000;--accent-soft:#ffffff;"
                + "--border:#222222;--ink:#000000;}\n"
                + "*{color:#000000 !important;background:#ffffff !important;box-shadow:none !important;}\n"
                + ".cover{border:1.5px solid #000000;}\n"
                + "section h2{border-bottom:1.5px solid #000000;padding-bottom:3px;}\n"
                + ".cues{border-inline-end:1px solid #000000;padding:8px;}\n"
                + ".callout,.session-hook,.session-link{border:1px dashed #000000 !important;padding:5px 8px;}\n"
                + "table,th,td{border:1px solid #000000 !important;}\n";
    }
}
