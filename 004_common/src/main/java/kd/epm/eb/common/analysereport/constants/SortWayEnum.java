/*
 * Encodes sort options as string codes "1" to "4", with NULL holding the empty string.
 */
package kd.epm.eb.common.analysereport.constants;

public enum SortWayEnum {
    NULL(""),

    GROUPUP("1"),
    GROUPDOWN("2"),

    CONDITIONUP("3"),

    CONDITIONDOWN("4"),
    ;

    private String val;

    public String getVal() {
        return val;
    }

    SortWayEnum(String val){
        this.val = val;
    }

    /**
     * Falls back to NULL for an unmatched code or for null, so the result is never null.
     */
    public static SortWayEnum getSortWayByVal(String value){
        for (SortWayEnum sortWayEnum : values()) {
            if(sortWayEnum.val.equals(value)){
                return sortWayEnum;
            }
        }
        return NULL;
    }


}
