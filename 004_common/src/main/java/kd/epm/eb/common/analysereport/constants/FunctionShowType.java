/*
 * Selects text or table display by string code "1" or "2".
 */
package kd.epm.eb.common.analysereport.constants;

public enum FunctionShowType {

    TEXT("1"),
    TABLE("2");

    private String val;

    FunctionShowType(String val){
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Unknown or null codes fall back to TABLE, so only "1" yields TEXT.
     */
    public static FunctionShowType getShowTypeByVal(String val){
        for (FunctionShowType showType : FunctionShowType.values()) {
            if(showType.getVal().equals(val)){
                return showType;
            }
        }
        return TABLE;
    }



}
