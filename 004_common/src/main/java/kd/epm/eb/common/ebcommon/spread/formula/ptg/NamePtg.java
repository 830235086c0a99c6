/*
 * Holds an identifier token whose text is written back to formula text unchanged; it reports the
 * reference operand class, and clone builds a new token with the same text.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

/**
 * 名称（既不是单元格引用也不是函数的标识符）
 */
public class NamePtg extends Ptg {

    private final String text;

    public NamePtg(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toFormulaString() {
        return text;
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_REF;
    }

    @Override
    public Object clone() {
        return new NamePtg(text);
    }
}
