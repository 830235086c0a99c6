/*
 * Enumerates aggregation kinds with integer indexes 0 to 6.
 */
package kd.epm.eb.common.enums;

public enum AggType {

    SUM(0),
    AVG(1),
    AVGINCLUDEEMPTY(2),
    MAX(3),
    MIN(4),
    IRR(5),
    NPV(6);

    private final int index;

    AggType(int index) {
        this.index = index;
    }

    /**
     * Falls back to SUM for any unknown index (for example, 9 yields SUM), so a miss cannot be
     * told apart from a real 0.
     */
    public  static  AggType getByIndex(int index){
        AggType res=SUM;
        for (AggType value : AggType.values()) {
            if (value.getIndex()==index){
                res=value;
                break;
            }
        }
        return res;
    }

    /**
     * True only for IRR and NPV; null returns false.
     */
    public static boolean needAlgoCalc(AggType aggType){
        return AggType.IRR == aggType || AggType.NPV == aggType;
    }

    public int getIndex(){
        return this.index;
    }
}
