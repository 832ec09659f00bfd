/*
 * Turns a study session's JSON notes into flashcards and exports them either as an Anki .apkg
 * package or as tab-separated text for Anki's importer. collectCards walks the notes in a fixed
 * order: AI flashcards, AI multiple-choice, self-quiz, section cue and note cards, then glossary.
 * It renders each side as escaped HTML and drops empty or repeated prompts through one shared seen
 * set. writeApkg passes that list to buildAnkiSqlite, which writes a full collection database into
 * a temporary cache file, then zips it with an empty media manifest into the caller's stream.
 * exportAnkiTsv reuses the same list, so both formats always hold the same cards.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnkiDeckExporter {

    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private AnkiDeckExporter() {}

    /**
     * Immutable front/back/tag triple. Front and back are already HTML when stored, and tag names
     * the source category written into the note tags or the TSV tag column.
     */
    static final class CardItem {
        final String front;
        final String back;
        final String tag;
        CardItem(String front, String back, String tag) {
            this.front = front; this.back = back; this.tag = tag;
        }
    }

    // ===== Build card list from session JSON =============================
    static List<CardItem> collectCards(JSONObject session) {
        // Always returns a list, never null. A null session, or one without a notes object, gives
        // an empty list, which writeApkg turns into an error and exportAnkiTsv into a header-only
        // file.
        List<CardItem> cards = new ArrayList<>();
        if (session == null) return cards;
        JSONObject notes = session.optJSONObject("notes");
        if (notes == null) return cards;
        String lang = notes.optString("language");
        // Only an exact "en" language value selects English labels and left alignment; anything
        // else, including a missing value, gives Persian wording and right alignment.
        boolean en = "en".equals(lang);
        // Shared across every source below, so the first card with a given prompt wins and later
        // duplicates are dropped; the order of the sources therefore sets priority. Keys differ
        // per source: raw front text, built definition fronts, formula front plus text, and
        // lowercased glossary terms.
        Set<String> seen = new LinkedHashSet<>();

        // ===== AI Exam: flashcards + mcqs =====
        JSONObject ai = notes.optJSONObject("aiExam");
        if (ai != null) {
            JSONArray aiCards = ai.optJSONArray("flashcards");
            for (int i = 0; aiCards != null && i < aiCards.length(); i++) {
                JSONObject f = aiCards.optJSONObject(i);
                if (f == null) continue;
                // optString with a fallback reads "q"/"a" only when "front"/"back" is absent, so
                // both key styles are accepted.
                String front = clean(f.optString("front", f.optString("q", "")));
                String back = clean(f.optString("back", f.optString("a", "")));
                String hint = clean(f.optString("hint", ""));
                String trap = clean(f.optString("examTrap", ""));
                // seen.add is evaluated last, so a card rejected for an empty side does not
                // reserve its prompt.
                if (front.isEmpty() || back.isEmpty() || !seen.add(front)) continue;
                // Hint and exam-trap text is only HTML-escaped, not passed through formatCardHtml,
                // so it gets no math conversion or line-break handling. Each block is appended
                // only when non-empty.
                String frontHtml = formatCardHtml(front, en)
                        + (hint.isEmpty() ? ""
                        : "<div style='margin-top:8px;font-size:0.85em;color:#64748B;'>💡 "
                        + escapeHtml(hint) + "</div>");
                String backHtml = formatCardHtml(back, en)
                        + (trap.isEmpty() ? ""
                        : "<div style='margin-top:10px;padding:6px 10px;border-radius:6px;"
                        + "background:#FFF7ED;color:#9A3412;font-size:0.88em;'>⚠ "
                        + escapeHtml(trap) + "</div>");
                cards.add(new CardItem(frontHtml, backHtml, "ai_flashcard"));
            }

            // Labels are indexed by answer position, so exactly four are needed to match the
            // four-option check below.
            String[] aiLabels = en
                    ? new String[]{"A", "B", "C", "D"}
                    : new String[]{"الف", "ب", "ج", "د"};
            JSONArray aiMcq = ai.optJSONArray("mcq");
            for (int i = 0; aiMcq != null && i < aiMcq.length(); i++) {
                JSONObject m = aiMcq.optJSONObject(i);
                // A negative index marks a question without a usable answer, and the question is
                // skipped.
                int correct = AcademicOutputGuard.answerIndex(m);
                if (m == null || correct < 0) continue;
                String q = clean(m.optString("q", m.optString("prompt", "")));
                JSONArray opts = m.optJSONArray("options");
                // Only four-option questions are kept; an item with three or five options is
                // skipped entirely.
                if (q.isEmpty() || opts == null || opts.length() != 4 || !seen.add(q)) continue;
                StringBuilder frontHtml = new StringBuilder(formatCardHtml(q, en));
                frontHtml.append("<div style='margin-top:10px;text-align:")
                        .append(en ? "left" : "right").append(";font-size:0.92em;'>");
                for (int j = 0; j < 4; j++) {
                    frontHtml.append("<div><strong>").append(aiLabels[j]).append(")</strong> ")
                            .append(formatCardHtml(clean(opts.optString(j, "")), en))
                            .append("</div>");
                }
                frontHtml.append("</div>");
                // The correct option is looked up by the same index used for its label. For
                // example, correct = 2 shows label C (or the third Persian letter) with the third
                // option's text.
                String ans = clean(opts.optString(correct, ""));
                String exp = clean(m.optString("explanation", ""));
                String trap = clean(m.optString("examTrap", ""));
                String backHtml = "<div><strong style='color:#15803D;'>✓ " + aiLabels[correct]
                        + ") " + formatCardHtml(ans, en) + "</strong></div>"
                        + (exp.isEmpty() ? "" : "<div style='margin-top:8px;'>"
                        + formatCardHtml(exp, en) + "</div>")
                        + (trap.isEmpty() ? "" : "<div style='margin-top:8px;padding:6px 10px;"
                        + "border-radius:6px;background:#FFF7ED;color:#9A3412;font-size:0.88em;'>⚠ "
                        + escapeHtml(trap) + "</div>");
                cards.add(new CardItem(frontHtml.toString(), backHtml, "ai_mcq"));
            }
        }

        // ===== 1. Self-quiz questions ============================================
        JSONArray quiz = notes.optJSONArray("selfQuiz");
        for (int i = 0; quiz != null && i < quiz.length(); i++) {
            JSONObject q = quiz.optJSONObject(i);
            if (q == null) continue;
            String front = clean(q.optString("q", ""));
            String back = clean(q.optString("a", ""));
            if (front.isEmpty() || back.isEmpty() || !seen.add(front)) continue;
            // Self-quiz items use plain q/a keys and run after the AI cards, so a question already
            // seen there is skipped.
            cards.add(new CardItem(formatCardHtml(front, en), formatCardHtml(back, en), "self_quiz"));
        }

        // ===== 2. Definitions / formulas / main cues from sections ===============
        JSONArray sections = notes.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject s = sections.optJSONObject(i);
            if (s == null) continue;
            String title = clean(s.optString("title", ""));
            String summary = clean(s.optString("summary", ""));
            // Cue-question <-> summary pair as a card itself
            JSONArray cues = s.optJSONArray("questions");
            // Only the first cue question is paired with the section summary, and only when the
            // summary is non-empty; other cues produce no card.
            if (cues != null && cues.length() > 0 && !summary.isEmpty()) {
                String cue = clean(cues.optString(0, ""));
                if (!cue.isEmpty() && seen.add(cue)) {
                    cards.add(new CardItem(formatCardHtml(cue, en),
                            formatCardHtml(summary, en), "cornell_cue"));
                }
            }
            // Definition / formula kind notes become dedicated cards
            JSONArray noteArr = s.optJSONArray("notes");
            for (int n = 0; noteArr != null && n < noteArr.length(); n++) {
                JSONObject o = noteArr.optJSONObject(n);
                if (o == null) continue;
                String kind = o.optString("kind", "normal");
                String text = clean(o.optString("text", ""));
                if (text.isEmpty()) continue;
                // The term is the text before the first colon, and that colon must sit at index 3
                // to 59. "Entropy: disorder measure" (index 7) gives the term "Entropy", while
                // "pH: acidity" (index 2) or a very long lead-in is skipped.
                if ("definition".equals(kind) && text.contains(":")) {
                    int idx = text.indexOf(':');
                    if (idx > 2 && idx < 60) {
                        String term = text.substring(0, idx).trim();
                        String defn = text.substring(idx + 1).trim();
                        // The dedup key is the built front, so a term defined twice makes one card
                        // even if the two definitions differ.
                        String front = en
                                ? ("Define: " + term)
                                : ("تعریف «" + term + "» چیست؟");
                        if (!defn.isEmpty() && seen.add(front)) {
                            cards.add(new CardItem(formatCardHtml(front, en),
                                    formatCardHtml(defn, en), "definition"));
                        }
                    }
                } else if ("formula".equals(kind) && !title.isEmpty()) {
                    String front = en
                            ? ("Key equation in: " + title)
                            : ("رابطه یا معادله کلیدی بخش «" + title + "» چیست؟");
                    // Keying on front plus formula text lets several formulas in one section each
                    // become a card with the same front, while an exact repeat is dropped.
                    if (!seen.add(front + "|" + text)) continue;
                    String tex = CornellDocument.toKatexTex(text);
                    // The converted TeX is escaped and wrapped in \( \) inline-math delimiters
                    // inside a block forced left-to-right and centered, whatever the card
                    // language.
                    String back = "<div dir='ltr' style='text-align:center;font-size:1.15em;'>"
                            + "\\(" + escapeHtml(tex) + "\\)</div>";
                    cards.add(new CardItem(formatCardHtml(front, en), back, "formula"));
                }
            }
        }

        // ===== 3. Glossary -> English terms =====================================
        JSONArray terms = notes.optJSONArray("glossary");
        for (int i = 0; terms != null && i < terms.length(); i++) {
            JSONObject t = terms.optJSONObject(i);
            if (t == null) continue;
            String fa = clean(t.optString("fa", ""));
            String eng = clean(t.optString("en", ""));
            String usage = clean(t.optString("usage", ""));
            // Both the Persian and English terms are required. Dedup uses the lowercased English
            // term, so "Entropy" and "entropy" yield one card.
            if (fa.isEmpty() || eng.isEmpty() || !seen.add(eng.toLowerCase())) continue;
            // Front: English term (highlighted). Back: Persian + usage.
            String front = "<div dir='ltr' style='font-size:1.15em;font-weight:700;color:#174E5E;'>"
                    + escapeHtml(eng) + "</div>";
            String back = "<div><strong>" + escapeHtml(fa) + "</strong>"
                    + (usage.isEmpty() ? "" : "<br><small style='color:#556170;'>" + escapeHtml(usage) + "</small>") + "</div>";
            cards.add(new CardItem(front, back, "glossary"));
        }
        return cards;
    }

    /** Build .apkg and stream zip bytes to given output stream. */
    static int writeApkg(Context ctx, JSONObject session, OutputStream out)
            throws IOException, JSONException {
        // A null session yields an empty list here, so the exception below is thrown before
        // session is dereferenced.
        List<CardItem> cards = collectCards(session);
        // The Persian message is user-facing; callers get an IOException instead of an empty
        // package.
        if (cards.isEmpty()) throw new IOException("کارت آماده ای در این جزوه پیدا نشد.");
        LessonDetails d = LessonDetails.from(session);
        JSONObject notes = session.optJSONObject("notes");
        boolean en = notes != null && "en".equals(notes.optString("language"));
        String deckName = clean(d.title());
        // The "::" separator nests the session deck under the title deck, so title "Physics" and
        // session "3" give "Physics::3". A fixed name is used when both are empty.
        if (!clean(d.session).isEmpty()) deckName = deckName + "::" + clean(d.session);
        if (deckName.isEmpty()) deckName = "Jozvesho";

        File tempDb = File.createTempFile("jozvesho_anki_", ".anki2", ctx.getCacheDir());
        try {
            // createTempFile leaves an empty file behind; deleting it lets SQLite create the
            // database file from scratch.
            if (tempDb.exists()) tempDb.delete();
            buildAnkiSqlite(tempDb, deckName, cards, en);

            // Closing the ZipOutputStream also closes the caller's stream, so out cannot be
            // written to after this returns.
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                // The package holds the database under this fixed entry name, followed by a media
                // entry.
                ZipEntry entry = new ZipEntry("collection.anki2");
                zip.putNextEntry(entry);
                try (FileInputStream in = new FileInputStream(tempDb)) {
                    byte[] buf = new byte[16 * 1024];
                    // Copies in 16 KB chunks until read returns -1; a read of zero bytes simply
                    // loops.
                    int n; while ((n = in.read(buf)) >= 0) zip.write(buf, 0, n);
                }
                zip.closeEntry();
                // Empty media manifest.
                zip.putNextEntry(new ZipEntry("media"));
                // An empty JSON object declares that the package carries no media files.
                zip.write("{}".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            // Returns the number of notes written, which equals the card count because each note
            // yields one card.
            return cards.size();
        } finally {
            // Runs on success and failure alike, removing the database and any journal or WAL side
            // files SQLite may have left beside it.
            tempDb.delete();
            new File(tempDb.getAbsolutePath() + "-journal").delete();
            new File(tempDb.getAbsolutePath() + "-wal").delete();
            new File(tempDb.getAbsolutePath() + "-shm").delete();
        }
    }

    /** Exports the cards as tab-separated text for Anki import. */
    static String exportAnkiTsv(JSONObject session) {
        List<CardItem> cards = collectCards(session);
        StringBuilder sb = new StringBuilder();
        // These header lines tell Anki's importer that fields are tab-separated, may contain HTML,
        // and that the third column holds tags.
        sb.append("#separator:tab\n#html:true\n#tags column:3\n");
        for (CardItem c : cards) {
            // Tabs and newlines inside a side become spaces, so every card stays one three-column
            // row. The tag is written as-is because it is always one of the fixed category names.
            sb.append(c.front.replace('\t', ' ').replace('\n', ' '))
              .append('\t')
              .append(c.back.replace('\t', ' ').replace('\n', ' '))
              .append('\t')
              .append(c.tag).append('\n');
        }
        return sb.toString();
    }

    // ===== Anki SQLite (col/notes/cards/revlog/graves tables) ==========
    private static void buildAnkiSqlite(File dbFile, String deckName,
                                        List<CardItem> cards, boolean english)
            throws JSONException {
        // Seconds feed the crt and mod fields, while milliseconds seed the collection timestamps
        // and all note and card ids.
        long nowSec = System.currentTimeMillis() / 1000L;
        long nowMs = System.currentTimeMillis();
        // Derived from the deck name, so re-exporting under the same name reuses the same deck id.
        // The remainder keeps the part before the offset within 0..9,999,999. For example, a
        // hashCode of -12,345,678 gives remainder -2,345,678, abs 2,345,678, and id
        // 1,700,002,345,678.
        long deckId = Math.abs(deckName.hashCode() % 10_000_000L) + 1_700_000_000_000L;
        // The note-type id is fixed per language, so English and Persian exports use two distinct
        // models and repeated exports reuse the same one.
        long modelId = english ? 1_700_555_123_457L : 1_700_555_123_456L;

        String modelName = english ? "Jozvesho Academic Card (EN)" : "Jozvesho Academic Card (FA)";
        // Used in the CSS, and together with the fields' rtl flags it makes Persian cards
        // right-to-left.
        String dir = english ? "ltr" : "rtl";
        // Direction and alignment are set on the .card root.
        String css = ".card{font-family:Vazirmatn,'B Nazanin',sans-serif;font-size:18px;line-height:1.8;"
                + "color:#1A222E;background:#F7F2E8;direction:" + dir + ";text-align:" + (english ? "left" : "right") + ";padding:18px;}"
                + ".qbox{background:#FFFFFF;border:1px solid #DCD3C2;border-top:4px solid #174E5E;border-radius:12px;padding:16px;}"
                + ".abox{background:#EEF6F2;border:1px solid #B9D7C9;border-radius:10px;padding:14px;margin-top:12px;color:#1A222E;}"
                + "hr#answer{border:none;border-top:1px dashed #C58A2C;margin:14px 0;}";

        // Note type with two fields and one template. sortf 0 sorts by Front, and the single
        // template (ord 0) means each note yields exactly one card, matching the ord 0 written
        // into the cards table.
        JSONObject model = new JSONObject()
                .put("id", modelId)
                .put("name", modelName)
                .put("type", 0)
                .put("mod", nowSec)
                .put("usn", -1)
                .put("sortf", 0)
                .put("did", deckId)
                .put("css", css)
                .put("latexPre", "\\documentclass[12pt]{article}\n\\special{papersize=3in,5in}\n\\usepackage{amsmath}\n\\begin{document}\n")
                .put("latexPost", "\n\\end{document}")
                .put("flds", new JSONArray()
                        .put(new JSONObject().put("name", "Front").put("ord", 0)
                                .put("sticky", false).put("rtl", !english)
                                .put("font", "Vazirmatn").put("size", 18)
                                .put("media", new JSONArray()))
                        .put(new JSONObject().put("name", "Back").put("ord", 1)
                                .put("sticky", false).put("rtl", !english)
                                .put("font", "Vazirmatn").put("size", 18)
                                .put("media", new JSONArray())))
                .put("tmpls", new JSONArray().put(new JSONObject()
                        .put("name", "Card 1").put("ord", 0)
                        .put("qfmt", "<div class='qbox'>{{Front}}</div>")
                        .put("afmt", "<div class='qbox'>{{Front}}</div><hr id=answer><div class='abox'>{{Back}}</div>")
                        .put("bqfmt", "")
                        .put("bafmt", "")
                        .put("did", JSONObject.NULL)))
                .put("tags", new JSONArray())
                .put("vers", new JSONArray());

        // Models and decks are stored as JSON maps keyed by their id as a string.
        JSONObject modelsObj = new JSONObject().put(String.valueOf(modelId), model);
        JSONObject deck = new JSONObject()
                .put("id", deckId).put("name", deckName)
                .put("mod", nowSec).put("usn", -1)
                .put("lrnToday", new JSONArray().put(0).put(0))
                .put("revToday", new JSONArray().put(0).put(0))
                .put("newToday", new JSONArray().put(0).put(0))
                .put("timeToday", new JSONArray().put(0).put(0))
                .put("collapsed", false)
                .put("browserCollapsed", false)
                .put("desc", "Generated by Jozvesho")
                .put("dyn", 0).put("conf", 1).put("extendNew", 0).put("extendRev", 0);
        // A Default deck with id 1 is kept beside the generated deck; both refer to options group
        // 1, defined below.
        JSONObject decksObj = new JSONObject()
                .put("1", new JSONObject()
                        .put("id", 1).put("name", "Default")
                        .put("mod", 0).put("usn", 0)
                        .put("lrnToday", new JSONArray().put(0).put(0))
                        .put("revToday", new JSONArray().put(0).put(0))
                        .put("newToday", new JSONArray().put(0).put(0))
                        .put("timeToday", new JSONArray().put(0).put(0))
                        .put("collapsed", false)
                        .put("desc", "").put("dyn", 0).put("conf", 1)
                        .put("extendNew", 0).put("extendRev", 0))
                .put(String.valueOf(deckId), deck);
        // Single options group with id 1, which every deck above references through conf 1.
        JSONObject deckConf = new JSONObject()
                .put("1", new JSONObject()
                        .put("id", 1).put("name", "Default").put("mod", 0).put("usn", 0)
                        .put("maxTaken", 60).put("autoplay", true).put("timer", 0)
                        .put("replayq", true)
                        .put("new", new JSONObject()
                                .put("bury", false)
                                .put("delays", new JSONArray().put(1).put(10))
                                .put("initialFactor", 2500)
                                .put("ints", new JSONArray().put(1).put(4).put(0))
                                .put("order", 1).put("perDay", 30))
                        .put("rev", new JSONObject()
                                .put("bury", false).put("ease4", 1.3).put("ivlFct", 1)
                                .put("maxIvl", 36_500).put("perDay", 200)
                                .put("hardFactor", 1.2))
                        .put("lapse", new JSONObject()
                                .put("delays", new JSONArray().put(10))
                                .put("leechAction", 0).put("leechFails", 8)
                                .put("minInt", 1).put("mult", 0)));
        // Makes the generated deck and note type current. nextPos is set one past the highest due
        // position given to the new cards below, since due runs from 1 to cards.size().
        JSONObject col = new JSONObject()
                .put("activeDecks", new JSONArray().put(deckId))
                .put("curDeck", deckId)
                .put("newSpread", 0)
                .put("collapseTime", 1200)
                .put("timeLim", 0)
                .put("estTimes", true)
                .put("dueCounts", true)
                .put("curModel", modelId)
                .put("nextPos", cards.size() + 1)
                .put("sortType", "noteFld")
                .put("sortBackwards", false);

        // Opened on the file just deleted, so the database starts empty and the tables below never
        // already exist.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        try {
            // Schema for the collection, notes, cards, review-log and deletion-log tables. revlog
            // and graves stay empty because every card is new.
            db.execSQL("CREATE TABLE col (id integer primary key, crt integer not null, "
                    + "mod integer not null, scm integer not null, ver integer not null, "
                    + "dty integer not null, usn integer not null, ls integer not null, "
                    + "conf text not null, models text not null, decks text not null, "
                    + "dconf text not null, tags text not null)");
            db.execSQL("CREATE TABLE notes (id integer primary key, guid text not null, "
                    + "mid integer not null, mod integer not null, usn integer not null, "
                    + "tags text not null, flds text not null, sfld text not null, "
                    + "csum integer not null, flags integer not null, data text not null)");
            db.execSQL("CREATE TABLE cards (id integer primary key, nid integer not null, "
                    + "did integer not null, ord integer not null, mod integer not null, "
                    + "usn integer not null, type integer not null, queue integer not null, "
                    + "due integer not null, ivl integer not null, factor integer not null, "
                    + "reps integer not null, lapses integer not null, left integer not null, "
                    + "odue integer not null, odid integer not null, flags integer not null, "
                    + "data text not null)");
            db.execSQL("CREATE TABLE revlog (id integer primary key, cid integer not null, "
                    + "usn integer not null, ease integer not null, ivl integer not null, "
                    + "lastIvl integer not null, factor integer not null, time integer not null, "
                    + "type integer not null)");
            db.execSQL("CREATE TABLE graves (usn integer not null, oid integer not null, "
                    + "type integer not null)");

            // Writes a single collection row with id 1. Its placeholders take the creation time in
            // seconds, the modification and schema times in milliseconds, then the conf, models,
            // decks and deck-options JSON; tags is an empty map.
            db.execSQL("INSERT INTO col VALUES (1, ?, ?, ?, 11, 0, 0, 0, ?, ?, ?, ?, '{}')",
                    new Object[]{nowSec, nowMs, nowMs,
                            col.toString(), modelsObj.toString(), decksObj.toString(), deckConf.toString()});

            for (int i = 0; i < cards.size(); i++) {
                CardItem c = cards.get(i);
                // Ids step by two per card so note and card ids never collide: card 0 gets nid
                // nowMs+1 and cid nowMs+2, and card 1 gets nowMs+3 and nowMs+4.
                long base = nowMs + i * 2L;
                long nid = base + 1L;               // unique
                long cid = base + 2L;               // unique
                // \u001F is Anki's field separator
                String front = c.front.replace("\u001F", " ");
                String flds = front + "\u001F" + c.back.replace("\u001F", " ");
                // The sort field is the front with tags replaced by spaces and then trimmed, so
                // "<div>Cell</div>" becomes "Cell". HTML entities stay escaped.
                String sfld = front.replaceAll("<[^>]+>", " ").trim();
                // The checksum is computed over that stripped text, not the raw HTML.
                long csum = fieldChecksum(sfld);
                // The guid appends the card index in hex to the note id in hex; for example, index
                // 10 adds "a".
                String guid = "jz" + Long.toHexString(nid) + Integer.toHexString(i);
                // Notes get usn -1 and a space-padded tag string holding a fixed app tag plus the
                // card's category tag. Both fields are joined by the separator, and flags is 0.
                db.execSQL("INSERT INTO notes VALUES (?, ?, ?, ?, -1, ?, ?, ?, ?, 0, '')",
                        new Object[]{nid, guid, modelId, nowSec,
                                " " + "jozvesho" + " " + c.tag + " ", flds, sfld, csum});
                // Every card goes into the generated deck as new, with type and queue 0 and a
                // starting factor of 2500. due = i + 1, so cards come up in list order, and all
                // review counters are zero.
                db.execSQL("INSERT INTO cards VALUES (?, ?, ?, 0, ?, -1, 0, 0, ?, 0, 2500, 0, 0, 0, 0, 0, 0, '')",
                        new Object[]{cid, nid, deckId, nowSec, i + 1});
            }
        } finally {
            // Closed in finally so the file is released before writeApkg zips and deletes it.
            db.close();
        }
    }

    /** Anki checksum is the first four bytes of the SHA-1 of the sort field (UTF-8). */
    private static long fieldChecksum(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] h = md.digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            // The first four digest bytes are combined big-endian into a non-negative value below
            // 2^32; for example, bytes 12 34 56 78 (hex) give 0x12345678 = 305,419,896.
            return ((long) (h[0] & 0xFF) << 24)
                    | ((long) (h[1] & 0xFF) << 16)
                    | ((long) (h[2] & 0xFF) << 8)
                    |  (long) (h[3] & 0xFF);
        } catch (Exception e) {
            // Reached only if obtaining or running SHA-1 throws; falls back to the absolute String
            // hash so a value is still stored.
            return Math.abs(s == null ? 0 : s.hashCode());
        }
    }

    private static String formatCardHtml(String raw, boolean english) {
        String t = clean(raw);
        // Text is cleaned and typeset before escaping, so characters the typesetter produces are
        // escaped too. Newlines become <br> only after escaping, so those tags survive.
        String safe = escapeHtml(MathTypesetter.toUnicodeScientific(t))
                .replace("\n", "<br>");
        return safe;
    }

    private static String escapeHtml(String s) {
        // A null input returns an empty string rather than the text "null".
        if (s == null) return "";
        // & is replaced first so the entities added by the later replacements are not escaped
        // again: "a<b & c" becomes "a&lt;b &amp; c".
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String clean(String s) {
        return LectureBrainEngine.clean(s);
    }
}
