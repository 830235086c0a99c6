/*
 * Recursive-descent parser that moves one shared cursor along the formula and appends each operand
 * and operator token as its sub-expression closes, so operands always come before their operator.
 * parse resets the cursor and the list, then enters the loosest level, parseComparison. Each level
 * reads its operands through the next tighter level and loops over its own operators, which makes
 * chains group from the left. parsePrimary re-enters parseComparison for brackets and function
 * arguments. Any syntax problem stops the parse with an IllegalArgumentException that carries the
 * formula and the cursor position.
 */
package kd.epm.eb.common.ebcommon.spread.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.epm.eb.common.ebcommon.spread.formula.ptg.AddPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.Area3DPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.AreaPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.BoolPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.ConcatPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.DividePtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.EmptyArgPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.EqualPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.FuncVarPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.GreaterEqualPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.GreaterThanPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.IntPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.LessEqualPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.LessThanPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.MultiplyPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.NamePtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.NotEqualPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.NumberPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.PercentPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.PowerPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.Ptg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.Ref3DPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.ReferencePtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.StringPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.SubtractPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.UnaryMinusPtg;
import kd.epm.eb.common.ebcommon.spread.formula.ptg.UnaryPlusPtg;
import kd.epm.eb.common.ebcommon.spread.formula.util.CellReference;

/**
 * Turns a spreadsheet formula (without its leading '=') into tokens in reverse polish order, the
 * input of {@link ExcelFormulaParser}.
 * <p>
 * Precedence, from loose to tight: comparisons (= &lt;&gt; &lt; &lt;= &gt; &gt;=), concatenation (&amp;),
 * + and -, * and /, ^, the unary signs, then the postfix %. Binary operators group from the left.
 * Operands are numbers, "strings", TRUE and FALSE, cell references (A1, $A$1), areas (A1:B2, A:B,
 * 1:3), the same led by a sheet name (Sheet1!A1, 'My Sheet'!A1:B2), function calls NAME(args)
 * with empty arguments allowed, bracketed expressions and other names.
 */
public class Parse2RPN {

    /**
     * A null formula is held as an empty string, which parse turns into no tokens.
     */
    private final String line;

    /**
     * Every read method leaves the cursor just past what it consumed, and error reports it as the
     * failure position.
     */
    private int pos;

    /**
     * Null until the first parse; getTokens then returns this same list, not a copy.
     */
    private List<Object> tokens;

    public Parse2RPN(String line) {
        this.line = line == null ? "" : line;
    }

    /**
     * @throws IllegalArgumentException when the formula cannot be read
     */
    public void parse() {
        // Resetting both lets one instance parse again; a failed parse leaves the tokens appended
        // before the error in the list.
        this.pos = 0;
        this.tokens = new ArrayList<>(16);
        skipBlank();
        if (pos >= line.length()) {
            return;
        }
        parseComparison();
        skipBlank();
        // Text left after a complete expression is an error: for "A1 B1" the reference A1 is read,
        // the cursor stops at B, and parse throws.
        if (pos < line.length()) {
            throw error("unexpected character '" + line.charAt(pos) + "'");
        }
    }

    /**
     * The tokens in reverse polish order; empty before parse and for a blank formula.
     */
    public List<Object> getTokens() {
        return tokens == null ? new ArrayList<>(0) : tokens;
    }

    private void parseComparison() {
        parseConcat();
        while (true) {
            skipBlank();
            Ptg op;
            // Two-character operators are tried before their one-character prefixes, otherwise
            // "<=" would be read as "<" followed by an operand starting with "=", which fails.
            if (lookingAt("<=")) {
                pos += 2;
                op = new LessEqualPtg();
            } else if (lookingAt(">=")) {
                pos += 2;
                op = new GreaterEqualPtg();
            } else if (lookingAt("<>")) {
                pos += 2;
                op = new NotEqualPtg();
            } else if (lookingAt("<")) {
                pos++;
                op = new LessThanPtg();
            } else if (lookingAt(">")) {
                pos++;
                op = new GreaterThanPtg();
            } else if (lookingAt("=")) {
                pos++;
                op = new EqualPtg();
            } else {
                return;
            }
            parseConcat();
            // Appending the operator after its right operand inside the loop groups chains from
            // the left: "1=2=3" gives 1 2 = 3 =.
            tokens.add(op);
        }
    }

    private void parseConcat() {
        parseAdditive();
        while (true) {
            skipBlank();
            if (!lookingAt("&")) {
                return;
            }
            pos++;
            parseAdditive();
            tokens.add(new ConcatPtg());
        }
    }

    private void parseAdditive() {
        parseTerm();
        while (true) {
            skipBlank();
            Ptg op;
            if (lookingAt("+")) {
                op = new AddPtg();
            } else if (lookingAt("-")) {
                op = new SubtractPtg();
            } else {
                return;
            }
            // Both operators are one character, so the cursor moves once after the choice;
            // "A1-B1-C1" gives A1 B1 - C1 -.
            pos++;
            parseTerm();
            tokens.add(op);
        }
    }

    private void parseTerm() {
        parsePower();
        while (true) {
            skipBlank();
            Ptg op;
            if (lookingAt("*")) {
                op = new MultiplyPtg();
            } else if (lookingAt("/")) {
                op = new DividePtg();
            } else {
                return;
            }
            pos++;
            parsePower();
            tokens.add(op);
        }
    }

    /**
     * Operands of ^ come from parseUnary, so a sign binds tighter than the power: "-2^2" gives 2
     * UnaryMinus 2 ^, that is (-2)^2, and "2^3^2" groups as (2^3)^2.
     */
    private void parsePower() {
        parseUnary();
        while (true) {
            skipBlank();
            if (!lookingAt("^")) {
                return;
            }
            pos++;
            parseUnary();
            tokens.add(new PowerPtg());
        }
    }

    /**
     * Signs recurse so they can repeat, each appended after its operand: "--1" gives 1 UnaryMinus
     * UnaryMinus.
     */
    private void parseUnary() {
        skipBlank();
        if (lookingAt("-")) {
            pos++;
            parseUnary();
            tokens.add(new UnaryMinusPtg());
        } else if (lookingAt("+")) {
            pos++;
            parseUnary();
            tokens.add(new UnaryPlusPtg());
        } else {
            // Percent applies to the primary before any sign: "-5%" gives 5 % UnaryMinus, and the
            // loop also accepts "5%%".
            parsePrimary();
            while (true) {
                skipBlank();
                if (!lookingAt("%")) {
                    return;
                }
                pos++;
                tokens.add(new PercentPtg());
            }
        }
    }

    private void parsePrimary() {
        skipBlank();
        // Reached when an operator has no right side, as in "1+".
        if (pos >= line.length()) {
            throw error("operand expected");
        }
        char c = line.charAt(pos);
        // Brackets add no token; the grouping survives only in the order of the tokens read inside
        // them.
        if (c == '(') {
            pos++;
            parseComparison();
            skipBlank();
            expect(')');
        } else if (c == '"') {
            tokens.add(new StringPtg(readString()));
        } else if (c == '\'') {
            String sheetName = readQuotedSheetName();
            expect('!');
            addSheetReference(sheetName, readWord());
        } else if (Character.isDigit(c) || (c == '.' && pos + 1 < line.length() && Character.isDigit(line.charAt(pos + 1)))) {
            parseNumberOrRowArea();
        } else if (isWordChar(c)) {
            parseWord();
        } else {
            throw error("unexpected character '" + c + "'");
        }
    }

    /**
     * The leading digits are shared by four forms: an integer, a decimal, an exponent number and a
     * whole-row area.
     */
    private void parseNumberOrRowArea() {
        int start = pos;
        while (pos < line.length() && Character.isDigit(line.charAt(pos))) {
            pos++;
        }
        // whole rows, such as 1:3
        if (pos < line.length() && line.charAt(pos) == ':' && pos + 1 < line.length()
                && (Character.isDigit(line.charAt(pos + 1)) || line.charAt(pos + 1) == '$')) {
            String first = line.substring(start, pos);
            pos++;
            tokens.add(new AreaPtg(first + ':' + readWord()));
            return;
        }
        boolean decimal = false;
        if (pos < line.length() && line.charAt(pos) == '.') {
            decimal = true;
            pos++;
            while (pos < line.length() && Character.isDigit(line.charAt(pos))) {
                pos++;
            }
        }
        if (pos < line.length() && (line.charAt(pos) == 'E' || line.charAt(pos) == 'e')) {
            // mark lets a bare E back off: in "2E" or "2Ex" the cursor returns to the E, 2 stays
            // an integer, and the E is left for the caller, which then fails on it.
            int mark = pos;
            pos++;
            if (pos < line.length() && (line.charAt(pos) == '+' || line.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < line.length() && Character.isDigit(line.charAt(pos))) {
                // An exponent makes the value decimal even without a point: "3E2" becomes a
                // NumberPtg, while "12" becomes an IntPtg.
                decimal = true;
                while (pos < line.length() && Character.isDigit(line.charAt(pos))) {
                    pos++;
                }
            } else {
                pos = mark;
            }
        }
        String text = line.substring(start, pos);
        if (decimal) {
            tokens.add(new NumberPtg(new BigDecimal(text)));
        } else {
            tokens.add(new IntPtg(new BigInteger(text)));
        }
    }

    /**
     * A following '(' makes any word a function, TRUE included, and '!' makes it a sheet name,
     * before TRUE, FALSE or references are considered.
     */
    private void parseWord() {
        String word = readWord();
        // Blanks before '(', '!' or ':' are skipped, so "SUM (1)" is a call and "A1 :B2" an area.
        skipBlank();
        if (pos < line.length() && line.charAt(pos) == '(') {
            pos++;
            int count = parseArguments();
            // The argument tokens are already in the list, so the function token follows them with
            // its argument count.
            tokens.add(new FuncVarPtg(word, count));
            return;
        }
        if (pos < line.length() && line.charAt(pos) == '!') {
            pos++;
            addSheetReference(word, readWord());
            return;
        }
        String upper = word.toUpperCase(Locale.ENGLISH);
        if ("TRUE".equals(upper) || "FALSE".equals(upper)) {
            tokens.add(new BoolPtg("TRUE".equals(upper)));
            return;
        }
        // A lone column such as "A" counts only as one corner of an area; without a matching ':'
        // part it falls through to a NamePtg.
        if (CellReference.isCellReference(word) || CellReference.isColumnReference(word)) {
            String area = readAreaEnd(word);
            if (area != null) {
                tokens.add(new AreaPtg(area));
                return;
            }
            if (CellReference.isCellReference(word)) {
                tokens.add(new ReferencePtg(word));
                return;
            }
        }
        tokens.add(new NamePtg(word));
    }

    /**
     * Reads the arguments up to and including ')' and returns how many there are; an argument left
     * out between commas becomes an {@link EmptyArgPtg}.
     */
    private int parseArguments() {
        // "F()" has zero arguments and no EmptyArgPtg.
        skipBlank();
        if (lookingAt(")")) {
            pos++;
            return 0;
        }
        int count = 0;
        while (true) {
            skipBlank();
            // A comma or ')' where an argument should start marks a left-out one: "F(1,)" gives 1,
            // EmptyArgPtg and a count of 2.
            if (lookingAt(",") || lookingAt(")")) {
                tokens.add(new EmptyArgPtg());
            } else {
                parseComparison();
            }
            count++;
            skipBlank();
            if (lookingAt(",")) {
                pos++;
                continue;
            }
            // Anything other than ',' or ')' after an argument fails here, so "SUM(A1" reports
            // "')' expected".
            expect(')');
            return count;
        }
    }

    /**
     * Serves both quoted and unquoted sheet names; "Sheet1!A1" gives a Ref3DPtg and "Sheet1!1:3"
     * an Area3DPtg, since readAreaEnd accepts a row pair.
     */
    private void addSheetReference(String sheetName, String ref) {
        String area = readAreaEnd(ref);
        if (area != null) {
            tokens.add(new Area3DPtg(sheetName, area));
        } else if (CellReference.isCellReference(ref)) {
            tokens.add(new Ref3DPtg(sheetName, ref));
        } else {
            throw error("cell reference expected after sheet " + sheetName);
        }
    }

    /**
     * When ':' and a second corner follow, reads them and returns the whole area text; otherwise
     * leaves the position as it is and returns null.
     */
    private String readAreaEnd(String first) {
        if (pos >= line.length() || line.charAt(pos) != ':') {
            return null;
        }
        int mark = pos;
        pos++;
        String second = readWord();
        // Both corners must be of the same kind; for "A1:x" the cursor rewinds to the ':', which
        // no caller accepts, so the parse ends in an error.
        boolean cells = CellReference.isCellReference(first) && CellReference.isCellReference(second);
        boolean columns = CellReference.isColumnReference(first) && CellReference.isColumnReference(second);
        boolean rows = isRowReference(first) && isRowReference(second);
        if (cells || columns || rows) {
            return first + ':' + second;
        }
        pos = mark;
        return null;
    }

    /**
     * May return an empty string when the cursor is not on a word character.
     */
    private String readWord() {
        int start = pos;
        while (pos < line.length() && isWordChar(line.charAt(pos))) {
            pos++;
        }
        return line.substring(start, pos);
    }

    private String readString() {
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote; a doubled quote stands for one, so "a""b" yields a"b, and the
        // text ending before the closing quote is an error.
        pos++;
        while (pos < line.length()) {
            char c = line.charAt(pos++);
            if (c == '"') {
                if (pos < line.length() && line.charAt(pos) == '"') {
                    sb.append('"');
                    pos++;
                } else {
                    return sb.toString();
                }
            } else {
                sb.append(c);
            }
        }
        throw error("unclosed string");
    }

    private String readQuotedSheetName() {
        StringBuilder sb = new StringBuilder();
        // Same rule with apostrophes: 'It''s' names the sheet It's.
        pos++;
        while (pos < line.length()) {
            char c = line.charAt(pos++);
            if (c == '\'') {
                if (pos < line.length() && line.charAt(pos) == '\'') {
                    sb.append('\'');
                    pos++;
                } else {
                    return sb.toString();
                }
            } else {
                sb.append(c);
            }
        }
        throw error("unclosed sheet name");
    }

    private static boolean isRowReference(String ref) {
        // An optional single '$', then at least one character, all digits: "3" and "$3" pass, "$"
        // and "3A" fail.
        int i = ref.startsWith("$") ? 1 : 0;
        if (i >= ref.length()) {
            return false;
        }
        for (; i < ref.length(); i++) {
            if (!Character.isDigit(ref.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWordChar(char c) {
        // Because '.', '$', '@' and '#' count, "$A$1", "E3._inv" and "@Org" are each read as one
        // word.
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '@' || c == '#';
    }

    private void skipBlank() {
        while (pos < line.length() && Character.isWhitespace(line.charAt(pos))) {
            pos++;
        }
    }

    private boolean lookingAt(String text) {
        // startsWith returns false when the text would run past the end, so callers need no bounds
        // check.
        return line.startsWith(text, pos);
    }

    private void expect(char c) {
        if (pos >= line.length() || line.charAt(pos) != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    private IllegalArgumentException error(String message) {
        // The position counts from 0 at the formula start; the exception is returned, so callers
        // write throw error(...).
        return new IllegalArgumentException("invalid formula \"" + line + "\" at " + pos + ": " + message);
    }
}
