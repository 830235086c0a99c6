/*
 * Token for an argument left out of a function call. Its empty text makes FuncVarPtg turn
 * {"A1","","B1"} into "IF(A1,,B1)".
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

/**
 * 函数中省略的参数，如 IF(A1,,B1) 的第二个参数
 */
public class EmptyArgPtg extends Ptg {

    public EmptyArgPtg() {
    }

    @Override
    public String toFormulaString() {
        return "";
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_VALUE;
    }

    @Override
    public Object clone() {
        return new EmptyArgPtg();
    }
}
