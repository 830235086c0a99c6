/*
 * A string constant token that keeps its text without quotes and adds the double quotes only when
 * printed.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

/**
 * 字符串常量（不含两侧的双引号）
 */
public class StringPtg extends Ptg {

    private static final char QUOTE = '"';

    private final String value;

    public StringPtg(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The value in double quotes, inner quotes doubled.
     */
    @Override
    public String toFormulaString() {
        // Expects a non-null value; the capacity allows for the two outer quotes, and doubled
        // inner quotes may grow the builder past it.
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append(QUOTE);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each inner quote is written twice, so the value a"b prints as "a""b".
            if (c == QUOTE) {
                sb.append(QUOTE);
            }
            sb.append(c);
        }
        sb.append(QUOTE);
        return sb.toString();
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_VALUE;
    }

    @Override
    public Object clone() {
        return new StringPtg(value);
    }
}
