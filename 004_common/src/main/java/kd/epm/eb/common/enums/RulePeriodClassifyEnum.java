/*
 * Enumerates how finely a rule's periods are detailed (month, quarter, half-year). Each constant
 * pairs a localizable name with a string index from "1" to "3". Names resolve through
 * MultiLangEnumBridge when read, and static lookups find a constant by index or by displayed name.
 */
package kd.epm.eb.common.enums;

/**
 * @category 规则策略明细枚举类
 */
public  enum RulePeriodClassifyEnum {
    IS_DETAIL_TO_MONTH(RulePeriodClassifyEnum.getIsDetailToMonth() ,"1"),  //明细到月
    IS_DETAIL_TO_QUARTER(RulePeriodClassifyEnum.getIsDetailToQuarter() ,"2"),//明细到季度
    IS_DETAIL_TO_HALF_YEAR(RulePeriodClassifyEnum.getIsDetailToHalfYear() ,"3");//明细到半年

    private static  MultiLangEnumBridge getIsDetailToHalfYear() {
        return  new MultiLangEnumBridge("明细到半年", "RulePeriodClassifyEnum_2", "epm-eb-common");
    }

    private static  MultiLangEnumBridge getIsDetailToQuarter() {
        return  new MultiLangEnumBridge("明细到季", "RulePeriodClassifyEnum_1", "epm-eb-common");
    }

    private static  MultiLangEnumBridge getIsDetailToMonth() {
        return  new MultiLangEnumBridge("明细到月", "RulePeriodClassifyEnum_0", "epm-eb-common");
    }

    private final MultiLangEnumBridge name;
    private final String                index;

    RulePeriodClassifyEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }
    /**
     * Exact index match: "2" gives IS_DETAIL_TO_QUARTER, while an unknown or null index returns
     * null.
     */
    public static RulePeriodClassifyEnum valueOfIndex(String index) {
        for (RulePeriodClassifyEnum e : RulePeriodClassifyEnum.values()) {
            if (e.getIndex().equals(index)) {
                return e;
            }
        }
        return null;
    }
    /**
     * Compares name, ignoring case, against each constant's freshly loaded name; returns null when
     * none match or when name is null.
     */
    public static RulePeriodClassifyEnum valueOfName(String name) {
        for (RulePeriodClassifyEnum e : RulePeriodClassifyEnum.values()) {
            if (e.getName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

}
