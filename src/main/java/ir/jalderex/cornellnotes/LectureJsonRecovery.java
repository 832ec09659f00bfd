/*
 * Validates raw JSON text together with a finish reason string, and when the text stops part-way
 * through, rebuilds a prefix that ends after a complete value. recover first rejects blocked or
 * unknown finish reasons, blank text and oversize text, then runs a recursive-descent Parser over
 * the text. The Parser throws Cut when it runs out of characters and Invalid when the text is
 * malformed. While parsing, it records where each complete child of the root ends, and likewise
 * each element of an array held directly by a root object, together with the brackets needed to
 * close it. On Cut, that saved prefix plus its closers becomes the recovered JSON.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class LectureJsonRecovery {
    /**
     * Measured with String.length(), so in UTF-16 chars; longer input fails with INPUT_TOO_LARGE
     * before any parsing starts.
     */
    static final int MAX_INPUT_CHARS = 2_097_152;
    /**
     * Counts open containers, root included: container() refuses to push when 64 are already open,
     * so a 65th level gives DEPTH_LIMIT.
     */
    static final int MAX_DEPTH = 64;

    /**
     * NONE marks every accepted result, including a recovered one; each other code names the first
     * check that rejected the input.
     */
    enum ErrorCode {
        NONE,
        EMPTY_INPUT,
        NO_JSON_ROOT,
        INPUT_TOO_LARGE,
        DEPTH_LIMIT,
        DUPLICATE_KEY,
        NO_COMPLETE_VALUE,
        INVALID_JSON,
        BLOCKED_FINISH_REASON,
        UNSUPPORTED_FINISH_REASON
    }

    /**
     * Immutable outcome of recover: json holds the accepted text, either the original or a
     * repaired prefix, and is null whenever errorCode is not NONE.
     */
    public static final class Result {
        public final boolean success;
        public final String json;
        public final boolean recovered;
        public final boolean partial;
        public final String finishReason;
        public final ErrorCode errorCode;
        public final String message;
        public final int discardedValues;
        public final int sourceLength;

        private Result(String json, boolean recovered, boolean partial, String finishReason,
            ErrorCode code, int sourceLength) {
            this.success = code == ErrorCode.NONE;
            this.json = json;
            this.recovered = recovered;
            this.partial = partial;
            this.finishReason = finishReason;
            this.errorCode = code;
            // Empty on success; otherwise the code name is appended, e.g. "Response cannot be
            // accepted: DUPLICATE_KEY".
            this.message = success ? "" : "Response cannot be accepted: " + code.name();
            // Not a count of dropped values: it is 1 for every recovered result and 0 otherwise.
            this.discardedValues = recovered ? 1 : 0;
            this.sourceLength = sourceLength;
        }
    }

    /**
     * Accepts a root that is either an object or an array.
     */
    static Result recover(String rawText, String rawFinishReason) {
        return recover(rawText, rawFinishReason, false);
    }

    /**
     * Runs the same checks, but an array root fails with NO_JSON_ROOT.
     */
    static Result recoverObject(String rawText, String rawFinishReason) {
        return recover(rawText, rawFinishReason, true);
    }

    /**
     * Gate checks run in a fixed order and the first match wins: a blocked finish reason, then any
     * reason other than empty, STOP or MAX_TOKENS, then blank text, then oversize text. Parsing
     * starts only after all of them pass.
     */
    private static Result recover(String rawText, String rawFinishReason, boolean requireObjectRoot) {
        int sourceLength = rawText == null ? 0 : rawText.length();
        // Null becomes the empty string, which counts as an allowed reason; case and surrounding
        // spaces are ignored, so " stop " matches STOP.
        String finishReason = rawFinishReason == null
            ? "" : rawFinishReason.trim().toUpperCase(Locale.ROOT);
        ErrorCode blockedCode = null;
        if (BlockedFinishReasons.BLOCKED.contains(finishReason)) {
            blockedCode = ErrorCode.BLOCKED_FINISH_REASON;
        } else if (!finishReason.isEmpty()
            && !finishReason.equals("STOP") && !finishReason.equals("MAX_TOKENS")) {
            blockedCode = ErrorCode.UNSUPPORTED_FINISH_REASON;
        } else if (rawText == null || rawText.trim().isEmpty()) {
            blockedCode = ErrorCode.EMPTY_INPUT;
        } else if (sourceLength > MAX_INPUT_CHARS) {
            blockedCode = ErrorCode.INPUT_TOO_LARGE;
        }
        if (blockedCode != null) {
            return new Result(null, false, false, finishReason, blockedCode, sourceLength);
        }

        Parser parser = new Parser(rawText);
        parser.space();
        // The first non-whitespace character must open the root; any leading text yields
        // NO_JSON_ROOT without parsing.
        if (!parser.at('{') && (requireObjectRoot || !parser.at('['))) {
            return new Result(null, false, false, finishReason, ErrorCode.NO_JSON_ROOT, sourceLength);
        }

        ErrorCode failure;
        try {
            parser.value();
            parser.space();
            // Anything but whitespace after the complete root is rejected; this step cannot throw
            // Cut because the root has already closed.
            if (parser.pos != sourceLength) {
                throw new Invalid(ErrorCode.INVALID_JSON);
            }
            // A complete, untouched reply is still flagged partial when the finish reason is
            // MAX_TOKENS.
            return new Result(
                rawText, false, finishReason.equals("MAX_TOKENS"), finishReason, ErrorCode.NONE, sourceLength);
        } catch (Cut cut) {
            // savedEnd stays 0 until some checkpoint is taken, e.g. when the text ends inside the
            // root's first child; NO_COMPLETE_VALUE is returned then.
            if (parser.savedEnd > 0) {
                String recoveredJson = rawText.substring(0, parser.savedEnd) + parser.savedClosers;
                return new Result(recoveredJson, true, true, finishReason, ErrorCode.NONE, sourceLength);
            }
            failure = ErrorCode.NO_COMPLETE_VALUE;
        } catch (Invalid invalid) {
            failure = invalid.code;
        }
        return new Result(null, false, false, finishReason, failure, sourceLength);
    }

    /**
     * Finish reasons that reject the reply before its text is examined; they are matched after
     * upper-casing.
     */
    private static final class BlockedFinishReasons {
        static final Set<String> BLOCKED = new HashSet<>(Arrays.asList(
            "SAFETY", "RECITATION", "BLOCKLIST", "PROHIBITED_CONTENT", "SPII", "IMAGE_SAFETY"));

    }

    /**
     * Thrown only by current() at the end of text; it separates truncation, which may be
     * recovered, from Invalid, which never is.
     */
    private static final class Cut extends Exception { }

    private static final class Invalid extends Exception {
        final ErrorCode code;
        Invalid(ErrorCode code) { this.code = code; }
    }

    /**
     * Single-use cursor over text. stack holds the opening bracket of each open container, root
     * first, and savedEnd and savedClosers hold the latest checkpoint.
     */
    private static final class Parser {
        final String text;
        final List<Character> stack = new ArrayList<>();
        int pos;
        int savedEnd;
        String savedClosers = "";
        Parser(String text) { this.text = text; }

        boolean at(char c) { return pos < text.length() && text.charAt(pos) == c; }

        void space() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        char current() throws Cut {
            if (pos == text.length()) {
                throw new Cut();
            }
            return text.charAt(pos);
        }

        void require(char c) throws Cut, Invalid {
            if (current() != c) {
                throw new Invalid(ErrorCode.INVALID_JSON);
            }
            pos++;
        }

        /**
         * Dispatches on the first non-whitespace character; each branch leaves pos just past the
         * value it consumed.
         */
        void value() throws Cut, Invalid {
            space();
            char c = current();
            if (c == '{' || c == '[') {
                container(c);
            } else if (c == '"') {
                string();
            } else if (c == 't') {
                literal("true");
            } else if (c == 'f') {
                literal("false");
            } else if (c == 'n') {
                literal("null");
            } else if (c == '-' || c >= '0' && c <= '9') {
                number();
            } else {
                throw new Invalid(ErrorCode.INVALID_JSON);
            }
        }

        /**
         * Parses an object or array whose opening bracket is at pos. The bracket is pushed before
         * the body and popped only on a normal close, so after a Cut the stack still lists every
         * open container.
         */
        void container(char open) throws Cut, Invalid {
            if (stack.size() >= MAX_DEPTH) {
                throw new Invalid(ErrorCode.DEPTH_LIMIT);
            }
            char close = open == '{' ? '}' : ']';
            stack.add(open);
            pos++;
            space();
            if (at(close)) {
                pos++;
                stack.remove(stack.size() - 1);
                return;
            }
            Set<String> keys = new HashSet<>();
            while (true) {
                space();
                if (open == '{') {
                    if (!keys.add(string())) {
                        throw new Invalid(ErrorCode.DUPLICATE_KEY);
                    }
                    space();
                    require(':');
                }
                value();
                // Runs after this value, and any container inside it, has closed, so the stack
                // size reflects the container that holds the value.
                checkpoint();
                space();
                // current() throws Cut if the text ends right after a value, which leaves the
                // checkpoint just taken as the recovery point.
                char next = current();
                if (next == close) {
                    pos++;
                    stack.remove(stack.size() - 1);
                    return;
                }
                if (next != ',') {
                    throw new Invalid(ErrorCode.INVALID_JSON);
                }
                // After a comma another member is required, so a trailing comma such as [1,] is
                // INVALID_JSON.
                pos++;
                space();
                if (at(close)) {
                    throw new Invalid(ErrorCode.INVALID_JSON);
                }
            }
        }

        // Remembers the end of the last complete top-level value (or element of a
        // top-level object's array) together with the brackets needed to close it.
        void checkpoint() {
            // For a root like {"s":[{...}]}, the stack is { then [ while the array's elements
            // close, so each element is saved; one level deeper nothing is saved. Closers are
            // built innermost first, giving ]} in that case.
            boolean topValue = stack.size() == 1;
            boolean slidesValue = stack.size() == 2 && stack.get(0) == '{' && stack.get(1) == '[';
            if (!topValue && !slidesValue) {
                return;
            }
            savedEnd = pos;
            StringBuilder out = new StringBuilder();
            for (int i = stack.size() - 1; i >= 0; i--) {
                out.append(stack.get(i) == '{' ? '}' : ']');
            }
            savedClosers = out.toString();
        }

        /**
         * Consumes a quoted string from its opening quote and returns the decoded text; a Cut
         * anywhere inside, including mid-escape, propagates.
         */
        String string() throws Cut, Invalid {
            require('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = current();
                pos++;
                if (c == '"') {
                    return out.toString();
                }
                // Raw control characters below U+0020 must be escaped, so an unescaped newline is
                // INVALID_JSON.
                if (c < 0x20) {
                    throw new Invalid(ErrorCode.INVALID_JSON);
                }
                if (c == '\\') {
                    c = current();
                    pos++;
                    if (c == 'u') {
                        int value = 0;
                        for (int i = 0; i < 4; i++) {
                            int d = current();
                            pos++;
                            if (d >= '0' && d <= '9') {
                                d = d - '0';
                            } else if (d >= 'a' && d <= 'f') {
                                d = d - 'a' + 10;
                            } else if (d >= 'A' && d <= 'F') {
                                d = d - 'A' + 10;
                            } else {
                                d = -1;
                            }
                            if (d < 0) {
                                throw new Invalid(ErrorCode.INVALID_JSON);
                            }
                            value = value * 16 + d;
                        }
                        c = (char) value;
                    } else switch (c) {
                        case '"': case '\\': case '/':
                            break;
                        case 'b':
                            c = '\b';
                            break;
                        case 'f':
                            c = '\f';
                            break;
                        case 'n':
                            c = '\n';
                            break;
                        case 'r':
                            c = '\r';
                            break;
                        case 't':
                            c = '\t';
                            break;
                        default:
                            throw new Invalid(ErrorCode.INVALID_JSON);
                    }
                }
                out.append(c);
            }
        }

        /**
         * Matches the keyword one character at a time, then requires a delimiter, so "trueX" is
         * rejected while "true" at the end of text throws Cut.
         */
        void literal(String value) throws Cut, Invalid {
            for (int i = 0; i < value.length(); i++) {
                if (current() != value.charAt(i)) {
                    throw new Invalid(ErrorCode.INVALID_JSON);
                }
                pos++;
            }
            boundary();
        }

        /**
         * Follows the JSON number grammar: an optional minus, then 0 or a digit run starting 1 to
         * 9, then an optional fraction and an optional exponent, each needing at least one digit.
         */
        void number() throws Cut, Invalid {
            if (at('-')) {
                pos++;
            }
            char c = current();
            // A leading zero takes no more digits; in 012 the 1 then fails boundary().
            if (c == '0') {
                pos++;
            } else if (c >= '1' && c <= '9') {
                digits();
            } else {
                throw new Invalid(ErrorCode.INVALID_JSON);
            }
            if (at('.')) {
                pos++;
                needDigit();
                digits();
            }
            if (at('e') || at('E')) {
                pos++;
                if (at('+') || at('-')) {
                    pos++;
                }
                needDigit();
                digits();
            }
            boundary();
        }

        /**
         * Stops quietly at the end of text; any Cut comes from the following needDigit() or
         * boundary().
         */
        void digits() {
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                pos++;
            }
        }

        void needDigit() throws Cut, Invalid {
            char c = current();
            if (c < '0' || c > '9') {
                throw new Invalid(ErrorCode.INVALID_JSON);
            }
        }

        /**
         * The next character must be a comma, a closing bracket or whitespace. A value that
         * touches the end of text may be unfinished, so it throws Cut.
         */
        void boundary() throws Cut, Invalid {
            if (",]} \t\r\n".indexOf(current()) < 0) {
                throw new Invalid(ErrorCode.INVALID_JSON);
            }
        }
    }
}
