/*
 * Formula token for the percent operator: it prints as "%", reports type 0, zero operands and
 * default operand class 0, and clone returns a new instance.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class PercentPtg extends OperationPtg {
    @Override
    public String toFormulaString() {
        return "%";
    }

    @Override
    public byte getDefaultOperandClass() {
        return 0;
    }

    @Override
    public Object clone() {
        return new PercentPtg();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String toFormulaString(String[] operands) {
        return null;
    }

    @Override
    public int getNumberOfOperands() {
        return 0;
    }
}
