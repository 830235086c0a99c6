/*
 * Enumerates the moments when a rule can run, pairing each with a numeric string code from "1" to
 * "11" and a multi-language description. Each description comes from a private static factory
 * method that builds a new bridge with its own resource key. getDesc returns that bridge rather
 * than loaded text.
 */
package kd.epm.eb.common.rule.execute;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 执行时机类型枚举
 *
 */
public enum RuleExecuteTypeEnum {
    /**
     * Calling static methods from the constant arguments works because methods, unlike static
     * fields, need no initialization before the constants are built.
     */
    DEPEN("1", getDepenDesc()),
    REFRESH("2", getRefreshDesc()),
    REPORT_CALC("3", getReportCalcDesc()),
    REPEAT_CALC("4", getRepeatCalcDesc()),
    PART_CALC("5", getPartCalcDesc()),
    ADJUST("6", getAdjustDesc()),
    ANALYSIS("7", getAnalysisDesc()),
    EXCEL_CLIENT("8", getExcelClientDesc()),
    PERIOD_DISTRIBUTION("9", getPeriodDistributionDesc()),
    DECOMPOSE_ADJUST("10", getDecomposeAdjustDesc()),
    FORECAST("11", getForecastDesc())
    ;
    /**
     * The code is stored as a String, so matching it needs a text comparison against values such
     * as "10", not a numeric one.
     */
    private String type;
    private MultiLangEnumBridge desc;

    RuleExecuteTypeEnum(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }


    /**
     * Returns the bridge itself, and callers load the localized text from it.
     */
    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /**
     * Each of these helpers runs once, while its constant is being constructed during class
     * initialization.
     */
    private static MultiLangEnumBridge getDepenDesc() {
        return new MultiLangEnumBridge("依赖计算","RuleExecuteTypeEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getRefreshDesc() {
        return new MultiLangEnumBridge("报表刷新","RuleExecuteTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getReportCalcDesc() {
        return new MultiLangEnumBridge("报表计算","RuleExecuteTypeEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getRepeatCalcDesc() {
        return new MultiLangEnumBridge("重新计算","RuleExecuteTypeEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getPartCalcDesc() {
        return new MultiLangEnumBridge("部分计算","RuleExecuteTypeEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjustDesc() {
        return new MultiLangEnumBridge("调整调剂","RuleExecuteTypeEnum_6","epm-eb-common");
    }
    private static MultiLangEnumBridge getAnalysisDesc() {
        return new MultiLangEnumBridge("模拟测算","RuleExecuteTypeEnum_7","epm-eb-common");
    }
    private static MultiLangEnumBridge getExcelClientDesc() {
        return new MultiLangEnumBridge("excel客户端","RuleExecuteTypeEnum_8","epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodDistributionDesc() {
        return new MultiLangEnumBridge("期间分布","RuleExecuteTypeEnum_9","epm-eb-common");
    }

    private static MultiLangEnumBridge getDecomposeAdjustDesc() {
        return new MultiLangEnumBridge("审批调整","RuleExecuteTypeEnum_10","epm-eb-common");
    }
    private static MultiLangEnumBridge getForecastDesc() {
        return new MultiLangEnumBridge("智能预测","RuleExecuteTypeEnum_11","epm-eb-common");
    }
}
