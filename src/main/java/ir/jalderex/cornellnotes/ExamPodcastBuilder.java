/*
 * The exam podcast: a two-voice review dialogue (professor and student) about one handout. It
 * writes the prompt that asks the model for the script, splits a script into turns for
 * JazveSocialClient.podcastAudio (each turn is a one-letter role tag, P for the professor and S for
 * the student, followed by the spoken text), and wraps the speech PCM that comes back (16-bit
 * mono, 24 kHz) in a WAV file that a player can open.
 */
package ir.jalderex.cornellnotes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExamPodcastBuilder {
    /** Speech PCM rate; podcastAudio's 7,680-byte pause is 0.16 s at this rate. */
    static final int SAMPLE_RATE = 24_000;
    /** Longest text sent as one turn; longer turns are cut at a sentence end. */
    private static final int MAX_TURN_CHARS = 600;

    private ExamPodcastBuilder() {
    }

    /** The model prompt for a night-before-exam dialogue about the lesson's sections. */
    static String buildScriptPrompt(JSONObject lesson) {
        StringBuilder source = new StringBuilder();
        JSONObject notes = lesson == null ? null : lesson.optJSONObject("notes");
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length() && source.length() < 12_000; i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            source.append("## ").append(section.optString("title", "")).append('\n');
            JSONArray items = section.optJSONArray("notes");
            for (int n = 0; items != null && n < items.length(); n++) {
                JSONObject item = items.optJSONObject(n);
                source.append("- ").append(item != null ? item.optString("text", "") : items.optString(n, ""))
                        .append('\n');
            }
            String summary = section.optString("summary", "");
            if (!summary.isEmpty()) source.append("خلاصه: ").append(summary).append('\n');
        }
        return "یک پادکست مرور شب امتحان به فارسی روان بنویس: گفتگوی یک استاد و یک دانشجو درباره جزوه «"
                + LessonDetails.from(lesson).title() + "».\n"
                + "هر نوبت در یک خط و با «استاد:» یا «دانشجو:» شروع شود. ۱۰ تا ۱۶ نوبت، هر نوبت حداکثر سه جمله."
                + " دانشجو سوال و اشتباه رایج را مطرح کند و استاد با مثال کوتاه پاسخ دهد. فقط از محتوای زیر استفاده کن.\n\n"
                + source;
    }

    /**
     * Splits a script into turns. A line that starts with a speaker label (استاد / دانشجو /
     * Professor / Student / P / S, followed by ':') opens a turn; other non-empty lines continue
     * the current one. Markdown emphasis is dropped, and a turn longer than MAX_TURN_CHARS is
     * split at sentence ends into turns of the same speaker.
     */
    static List<String> podcastTurns(String script) {
        List<String> turns = new ArrayList<>();
        if (script == null) return turns;
        char role = 0;
        StringBuilder text = new StringBuilder();
        for (String raw : script.replace("\r", "").split("\n")) {
            String line = raw.replace("**", "").replace("__", "").trim();
            while (line.startsWith("-") || line.startsWith("*") || line.startsWith("#")) {
                line = line.substring(1).trim();
            }
            if (line.isEmpty()) continue;
            int colon = line.indexOf(':');
            if (colon < 0) colon = line.indexOf('：');
            char speaker = colon > 0 ? speaker(line.substring(0, colon).trim()) : 0;
            if (speaker != 0) {
                flush(turns, role, text);
                role = speaker;
                text.setLength(0);
                text.append(line.substring(colon + 1).trim());
            } else if (role != 0) {
                if (text.length() > 0) text.append(' ');
                text.append(line);
            }
        }
        flush(turns, role, text);
        return turns;
    }

    private static char speaker(String label) {
        String l = label.replace("\u200c", "").toLowerCase(java.util.Locale.ROOT);
        if (l.equals("p") || l.equals("استاد") || l.equals("professor") || l.equals("teacher")) return 'P';
        if (l.equals("s") || l.equals("دانشجو") || l.equals("student")) return 'S';
        return 0;
    }

    private static void flush(List<String> turns, char role, StringBuilder text) {
        String rest = text.toString().trim();
        if (role == 0 || rest.isEmpty()) return;
        while (rest.length() > MAX_TURN_CHARS) {
            int cut = -1;
            for (int i = MAX_TURN_CHARS; i > MAX_TURN_CHARS / 3; i--) {
                char c = rest.charAt(i - 1);
                if (c == '.' || c == '!' || c == '?' || c == '؟') { cut = i; break; }
            }
            if (cut < 0) cut = MAX_TURN_CHARS;
            turns.add(role + rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        if (!rest.isEmpty()) turns.add(role + rest);
    }

    /** Writes 16-bit mono PCM as a WAV file. */
    static File writeWav(File out, byte[] pcm) throws IOException {
        try (OutputStream stream = new FileOutputStream(out)) {
            ByteArrayOutputStream header = new ByteArrayOutputStream(44);
            header.write("RIFF".getBytes("US-ASCII"));
            le32(header, 36 + pcm.length);
            header.write("WAVEfmt ".getBytes("US-ASCII"));
            le32(header, 16);
            le16(header, 1);
            le16(header, 1);
            le32(header, SAMPLE_RATE);
            le32(header, SAMPLE_RATE * 2);
            le16(header, 2);
            le16(header, 16);
            header.write("data".getBytes("US-ASCII"));
            le32(header, pcm.length);
            stream.write(header.toByteArray());
            stream.write(pcm);
        }
        return out;
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xFFFF);
        le16(out, (v >>> 16) & 0xFFFF);
    }
}
