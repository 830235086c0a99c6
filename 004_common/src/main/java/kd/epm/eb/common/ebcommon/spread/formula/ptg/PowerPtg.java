/*
 * Formula token for the exponent operator "^", a two-operand operation of type 1. Its encoded form
 * is the single byte sid, which writeBytes stores at the given offset, consistent with SIZE of 1.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class PowerPtg extends OperationPtg {
    public final static int SIZE = 1;
    public final static byte sid = 0x07;
    
    public PowerPtg(){}

    /**
     * Nothing is read from data, since the encoding holds only the id byte.
     */
    public PowerPtg(byte [] data, int offset){
    }

    public void writeBytes(byte [] array, int offset){
        // The caller must size array to at least offset + SIZE, or an
        // ArrayIndexOutOfBoundsException is thrown.
        array[offset + 0] = sid;
    }

    public int getSize(){
        return SIZE;
    }

    
    public int getType(){
        return 1;

    }

    public int getNumberOfOperands(){
        return 2;
    }

    public String toFormulaString(){
        return "^";
    }

    public String toFormulaString(String[] operands){
        StringBuilder buffer = new StringBuilder();
        return buffer.toString();
    }

    public Object clone(){
        return new PowerPtg();
    }
    
}
