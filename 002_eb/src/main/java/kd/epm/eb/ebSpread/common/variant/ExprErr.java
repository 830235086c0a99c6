/*
 * Defines the numeric codes for formula evaluation errors and maps each one to its display text,
 * such as #DIV/0! for Div0. The static block fills the code-to-text table first, then builds from
 * it a reverse table from text to a shared SyntaxErrorException. Callers turn a code into text
 * with getString, turn text back into an exception with getErrorObj, or raise a new exception
 * carrying extra data with goError.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExprErr {

    // 错误编号
    private static HashMap<Long,String> _htMessage = new HashMap<Long,String>();

    /**
     * Keyed by display text. BadReference and BadCellRef both use #REF!, so that key holds a
     * single exception carrying only one of the two codes.
     */
    private static HashMap<String, SyntaxErrorException> _htErrorObj;

    /**
     * Each code is a distinct power of two, running from 1 up to 0x400000.
     */
    public final static long Syntax = 1L;

    public final static long Div0 = 2L;

    public final static long OverFlow = 4L;

    public final static long ParamCount = 8L;

    public final static long ParamType = 0x10L;

    public final static long ParamNeg = 0x20L;

    public final static long BadValue = 0x40L;

    public final static long BadFunction = 0x80L;

    public final static long BadSymbol = 0x100L;

    public final static long BadReference = 0x200L;

    public final static long TooMore = 0x400L;

    public final static long ShouldBe = 0x800L;

    public final static long OverEnd = 0x1000L;

    public final static long NoOperand = 0x2000L;

    public final static long Need = 0x4000L;

    public final static long Circle = 0x8000L;

    public final static long StackFull = 0x10000L;

    public final static long BadID = 0x20000L;

    public final static long BadCellRef = 0x40000L; // 单元格不合法

    public final static long NA = 0x80000L;

    public final static long PendMethod = 0x100000L;

    public final static long CalcLast = 0x200000L;

    public final static long UserDefined = 0x400000L;

    static {
        _htMessage.put(Syntax, "#SYNTAX!");
        _htMessage.put(Div0, "#DIV/0!");
        _htMessage.put(OverFlow, "#NUM!");
        _htMessage.put(ParamCount, "#PARAMETER COUNT!");
        _htMessage.put(ParamType, "#PARAMETER TYPE!");
        _htMessage.put(ParamNeg, "#PARAMETER NEGATIVE!");
        _htMessage.put(BadValue, "#VALUE!");
        _htMessage.put(BadFunction, "#BAD FUNCTION!");
        _htMessage.put(BadSymbol, "#BAD SYMBOL!");
        _htMessage.put(BadReference, "#REF!");
        _htMessage.put(TooMore, "#TOO MORE!");
        _htMessage.put(ShouldBe, "#SHOULD BE!");
        _htMessage.put(OverEnd, "#OVER END!");
        _htMessage.put(NoOperand, "#NO OPERAND WITH!");
        _htMessage.put(Need, "#NEED!");
        _htMessage.put(Circle, "#CIRCLE REFERENCE!");
        _htMessage.put(StackFull, "#STACK OVERFLOW!");
        _htMessage.put(BadID, "#NAME?");
        _htMessage.put(NA, "#N/A!");
        _htMessage.put(BadCellRef, "#REF!");
        _htMessage.put(PendMethod, "#PENDING!");

        // Must run after every _htMessage.put above, because each reverse entry is built from the
        // message table as it stands at this point.
        _htErrorObj = new HashMap<String, SyntaxErrorException>();

        Iterator<Map.Entry<Long,String>> i = _htMessage.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Long, String> e = i.next();
            _htErrorObj.put(e.getValue(), new SyntaxErrorException(
                e.getKey().longValue()));
        }
    }

    /**
     * An unknown code gives an empty string rather than null. CalcLast and UserDefined have no
     * text in the table, so getString(CalcLast) also returns "".
     */
    public static String getString(long index) {
        String obj = _htMessage.get(Long.valueOf(index));
        return (obj == null) ? "" : obj;
    }

    /**
     * Returns the shared instance built in the static block; for example, getErrorObj("#DIV/0!")
     * has code 2. Unknown text gives null. The instance is shared, so calling setExtData on it
     * changes what every later lookup sees.
     */
    public static SyntaxErrorException getErrorObj(String id) {
        return _htErrorObj.get(id);
    }

    /**
     * 错误入口，抛出带附加信息的语法错误
     *
     * @param errCode
     * @param extErrData
     */
    public static void goError(long errCode, Object extErrData)
            throws SyntaxErrorException {
        // Always throws, so a call ends the caller's current path.
        throw new SyntaxErrorException(errCode, extErrData);
    }
}
