/*
 * Catalogues the kinds of legacy EAS budget data an upgrade can meet, giving each an integer code
 * and localized texts that describe how that kind is handled. Budget preparation data and actual
 * data carry five texts: EAS version, audit trail, change type, version and description.
 * Decomposition-process, consolidation-elimination and sub-monthly period data carry only a
 * description and leave the other four null. Callers find a category by its code with
 * getCategoryByVal and read labels through the getters.
 */
package kd.epm.eb.business.easupgrade.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum EasDataCategoryEnum {
    // 预算编制数据
    BUDGET_PREPARE_DATA(1, getBudgetData(), getDescription1(), getDescription2(), getDescription3(),
            getDescription4(), getDescription5()),
    // 实际数据
    ACTUAL_DATA(2, getActualData(), getDescription6(), getDescription2(), getDescription7(),
            getDescription8(), getDescription9()),
    // 分解过程数据
    DECOMPOSE_PROCESS_DATA(3, getDecomposeProcessData(), null, null, null, null,
            getDescription10()),
    // 预算合并 抵销数据
    BUDGET_COMBINE_DATA(4, getBudgetCombineData(), null, null, null, null, getDescription11()),
    // 期间类型所属期间 小于月的数据
    DETAIL_PERIOD_DATA(5,getDetailPeriodData(), null, null, null, null, getDescription12());

    /**
     * Codes run from 1 to 5 in declaration order. getCategoryByVal matches on this field, not on
     * ordinal(), which starts at 0.
     */
    public final int val;
    /**
     * Display name of the category, returned unresolved so callers decide when to load the text.
     */
    public final MultiLangEnumBridge bridge;
    /**
     * easVersion through version are null for codes 3, 4 and 5, so their String getters return
     * null for those categories.
     */
    public final MultiLangEnumBridge easVersion;
    public final MultiLangEnumBridge auditTrail;
    public final MultiLangEnumBridge changeType;
    public final MultiLangEnumBridge version;
    public final MultiLangEnumBridge description;
    public int getVal() {
        return val;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getEasVersion() {
        // Loads the localized text only when a bridge was supplied, so for DETAIL_PERIOD_DATA this
        // returns null instead of failing.
        return easVersion != null ? easVersion.loadKDString() : null;
    }

    public String getAuditTrail() {
        return auditTrail != null ? auditTrail.loadKDString() : null;
    }

    public String getChangeType() {
        return changeType != null ? changeType.loadKDString() : null;
    }

    public String getVersion() {
        return version != null ? version.loadKDString() : null;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }

    private EasDataCategoryEnum(int val, MultiLangEnumBridge bridge, MultiLangEnumBridge easVersion,
                               MultiLangEnumBridge auditTrail,
                               MultiLangEnumBridge changeType, MultiLangEnumBridge version, MultiLangEnumBridge description) {
        // Arguments bind by position in the order val, bridge, easVersion, auditTrail, changeType,
        // version, description, so a new constant must pass null in exactly the slots it lacks.
        this.val = val;
        this.bridge = bridge;
        this.easVersion = easVersion;
        this.auditTrail = auditTrail;
        this.changeType = changeType;
        this.version = version;
        this.description = description;
    }

    // 预算编制数据
    private static MultiLangEnumBridge getBudgetData() {
        // Labels are built by static methods rather than kept in static fields because enum
        // constants are created before the other static fields, which would still be null at this
        // point.
        return new MultiLangEnumBridge("预算编制数据", "EASDataCategoryEnum_0",
               "epm-eb-business");
    }
    // 实际数据
    private static MultiLangEnumBridge getActualData() {
        return new MultiLangEnumBridge("实际数据", "EASDataCategoryEnum_1",
               "epm-eb-business");
    }
    // 分解过程数据
    private static MultiLangEnumBridge getDecomposeProcessData() {
        return new MultiLangEnumBridge("分解过程数据", "EASDataCategoryEnum_2",
               "epm-eb-business");
    }
    // 预算合并数据
    private static MultiLangEnumBridge getBudgetCombineData() {
        return new MultiLangEnumBridge("预算合并数据", "EASDataCategoryEnum_3",
               "epm-eb-business");
    }
    // 期间类型所属期间 小于月的数据
    private static MultiLangEnumBridge getDetailPeriodData() {
        return new MultiLangEnumBridge("期间类型小于月的数据", "EASDataCategoryEnum_4",
               "epm-eb-business");
    }

    public static EasDataCategoryEnum getCategoryByVal(int val) {
        // Linear scan over all constants. For example, 3 yields DECOMPOSE_PROCESS_DATA, while 0 or
        // 6 match nothing and return null, so callers must handle an unknown code.
        for (EasDataCategoryEnum value : EasDataCategoryEnum.values()) {
            if (value.getVal() == val) {
                return value;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getDescription1() {
        // Description helpers are numbered by their order of use in the constant list, not by
        // meaning. The second bridge argument is the resource key used to find translations.
        return new MultiLangEnumBridge("编制数据所属版本", "EASDataCategoryEnum_5",
               "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription2() {
        return new MultiLangEnumBridge("录入", "EASDataCategoryEnum_6",
               "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription3() {
        return new MultiLangEnumBridge("本期", "EASDataCategoryEnum_7",
               "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription4() {
        return new MultiLangEnumBridge("和EAS版本相同", "EASDataCategoryEnum_8",
               "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription5() {
        return new MultiLangEnumBridge("其它维度按照基础资料对应的成员升级",
               "EASDataCategoryEnum_9", "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription6() {
        return new MultiLangEnumBridge("执行版本", "EASDataCategoryEnum_10",
               "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription7() {
        return new MultiLangEnumBridge("数据采集", "EASDataCategoryEnum_11",
               "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription8() {
        // Same text and resource key as getDescription4, so both categories show the same version
        // text.
        return new MultiLangEnumBridge("和EAS版本相同", "EASDataCategoryEnum_8",
               "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription9() {
        return new MultiLangEnumBridge(
                "只升级实际数据，不升级控制记录，因为无法联查对应的业务单据，其它维度按照基础资料对应的成员升级。",
                "EASDataCategoryEnum_13", "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription10() {
        return new MultiLangEnumBridge("如果有编制过程是“分解编制、分解汇总、分解下达”的数据，不升级。",
                "EASDataCategoryEnum_14", "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription11() {
        return new MultiLangEnumBridge("只升级抵销数据，存储到系统自动生成的抵销组织中。",
                "EASDataCategoryEnum_15", "epm-eb-business");
    }

    private static MultiLangEnumBridge getDescription12() {
        return new MultiLangEnumBridge(
                "如果有“日、月周、年周、旬”期间类型的期间分类的预算数、实际数、控制记录，都不升级。",
                "EASDataCategoryEnum_16", "epm-eb-business");
    }

}
