/*
 * Enumerates rule control types, each pairing a localizable display name with a string index code.
 * Names are held as MultiLangEnumBridge objects and resolved through loadKDString on every getName
 * call rather than once at class load. Two static lookups resolve a constant from its index or
 * from its displayed name.
 */
package kd.epm.eb.common.enums;

/**
 * @category 规则控制枚举类
 */
public  enum RuleControlTypeEnum {
    /**
     * Index codes are neither in declaration order nor contiguous (1, 2, 4, 6, 8, 5, 12, 3), so
     * code must resolve them through valueOfIndex and not through ordinal().
     */
    CONTROL_MONTH(RuleControlTypeEnum.getControlMonth() ,"1"),//按月控制
    CONTROL_QUARTER(RuleControlTypeEnum.getControlQuarter() ,"2"),//按季控制
    TOTAL_MONTH_ByYear(RuleControlTypeEnum.getTotalMonthByYear() ,"4"),//按月累计（年度）
    TOTAL_MONTH_ByHalfYear(RuleControlTypeEnum.getTotalMonthByHalfYear() ,"6"),//按月累计（半年）
    TOTAL_MONTH_ByQuarter(RuleControlTypeEnum.getTotalMonthByQuarter() ,"8"),//按月累计（季度）
    TOTAL_QUARTER(RuleControlTypeEnum.getTotalQuarter() ,"5"),//按季累计
    CONTROL_HALF_YEAR(RuleControlTypeEnum.getControlHalfYear() ,"12"), //按半年控制
    CONTROL_YEAR(RuleControlTypeEnum.getControlYear() ,"3");//年度总量

    /**
     * The factories are static, so the constant list can call them during initialization. Each one
     * holds the default text, the resource key and the resource group.
     */
    private static  MultiLangEnumBridge getTotalQuarter() {
        return  new MultiLangEnumBridge("按季累计", "RuleControlTypeEnum_4", "epm-eb-common");
    }
    private static  MultiLangEnumBridge getTotalMonthByYear() {
        return  new MultiLangEnumBridge("按月累计（年度）", "RuleControlTypeEnum_3", "epm-eb-common");
    }
    private static  MultiLangEnumBridge getTotalMonthByHalfYear() {
        return  new MultiLangEnumBridge("按月累计（半年）", "RuleControlTypeEnum_6", "epm-eb-common");
    }
    private static  MultiLangEnumBridge getTotalMonthByQuarter() {
        return  new MultiLangEnumBridge("按月累计（季度）", "RuleControlTypeEnum_7", "epm-eb-common");
    }
    private static  MultiLangEnumBridge getControlYear() {
        return  new MultiLangEnumBridge("年度总量", "RuleControlTypeEnum_2", "epm-eb-common");
    }
    private static  MultiLangEnumBridge getControlQuarter() {
        return  new MultiLangEnumBridge("按季控制", "RuleControlTypeEnum_1", "epm-eb-common");
    }
    private static  MultiLangEnumBridge getControlMonth() {
        return  new MultiLangEnumBridge("按月控制", "RuleControlTypeEnum_0", "epm-eb-common");
    }
    private static  MultiLangEnumBridge getControlHalfYear() {
        return  new MultiLangEnumBridge("按半年控制", "RuleControlTypeEnum_5", "epm-eb-common");
    }

    private final MultiLangEnumBridge name;
    private final String                index;

    RuleControlTypeEnum(MultiLangEnumBridge name, String index) {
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
     * Exact match on index: "12" gives CONTROL_HALF_YEAR, while an unknown or null index gives
     * null.
     */
    public static RuleControlTypeEnum valueOfIndex(String index) {
        for (RuleControlTypeEnum e : RuleControlTypeEnum.values()) {
            if (e.getIndex().equals(index)) {
                return e;
            }
        }
        return null;
    }
    /**
     * Each constant's name is loaded again on every pass and compared ignoring case. The first
     * match wins, and null comes back when none match or when name is null.
     */
    public static RuleControlTypeEnum valueOfName(String name) {
        for (RuleControlTypeEnum e : RuleControlTypeEnum.values()) {
            if (e.getName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

}
