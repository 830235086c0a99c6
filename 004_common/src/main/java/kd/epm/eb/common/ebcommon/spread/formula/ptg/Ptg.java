/*
 * Abstract base of formula tokens: subclasses supply formula text, a default operand class and a
 * copy, while the base keeps a settable operand class starting at CLASS_REF.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public abstract class Ptg {

    public static final byte CLASS_REF = (byte) 0x00;

    public static final byte CLASS_VALUE = (byte) 0x20;

    public static final byte CLASS_ARRAY = (byte) 0x40;

    public abstract String toFormulaString();
    
    /**
     * Gives the runtime class text, e.g. "class ...PowerPtg", not the formula text.
     */
    public String toString() {
        return getClass().toString();
    }
    
    /**
     * setClass stores any byte unchecked; the CLASS_ constants are the named values.
     */
    protected byte ptgClass = CLASS_REF;

    public void setClass(byte thePtgClass) {
        ptgClass = thePtgClass;
    }

    public byte getPtgClass(){
        return ptgClass;
    }

    public abstract byte getDefaultOperandClass();

    public abstract Object clone();

}
