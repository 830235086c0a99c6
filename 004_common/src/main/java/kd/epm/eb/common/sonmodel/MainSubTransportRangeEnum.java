/*
 * Names what can be pushed down from the main model, each with a string code in steps of ten. The
 * first three also map to a tab in MainSubModelEnum. DIMENSION_AND_MEMBER has no tab, so
 * getMainSubModelEnum returns null for it.
 */
package kd.epm.eb.common.sonmodel;

/**
 * 下发范围
 */
public enum MainSubTransportRangeEnum {

    /**
     * 下发模板树节点对应的模板,仅主模型存在
     */
    TEMPLATE_TAB("10",MainSubModelEnum.Template),

    /**
     * 下发勾稽层级多维取数形式树节点,仅主模型存在
     */
    EXAMINE_TAB("20",MainSubModelEnum.Examine),

    /**
     * 下发业务规则,仅主模型存在
     */
    BIZRULE_TAB("30",MainSubModelEnum.Bizrule),

    /**
     * 下发的维度及维度上的成员内容
     */
    DIMENSION_AND_MEMBER("40",null);

    private final String code;

    private final MainSubModelEnum mainSubModelEnum;

    MainSubTransportRangeEnum(String code,MainSubModelEnum mainSubModelEnum){
        this.code = code;
        this.mainSubModelEnum = mainSubModelEnum;
    }

    public String getCode() {
        return code;
    }

    public MainSubModelEnum getMainSubModelEnum() {
        return mainSubModelEnum;
    }

    /**
     * Linear exact match on code: "40" gives DIMENSION_AND_MEMBER, and an unknown or null code
     * gives null.
     */
    public static MainSubTransportRangeEnum getEnumByCode(String code){
        for (MainSubTransportRangeEnum value : MainSubTransportRangeEnum.values()) {
            if(value.getCode().equals(code)){
                return value;
            }
        }
        return null;
    }
}
