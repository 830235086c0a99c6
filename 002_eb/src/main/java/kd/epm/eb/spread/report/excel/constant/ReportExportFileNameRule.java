/*
 * Names the ten report attributes that can make up an export file name, as name and number pairs
 * for the report, organization, period, data type and version. Each rule pairs a one-letter code
 * with a localized label, and neither can change after construction because no setters exist.
 */
package kd.epm.eb.spread.report.excel.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ReportExportFileNameRule {
    /**
     * Codes run from a to j in declaration order, one per constant, so each code identifies
     * exactly one rule.
     */
    REPORT_NAME("a",getReportName()),
    REPORT_NUMBER("b",getReportNumber()),
    ENTITY_NAME("c",getEntityName()),
    ENTITY_NUMBER("d",getEntityNumber()),
    PERIOD_NAME("e",getPeriodName()),
    PERIOD_NUMBER("f",getPeriodNumber()),
    DATATYPE_NAME("g",getDataTypeName()),
    DATATYPE_NUMBER("h",getDataTypeNumber()),
    VERSION_NAME("i",getVersionName()),
    VERSION_NUMBER("j",getVersionNumber());


    private String code;

    private MultiLangEnumBridge desc;

    /**
     * Each static factory below builds its own bridge from the label text and epm-eb-formplugin.
     * They are static because constant arguments are evaluated before any instance exists.
     */
    private static MultiLangEnumBridge getReportName(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("报表名称", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getReportNumber(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("报表编码", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getEntityName(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("组织名称", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getEntityNumber(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("组织编码", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getPeriodName(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("期间名称", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getPeriodNumber(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("期间编码", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getDataTypeName(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("数据类型名称", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getDataTypeNumber(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("数据类型编码", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getVersionName(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("版本名称", "", "epm-eb-formplugin");
        return mle;
    }

    private static MultiLangEnumBridge getVersionNumber(){
        MultiLangEnumBridge mle = new MultiLangEnumBridge("版本编码", "", "epm-eb-formplugin");
        return mle;
    }

    ReportExportFileNameRule(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Returns the one-letter code; this enum offers no lookup from a code back to its constant.
     */
    public String getCode() {
        return code;
    }



    /**
     * Loads the label through the bridge on each call.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

}
