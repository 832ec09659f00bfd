/*
 * Builds a de-duplicated list of question-and-answer pairs for a lesson from two sources. The
 * first is adjacent transcript lines where a question from one known speaker is closely followed
 * by a non-question answer from another; the second is the q/a items of the notes' dialogue array.
 * Both passes share one set of folded question-and-answer keys, so a note entry repeating a
 * transcript pair is dropped. isQuestion judges both sources by a trailing question mark or a
 * leading interrogative word, and role turns speaker codes into display labels.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Extracts question and answer exchanges from a lesson's transcript and notes. */
final class LessonConversation {
    /**
     * Matches a question word at the very start, followed by end of text, whitespace, or a comma,
     * colon or semicolon in either script. So how matches in "how, exactly" but not at the start
     * of "however".
     */
    private static final Pattern SPOKEN_QUESTION = Pattern.compile(
            "^(?:چه(?:قدر|گونه|طور|وقت|کسی|چیزی)?|چرا|کدام(?:یک)?|چند|کی|کجا|آیا" +
                    "|what|why|how|which|when|where|who|whom|whose" +
                    "|is|are|do|does|did|can|could|would|will|should)" +
                    "(?=$|[\\s،,:;؛])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private LessonConversation() {}

    /**
     * Transcript exchanges hold the original line objects, so their times and speakers stay
     * available; note exchanges hold new objects with text and, at most, a start time.
     */
    static final class Exchange {
        final JSONObject question;
        final JSONObject answer;
        Exchange(JSONObject question, JSONObject answer) {
            this.question = question;
            this.answer = answer;
        }
    }

    /** Timed transcript pairs first, then note dialogue entries, without duplicates. */
    static List<Exchange> from(JSONObject lesson) {
        List<Exchange> result = new ArrayList<>();
        JSONArray transcript = lesson.optJSONArray("transcript");
        Set<String> seen = new LinkedHashSet<>();
        // The i + 1 bound keeps the answer index in range; a transcript of zero or one lines
        // yields no pairs.
        for (int i = 0; transcript != null && i + 1 < transcript.length(); i++) {
            JSONObject question = transcript.optJSONObject(i);
            JSONObject answer = transcript.optJSONObject(i + 1);
            if (question == null || answer == null ||
                    question.optBoolean("review") || answer.optBoolean("review") ||
                    // Lines flagged for review are skipped.
                    question.optBoolean("speakerReview") ||
                    answer.optBoolean("speakerReview")) continue;
            String q = question.optString("text").trim();
            String a = answer.optString("text").trim();
            double qStart = question.optDouble("start", -1);
            double qEnd = question.optDouble("end", -1);
            double aStart = answer.optDouble("start", -1);
            double aEnd = answer.optDouble("end", -1);
            String qSpeaker = question.optString("speaker");
            String aSpeaker = answer.optString("speaker");
            // A pair needs two different known speakers and an answer of at least 14 characters.
            // Both lines need valid times with positive length, and the answer must start no
            // earlier than the question ends and at most 5 seconds later. A question at 10.0–12.0
            // and an answer at 13.5–20.0 pass with a 1.5 s gap, while an answer starting at 17.5
            // fails. seen.add comes last, so a key is recorded only when every other check passes.
            if (knownSpeaker(qSpeaker) && knownSpeaker(aSpeaker) &&
                    !qSpeaker.equals(aSpeaker) && isQuestion(q) && !isQuestion(a) &&
                    a.length() >= 14 &&
                    LessonEvidence.validTime(qStart) && LessonEvidence.validTime(qEnd) &&
                    LessonEvidence.validTime(aStart) && LessonEvidence.validTime(aEnd) &&
                    !(qEnd <= qStart) && !(aEnd <= aStart) && !(aStart < qEnd) &&
                    !(aStart - qEnd > 5.0) && seen.add(dialogueKey(q, a))) {
                result.add(new Exchange(question, answer));
                // Skips the answer line so it cannot also become the next pair's question.
                i++;
            }
        }
        JSONObject notes = lesson.optJSONObject("notes");
        JSONArray dialogue = notes == null ? null : notes.optJSONArray("dialogue");
        for (int i = 0; dialogue != null && i < dialogue.length(); i++) {
            JSONObject item = dialogue.optJSONObject(i);
            if (item == null) continue;
            String q = item.optString("q").trim();
            String a = item.optString("a").trim();
            // Note entries need only a question-like q and a non-empty a; a time is copied only
            // when validTime accepts it.
            if (isQuestion(q) && !a.isEmpty() && seen.add(dialogueKey(q, a))) {
                try {
                    JSONObject question = new JSONObject().put("text", q);
                    double time = item.optDouble("time", -1);
                    if (LessonEvidence.validTime(time)) question.put("start", time);
                    result.add(new Exchange(question, new JSONObject().put("text", a)));
                } catch (JSONException error) {
                    // The checked JSONException is rethrown unchecked so from needs no throws
                    // clause.
                    throw new IllegalStateException(error);
                }
            }
        }
        return result;
    }

    /**
     * Joins the folded forms with a newline, so transcript and note pairs that fold alike share
     * one key.
     */
    private static String dialogueKey(String question, String answer) {
        return LessonArchive.fold(question) + '\n' + LessonArchive.fold(answer);
    }

    /**
     * Only teacher, student and speaker_1 to speaker_4 count; an empty or other label disqualifies
     * a transcript pair.
     */
    private static boolean knownSpeaker(String value) {
        return value.equals("teacher") || value.equals("student") ||
                value.matches("speaker_[1-4]");
    }

    /**
     * Gives an English or Persian label for the same codes knownSpeaker accepts, keeping the
     * speaker number; any other value gives an empty string.
     */
    static String role(String value, boolean english) {
        if ("teacher".equals(value)) return english ? "Lecturer" : "استاد";
        if ("student".equals(value)) return english ? "Student" : "دانشجو";
        if (value.matches("speaker_[1-4]")) {
            String number = value.substring("speaker_".length());
            return english ? "Speaker " + number : "گوینده\u0654 " + number;
        }
        return "";
    }

    /**
     * A leading filler word followed by a comma, colon or whitespace is stripped first, so "well,
     * why not" is tested as "why not". The strip is case-sensitive, while the question-word match
     * is not.
     */
    static boolean isQuestion(String value) {
        String text = value.trim()
                .replaceFirst("^(?:(?:خب|well)[،,:\\s]+)", "");
        return text.endsWith("?") || text.endsWith("؟") ||
                SPOKEN_QUESTION.matcher(text).find();
    }
}
