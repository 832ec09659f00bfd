/*
 * Evaluates the formulas of an Excel-studio workbook JSON the way the spreadsheet will, so the
 * studio's grid, KPI cards and charts show computed values before the file is written. Cells are
 * addressed like the sheet itself: the 1-based row number (header at dataStartRow-1, data rows
 * from dataStartRow, summary rows after them) and the 0-based JSON column index (column 0 is "A").
 * Formulas support numbers, strings, A1 references and ranges (with $ and Sheet! prefixes),
 * + - * / ^ &, comparisons, and the common functions (SUM, AVERAGE, MIN, MAX, COUNT, COUNTA,
 * MEDIAN, STDEV, VAR, ROUND, ABS, SQRT, POWER, LN, LOG10, EXP, IF, AND, OR, NOT, SUMPRODUCT).
 * Results are cached; a reference cycle or a bad formula gives an error value.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads each sheet's raw JSON values into a per-sheet map keyed by packed row and column, then
 * resolves cells on demand: get turns literals into values directly and hands formula strings to
 * evaluateExpression, whose Parser calls back into get for every reference, so evaluation recurses
 * through the reference graph. The cache and the evaluating set are shared by all of these calls
 * and are keyed by "sheet:row:col". Errors travel as exceptions whose message is the error code
 * and are turned back into error values at evaluateExpression. No method clears the cache or
 * reloads the maps, so values reflect the workbook as it was when the evaluator was built.
 */
final class ExcelFormulaEvaluator {

    /** A typed cell value: a number, a string or an error; valid is false for an empty cell. */
    static final class CellVal {
        /**
         * False only for an empty cell; errors and text are valid.
         */
        boolean valid;
        boolean isString;
        boolean isError;
        double num;
        /**
         * Defaults to "" so that & and text comparisons on an empty cell see an empty string.
         */
        String str = "";

        static CellVal empty() {
            return new CellVal();
        }

        /**
         * NaN or infinite results become the #NUM! error, for example SQRT(-1); num keeps the raw
         * value but isError makes num() throw.
         */
        static CellVal number(double n) {
            CellVal v = new CellVal();
            v.valid = true;
            v.num = n;
            v.str = ExcelStudioBuilder.formatPlain(n);
            if (Double.isNaN(n) || Double.isInfinite(n)) {
                v.isError = true;
                v.str = "#NUM!";
            }
            return v;
        }

        static CellVal text(String s) {
            CellVal v = new CellVal();
            v.valid = true;
            v.isString = true;
            v.str = s;
            return v;
        }

        static CellVal error(String code) {
            CellVal v = new CellVal();
            v.valid = true;
            v.isError = true;
            v.str = code;
            return v;
        }
    }

    /**
     * One map per index of the JSON sheets array, including entries that are not objects, so sheet
     * indices stay aligned with the array.
     */
    private final List<Map<Long, Object>> raw = new ArrayList<>();
    /**
     * Upper-cased sheet name to index; if two sheets share a name, the later one wins.
     */
    private final Map<String, Integer> sheetNames = new HashMap<>();
    /**
     * Computed values of formula cells only; literal cells are converted on every read.
     */
    private final Map<String, CellVal> cache = new HashMap<>();
    /**
     * Ids of formula cells whose evaluation is in progress, used to detect reference cycles.
     */
    private final Set<String> evaluating = new HashSet<>();

    ExcelFormulaEvaluator(JSONObject workbook) {
        JSONArray sheets = workbook == null ? null : workbook.optJSONArray("sheets");
        for (int s = 0; sheets != null && s < sheets.length(); s++) {
            JSONObject sheet = sheets.optJSONObject(s);
            Map<Long, Object> cells = new HashMap<>();
            // Added before the null check so a non-object entry still occupies its index.
            raw.add(cells);
            if (sheet == null) continue;
            // Falls back to the title, then to "Sheet" plus the 1-based position; upper-cased
            // because primary upper-cases the word before a '!'.
            sheetNames.put(sheet.optString("name", sheet.optString("title", "Sheet" + (s + 1)))
                    .toUpperCase(Locale.ROOT), s);
            // Headers go one row above the data and summary rows follow the data; with a start of
            // 3 and 5 data rows, headers sit in row 2, data in rows 3 to 7, and summary rows from
            // row 8.
            int start = ExcelStudioBuilder.dataStartRow(sheet);
            putRow(cells, start - 1, sheet.optJSONArray("headers"));
            JSONArray rows = sheet.optJSONArray("rows");
            int n = rows == null ? 0 : rows.length();
            for (int r = 0; r < n; r++) putRow(cells, start + r, rows.optJSONArray(r));
            JSONArray summary = sheet.optJSONArray("summaryRows");
            for (int r = 0; summary != null && r < summary.length(); r++) putRow(cells, start + n + r, summary.optJSONArray(r));
        }
    }

    private static void putRow(Map<Long, Object> cells, int row, JSONArray values) {
        for (int c = 0; values != null && c < values.length(); c++) {
            Object v = values.opt(c);
            // Missing values and JSON nulls are left out so they read back as empty cells.
            if (v != null && v != JSONObject.NULL) cells.put(key(row, c), v);
        }
    }

    private static long key(int row, int col) {
        // The column occupies the low 20 bits and the row the bits above; row 12, column 1 gives
        // 12 × 1,048,576 + 1 = 12,582,913.
        return ((long) row << 20) | (col & 0xFFFFF);
    }

    /** The value of one cell; never null (an empty or out-of-range cell gives an invalid value). */
    CellVal get(int sheetIndex, int row, int col) {
        // An unknown sheet index reads as an empty cell rather than an error.
        if (sheetIndex < 0 || sheetIndex >= raw.size()) return CellVal.empty();
        Object v = raw.get(sheetIndex).get(key(row, col));
        if (v == null) return CellVal.empty();
        if (v instanceof Number) return CellVal.number(((Number) v).doubleValue());
        // Booleans read as 1 or 0, matching TRUE and FALSE in formulas.
        if (v instanceof Boolean) return CellVal.number((Boolean) v ? 1 : 0);
        String s = String.valueOf(v);
        // Only text whose trimmed form starts with '=' is a formula; an empty string reads as an
        // empty cell.
        if (!s.trim().startsWith("=")) return s.isEmpty() ? CellVal.empty() : CellVal.text(s);
        String id = sheetIndex + ":" + row + ":" + col;
        CellVal cached = cache.get(id);
        if (cached != null) return cached;
        // A failed add means the cell is already being evaluated higher up the call stack, which
        // is a cycle. For A1 "=B1" and B1 "=A1", reading A1 evaluates B1, whose reference back to
        // A1 gets #REF! here; B1 caches #REF! and A1 then takes that value.
        if (!evaluating.add(id)) return CellVal.error("#REF!");
        try {
            CellVal out = evaluateExpression(sheetIndex, s.trim());
            cache.put(id, out);
            return out;
        } finally {
            evaluating.remove(id);
        }
    }

    /** Evaluates a formula such as "=SUM(B3:B9)" on the given sheet; never throws. */
    CellVal evaluateExpression(int sheetIndex, String formula) {
        if (formula == null) return CellVal.error("#VALUE!");
        String f = formula.trim();
        if (f.startsWith("=")) f = f.substring(1);
        try {
            Parser p = new Parser(sheetIndex, LabReportBuilder.latinDigits(f));
            // comparison is the lowest-precedence rule, so it parses a whole expression.
            Object v = p.comparison();
            p.skip();
            // Text left over after a complete expression, as in "=1 2", makes the formula #NAME?.
            if (p.pos != p.src.length()) return CellVal.error("#NAME?");
            return scalar(v);
        } catch (RuntimeException e) {
            String m = e.getMessage();
            // Messages starting with '#' are error codes raised by num, numbers or an unknown
            // function name, and are passed through unchanged.
            if (m != null && m.startsWith("#")) return CellVal.error(m);
            // Division by zero, AVERAGE of nothing and STDEV or VAR of fewer than two numbers
            // raise ArithmeticException; other failures, such as a missing argument or a malformed
            // number, give #VALUE!.
            return CellVal.error(e instanceof ArithmeticException ? "#DIV/0!" : "#VALUE!");
        }
    }

    /**
     * A range used where one value is needed yields its first cell, which is the top-left corner
     * because ranges are built row by row.
     */
    private CellVal scalar(Object v) {
        if (v instanceof CellVal) return (CellVal) v;
        if (v instanceof List) {
            List<?> l = (List<?>) v;
            return l.isEmpty() ? CellVal.empty() : (CellVal) l.get(0);
        }
        return CellVal.error("#VALUE!");
    }

    /**
     * Empty cells count as 0, so "=A1+1" with A1 empty gives 1; text must parse as a number, and
     * an error value rethrows its own code.
     */
    private static double num(CellVal v) {
        if (v.isError) throw new IllegalArgumentException(v.str);
        if (!v.valid) return 0;
        if (v.isString) {
            Double d = ExcelStudioBuilder.tryParseNumber(v.str);
            if (d == null) throw new IllegalArgumentException("#VALUE!");
            return d;
        }
        return v.num;
    }

    /** Recursive-descent parser over one formula; values are CellVal or List of CellVal (ranges). */
    private final class Parser {
        final int sheet;
        final String src;
        /**
         * Index of the next unread character of src; every rule advances it past what it consumed.
         */
        int pos;

        Parser(int sheet, String src) {
            this.sheet = sheet;
            this.src = src;
        }

        void skip() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
        }

        /**
         * Skips whitespace first and matches literally, so callers must try longer operators
         * before their prefixes.
         */
        boolean eat(String s) {
            skip();
            if (src.regionMatches(pos, s, 0, s.length())) {
                pos += s.length();
                return true;
            }
            return false;
        }

        /** IF evaluates its condition and only the chosen branch; the other is skipped unevaluated. */
        Object lazyIf() {
            // Called after "IF(" has been consumed. With no branches, the result is the condition
            // itself as 1 or 0, so IF(0,"a") yields 0 because the false branch is absent.
            boolean cond = num(scalar(comparison())) != 0;
            Object out = CellVal.number(cond ? 1 : 0);
            // Argument 1 is the true branch and argument 2 the false branch; the unchosen one and
            // any extra arguments are skipped unevaluated, so an error or cycle in them has no
            // effect.
            for (int i = 1; eat(","); i++) {
                if (i == (cond ? 1 : 2)) out = scalar(comparison());
                else skipArg();
            }
            if (!eat(")")) throw new IllegalArgumentException();
            return out;
        }

        /**
         * Stops at the next comma or closing parenthesis at nesting depth zero and leaves pos on
         * it for the caller's eat; quoted text is jumped over so commas and parentheses inside
         * strings do not count.
         */
        void skipArg() {
            int depth = 0;
            while (pos < src.length()) {
                char ch = src.charAt(pos);
                if (ch == '"') {
                    int end = src.indexOf('"', pos + 1);
                    if (end < 0) throw new IllegalArgumentException();
                    pos = end + 1;
                    continue;
                }
                if (depth == 0 && (ch == ',' || ch == ')')) return;
                if (ch == '(') depth++;
                else if (ch == ')') depth--;
                pos++;
            }
        }

        Object comparison() {
            Object left = concat();
            while (true) {
                // "<=", ">=" and "<>" are tried before "=", "<" and ">" so that the two-character
                // operators are not split.
                String op = eat("<=") ? "<=" : eat(">=") ? ">=" : eat("<>") ? "<>" : eat("=") ? "="
                        : eat("<") ? "<" : eat(">") ? ">" : null;
                if (op == null) return left;
                CellVal a = scalar(left), b = scalar(concat());
                int cmp;
                // If either side is text, both are compared by their text forms, ignoring case, so
                // "abc"="ABC" gives 1.
                if (a.isString || b.isString) cmp = a.str.compareToIgnoreCase(b.str);
                else cmp = Double.compare(num(a), num(b));
                boolean r;
                switch (op) {
                    case "<=": r = cmp <= 0; break;
                    case ">=": r = cmp >= 0; break;
                    case "<>": r = cmp != 0; break;
                    case "=": r = cmp == 0; break;
                    case "<": r = cmp < 0; break;
                    default: r = cmp > 0;
                }
                // The chain is left-associative: in 1<2<3, the result 1 of 1<2 is then compared
                // with 3.
                left = CellVal.number(r ? 1 : 0);
            }
        }

        Object concat() {
            Object left = additive();
            while (eat("&")) left = CellVal.text(scalar(left).str + scalar(additive()).str);
            return left;
        }

        Object additive() {
            Object left = term();
            while (true) {
                // Each operand goes through num, so numeric text such as "2" takes part in
                // arithmetic.
                if (eat("+")) left = CellVal.number(num(scalar(left)) + num(scalar(term())));
                else if (eat("-")) left = CellVal.number(num(scalar(left)) - num(scalar(term())));
                else return left;
            }
        }

        Object term() {
            Object left = power();
            while (true) {
                if (eat("*")) left = CellVal.number(num(scalar(left)) * num(scalar(power())));
                else if (eat("/")) {
                    double d = num(scalar(power()));
                    // The divisor is checked explicitly because double division would otherwise
                    // yield an infinity instead of #DIV/0!.
                    if (d == 0) throw new ArithmeticException();
                    left = CellVal.number(num(scalar(left)) / d);
                } else return left;
            }
        }

        Object power() {
            Object left = unary();
            while (eat("^")) left = CellVal.number(Math.pow(num(scalar(left)), num(scalar(unary()))));
            return left;
        }

        Object unary() {
            if (eat("-")) return CellVal.number(-num(scalar(unary())));
            if (eat("+")) return unary();
            Object v = primary();
            // A postfix percent divides by 100, so 50% is 0.5.
            if (eat("%")) return CellVal.number(num(scalar(v)) / 100.0);
            return v;
        }

        Object primary() {
            skip();
            if (pos >= src.length()) throw new IllegalArgumentException();
            char c = src.charAt(pos);
            if (c == '(') {
                pos++;
                Object v = comparison();
                if (!eat(")")) throw new IllegalArgumentException();
                return v;
            }
            if (c == '"') {
                // A string literal ends at the next quote; there is no escape for a quote inside
                // it.
                int end = src.indexOf('"', pos + 1);
                if (end < 0) throw new IllegalArgumentException();
                String s = src.substring(pos + 1, end);
                pos = end + 1;
                return CellVal.text(s);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
                if (pos < src.length() && (src.charAt(pos) == 'E' || src.charAt(pos) == 'e')) {
                    pos++;
                    if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) pos++;
                    while (pos < src.length() && Character.isDigit(src.charAt(pos))) pos++;
                }
                return CellVal.number(Double.parseDouble(src.substring(start, pos)));
            }
            int start = pos;
            // Dots are allowed in the word so that names such as STDEV.S read as one function
            // name.
            while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '$'
                    || src.charAt(pos) == '_' || src.charAt(pos) == '.')) pos++;
            String word = src.substring(start, pos).toUpperCase(Locale.ROOT);
            if (word.isEmpty()) throw new IllegalArgumentException();
            int targetSheet = sheet;
            // The word before '!' is looked up as a sheet name, and an unknown name gives #VALUE!.
            // The following reference, and both ends of a range, then read from that sheet.
            if (pos < src.length() && src.charAt(pos) == '!') {
                Integer idx = sheetNames.get(word);
                if (idx == null) throw new IllegalArgumentException();
                targetSheet = idx;
                pos++;
                start = pos;
                while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '$')) pos++;
                word = src.substring(start, pos).toUpperCase(Locale.ROOT);
            }
            skip();
            if (pos < src.length() && src.charAt(pos) == '(') {
                pos++;
                // IF is dispatched before its arguments are parsed so that it can skip the branch
                // it does not take; every other function evaluates all its arguments first.
                if ("IF".equals(word)) return lazyIf();
                List<Object> args = new ArrayList<>();
                if (!eat(")")) {
                    do args.add(comparison()); while (eat(","));
                    if (!eat(")")) throw new IllegalArgumentException();
                }
                return call(word, args);
            }
            if ("TRUE".equals(word)) return CellVal.number(1);
            if ("FALSE".equals(word)) return CellVal.number(0);
            int[] a = ref(word);
            if (a == null) throw new IllegalArgumentException();
            // The corners may be given in either order because the loops use min and max; B3:A1
            // covers rows 1 to 3 and columns 0 to 1, which is six cells.
            if (eat(":")) {
                int s2 = pos;
                while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '$')) pos++;
                int[] b = ref(src.substring(s2, pos).toUpperCase(Locale.ROOT));
                if (b == null) throw new IllegalArgumentException();
                List<CellVal> out = new ArrayList<>();
                for (int r = Math.min(a[0], b[0]); r <= Math.max(a[0], b[0]); r++)
                    for (int col = Math.min(a[1], b[1]); col <= Math.max(a[1], b[1]); col++)
                        out.add(get(targetSheet, r, col));
                return out;
            }
            return get(targetSheet, a[0], a[1]);
        }
    }

    /** "B12" or "$B$12" → {12, 1}; null when the text is not a cell reference. */
    private static int[] ref(String word) {
        String w = word.replace("$", "");
        int i = 0, col = 0;
        while (i < w.length() && w.charAt(i) >= 'A' && w.charAt(i) <= 'Z') col = col * 26 + (w.charAt(i++) - 'A' + 1);
        // At least one and at most three letters must be followed by at least one digit, so a
        // function name like "SUM" is not a reference.
        if (i == 0 || i == w.length() || i > 3) return null;
        for (int j = i; j < w.length(); j++) if (!Character.isDigit(w.charAt(j))) return null;
        return new int[]{Integer.parseInt(w.substring(i)), col - 1};
    }

    /**
     * Expands ranges in place; COUNTA uses it to count every non-empty cell, text and errors
     * included.
     */
    private static List<CellVal> flat(List<Object> args) {
        List<CellVal> out = new ArrayList<>();
        for (Object a : args) {
            if (a instanceof List) for (Object o : (List<?>) a) out.add((CellVal) o);
            else out.add((CellVal) a);
        }
        return out;
    }

    /** Numbers of the arguments; text and empty cells inside ranges are skipped as in Excel. */
    private static double[] numbers(List<Object> args) {
        List<Double> out = new ArrayList<>();
        for (Object a : args) {
            if (a instanceof List) {
                for (Object o : (List<?>) a) {
                    CellVal v = (CellVal) o;
                    if (v.isError) throw new IllegalArgumentException(v.str);
                    if (v.valid && !v.isString) out.add(v.num);
                }
            } else out.add(num((CellVal) a));
        }
        double[] d = new double[out.size()];
        for (int i = 0; i < d.length; i++) d[i] = out.get(i);
        return d;
    }

    private Object call(String name, List<Object> args) {
        double[] n;
        switch (name) {
            case "SUM":
                n = numbers(args);
                double s = 0;
                for (double d : n) s += d;
                return CellVal.number(s);
            case "AVERAGE":
            case "MEAN":
                n = numbers(args);
                // AVERAGE of no numbers gives #DIV/0!.
                if (n.length == 0) throw new ArithmeticException();
                double t = 0;
                for (double d : n) t += d;
                return CellVal.number(t / n.length);
            case "MIN":
            case "MAX":
                n = numbers(args);
                // MIN and MAX of no numbers give 0 rather than an error.
                if (n.length == 0) return CellVal.number(0);
                double m = n[0];
                for (double d : n) m = "MIN".equals(name) ? Math.min(m, d) : Math.max(m, d);
                return CellVal.number(m);
            case "COUNT":
                return CellVal.number(numbers(args).length);
            case "COUNTA": {
                int c = 0;
                for (CellVal v : flat(args)) if (v.valid) c++;
                return CellVal.number(c);
            }
            case "MEDIAN":
                n = numbers(args);
                // MEDIAN of no numbers gives #VALUE!; an even count averages the middle pair, so
                // 1, 2, 3, 4 gives 2.5.
                if (n.length == 0) throw new IllegalArgumentException();
                Arrays.sort(n);
                return CellVal.number(n.length % 2 == 1 ? n[n.length / 2] : (n[n.length / 2 - 1] + n[n.length / 2]) / 2);
            case "STDEV":
            case "STDEV.S":
            case "VAR":
            case "VAR.S": {
                n = numbers(args);
                if (n.length < 2) throw new ArithmeticException();
                double mean = 0, ss = 0;
                for (double d : n) mean += d / n.length;
                for (double d : n) ss += (d - mean) * (d - mean);
                // This is sample variance, dividing by n-1; for 2 and 4 the mean is 3, the squared
                // deviations sum to 2, VAR is 2 and STDEV is about 1.414.
                double var = ss / (n.length - 1);
                return CellVal.number(name.startsWith("VAR") ? var : Math.sqrt(var));
            }
            case "ROUND": {
                double v = num(scalar(args.get(0)));
                int digits = args.size() > 1 ? (int) num(scalar(args.get(1))) : 0;
                double f = Math.pow(10, digits);
                // Rounds the magnitude and restores the sign, so halves round away from zero:
                // ROUND(-2.5) gives -3, ROUND(1.234,2) gives 1.23, and ROUND(1234,-1) uses a
                // factor of 0.1 to give 1230.
                return CellVal.number(Math.signum(v) * Math.round(Math.abs(v) * f) / f);
            }
            case "ABS": return CellVal.number(Math.abs(num(scalar(args.get(0)))));
            case "SQRT": return CellVal.number(Math.sqrt(num(scalar(args.get(0)))));
            case "POWER": return CellVal.number(Math.pow(num(scalar(args.get(0))), num(scalar(args.get(1)))));
            case "LN": return CellVal.number(Math.log(num(scalar(args.get(0)))));
            case "LOG10": return CellVal.number(Math.log10(num(scalar(args.get(0)))));
            case "EXP": return CellVal.number(Math.exp(num(scalar(args.get(0)))));
            case "PI": return CellVal.number(Math.PI);
            case "AND": {
                // Text and empty cells in ranges are skipped, so AND with no numbers gives 1 and
                // OR with none gives 0.
                for (double d : numbers(args)) if (d == 0) return CellVal.number(0);
                return CellVal.number(1);
            }
            case "OR": {
                for (double d : numbers(args)) if (d != 0) return CellVal.number(1);
                return CellVal.number(0);
            }
            case "NOT": return CellVal.number(num(scalar(args.get(0))) == 0 ? 1 : 0);
            // Range cells that are not numbers count as 0 so that every range keeps its length,
            // while a single value becomes a one-element array. For A1:A3 = 1, 2, 3 and B1:B3 = 4,
            // 5, 6 the result is 4+10+18 = 32.
            case "SUMPRODUCT": {
                double total = 0;
                List<double[]> cols = new ArrayList<>();
                for (Object a : args) {
                    if (!(a instanceof List)) {
                        cols.add(numbers(java.util.Collections.singletonList(a)));
                        continue;
                    }
                    List<?> l = (List<?>) a;
                    double[] vals = new double[l.size()];
                    for (int i = 0; i < vals.length; i++) {
                        CellVal v = (CellVal) l.get(i);
                        if (v.isError) throw new IllegalArgumentException(v.str);
                        vals[i] = v.valid && !v.isString ? v.num : 0;
                    }
                    cols.add(vals);
                }
                int len = cols.isEmpty() ? 0 : cols.get(0).length;
                // All arrays must have the same length as the first, otherwise the result is
                // #VALUE!; with no arguments, the length is 0 and the result is 0.
                for (double[] c : cols) if (c.length != len) throw new IllegalArgumentException();
                for (int i = 0; i < len; i++) {
                    double p = 1;
                    for (double[] c : cols) p *= c[i];
                    total += p;
                }
                return CellVal.number(total);
            }
            default:
                // The message is an error code, so evaluateExpression reports an unknown function
                // as #NAME?.
                throw new IllegalArgumentException("#NAME?");
        }
    }
}
