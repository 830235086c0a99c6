/*
 * Defines the parameter-tree node types for budget adjustment and redistribution, budget control,
 * report compilation, business rules and data integration. Each constant pairs a localized name
 * with a string code. Only getCode is exposed, and there is no lookup from a code back to a
 * constant.
 */
package kd.epm.eb.common.enums;

public enum ParamTreeTypeEnum {
    /**
     * Most codes are the lowercased constant name, e.g. "bgm_adjust". BGM_REPORT_CONTROL is the
     * exception, with the code "bgm_report_datalock_param".
     */
    BGM_ADJUST(getBgmAdjust(), "bgm_adjust"),
    BGM_REDISTRIBUTE(getBgmRedistribute(), "bgm_redistribute"),
    EB_ADJUST(getEbAdjust(), "eb_adjust"),
    EB_REDISTRIBUTE(getEbRedistribute(), "eb_redistribute"),

    BUDGET_CONTROL(getBudgetControl(), "budget_control"),
    BGM_REPORT_CONTROL(getReportControl(), "bgm_report_datalock_param"),
    BGMD_RULE(getRule(), "bgmd_rule"),
    BGMD_DATA_INTEGRATION(getBgmdDataIntegration(), "bgmd_data_integration");

    private MultiLangEnumBridge name;
    private String code;

    /**
     * Stores the bridge as it is; the label text is not loaded here.
     */
    ParamTreeTypeEnum(final MultiLangEnumBridge name, final String code) {
        this.name = name;
        this.code = code;
    }



    /**
     * Returns the raw code string; matching a code against a constant is left to the caller.
     */
    public String getCode() {
        return code;
    }

    private static MultiLangEnumBridge getBgmAdjust() {
        return new MultiLangEnumBridge("全面预算调整","ParamTreeTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getBgmRedistribute() {
        return new MultiLangEnumBridge("全面预算调剂","ParamTreeTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getEbAdjust() {
        return new MultiLangEnumBridge("费用预算调整","ParamTreeTypeEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getEbRedistribute() {
        return new MultiLangEnumBridge("费用预算调剂","ParamTreeTypeEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getBudgetControl() {
        return new MultiLangEnumBridge("预算控制","ParamTreeTypeEnum_5","epm-eb-common");
    }
    private static MultiLangEnumBridge getReportControl() {
        return new MultiLangEnumBridge("报表编制","ParamTreeTypeEnum_6","epm-eb-common");
    }
    private static MultiLangEnumBridge getRule() {
        return new MultiLangEnumBridge("业务规则","ParamTreeTypeEnum_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getBgmdDataIntegration() {
        return new MultiLangEnumBridge("数据集成","ParamTreeTypeEnum_7","epm-eb-common");
    }
}
