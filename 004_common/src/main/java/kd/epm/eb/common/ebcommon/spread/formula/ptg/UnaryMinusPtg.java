/*
 * Formula token for unary negation, a one-operand operation of type 0 encoded as the single byte
 * sid. Given its operand text, it prefixes a minus sign, and its default operand class is
 * CLASS_VALUE.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class UnaryMinusPtg extends OperationPtg {
    public final static int SIZE = 1;
    public final static byte sid  = 0x13;
    
    public UnaryMinusPtg(){}

    /**
     * Reads nothing from data; the token is just its id byte.
     */
    public UnaryMinusPtg(byte [] data, int offset){
    }

    public void writeBytes(byte [] array, int offset){
        array[offset + 0] = sid;
    }

    public int getSize(){
        return SIZE;
    }

  
    public int getType(){
        return 0;
    }
    
    public int getNumberOfOperands(){
        return 1;
    }

    public String toFormulaString(){
        return "-";
    }

    private static final char MINUS = '-';
    /**
     * Uses operands[0] alone: {"A1"} yields "-A1", while an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String toFormulaString(String[] operands){
        StringBuilder buffer = new StringBuilder();
        buffer.append(MINUS);
        buffer.append(operands[0]);

        return buffer.toString();
    }

    public byte getDefaultOperandClass(){
        return Ptg.CLASS_VALUE;
    }

    public Object clone(){
        return new UnaryMinusPtg();
    }
    
}
