/*
 * Function-call token holding a name and an argument count. Parse2RPN appends it after all its
 * arguments, with the count from parseArguments.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

/**
 * 函数调用：函数名与参数个数
 */
public class FuncVarPtg extends OperationPtg {

    private final String name;

    private final int numberOfOperands;

    /**
     * The count may be 0, as for "NOW()", and it includes omitted arguments.
     */
    public FuncVarPtg(String name, int numberOfOperands) {
        this.name = name;
        this.numberOfOperands = numberOfOperands;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        return TYPE_FUNCTION;
    }

    @Override
    public int getNumberOfOperands() {
        return numberOfOperands;
    }

    @Override
    public String toFormulaString() {
        return name;
    }

    /**
     * The call with its arguments, such as "SUM(A1,B1)".
     */
    @Override
    public String toFormulaString(String[] operands) {
        StringBuilder buffer = new StringBuilder(name);
        buffer.append('(');
        // The text follows operands.length, not the stored count, so the name "PI" with no
        // operands gives "PI()".
        for (int i = 0; i < operands.length; i++) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(operands[i]);
        }
        buffer.append(')');
        return buffer.toString();
    }

    @Override
    public Object clone() {
        return new FuncVarPtg(name, numberOfOperands);
    }
}
