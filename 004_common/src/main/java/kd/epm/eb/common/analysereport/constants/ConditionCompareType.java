/*
 * Maps the string codes "1" to "4" of a condition's comparison-base type to constants.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 条件基准值类型
 */
public enum ConditionCompareType {
    //取值字段
    SUBDATA("1"),
    //上浮比率
    UPRATE("2"),
    //固定值
    FIXDATA("3"),
    //维度组合
    DIMGROUP("4")
    ;

    private String value;

    ConditionCompareType(String value) {
        this.value = value;
    }

    /**
     * Any value that matches no code, including null, falls back to DIMGROUP instead of failing,
     * so "9" yields DIMGROUP.
     */
    public static ConditionCompareType getTypeByVal(String value){
        for (ConditionCompareType compareType : values()) {
            if(compareType.value.equals(value)){
                return compareType;
            }
        }
        return DIMGROUP;
    }

    public String getValue() {
        return value;
    }

}
