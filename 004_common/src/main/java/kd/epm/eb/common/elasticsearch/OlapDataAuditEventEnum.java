/*
 * Lists the categories of audited business events. Each constant pairs a lowercase index key with
 * a MultiLangEnumBridge display name built from default text, a resource key and the resource
 * project epm-eb-common. Callers read both through the getters.
 */
package kd.epm.eb.common.elasticsearch;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 *@description 业务事件日志分类
 */
public enum  OlapDataAuditEventEnum {
    /**
     * Names come from static methods rather than static fields: enum constants are initialized
     * before the enum's other static fields, so such a field would still be null here.
     */
    Adjust("adjust",getAdjust()),
    Report("report",getReport()),
    ReportImport("reportimport",getReportImport()),
    BizRule("bizrule",getBizRule()),
    BudgetControl("budgetcontrol",getBudgetControl()),
    DataUpload("dataupload",getDataUpload()),
    VersionCopy("versioncopy",getVersionCopy()),
    RollBudget("rollbudget",getRollBudget()),
    DataGather("datagather",getDataGather()),
    TargetDecompose("targetdecompose",getTargetDecompose()),
    AdjustDecompose("adjustdecompose",getAdjustDecompose()),
    DecomposeAdjust("decomposeadjust",getDecomposeAdjust()),
    DataDelete("datadelete",getDataDelete()),
    ExcelApi("excelapi",getExcelApi()),
    API("api",getApi()),
    OffsetExecute("offsetexecute",getOffsetExecute()),
    CurrencyConvert("currencyconvert",getCurrencyConvert()),
    DataIntegration("dataintegration",getDataIntegration());


    /**
     * Lowercase key given in each constant's declaration.
     */
    private final String index;
    /**
     * Multilingual display name, built once per constant.
     */
    private final MultiLangEnumBridge name;

    /**
     * Resource key numbers do not follow declaration order: DataIntegration uses _17 and
     * BudgetControl _16, while CurrencyConvert, declared near the end, uses _0. Check existing
     * keys before adding one.
     */
    private static MultiLangEnumBridge getDataIntegration() {
        return new MultiLangEnumBridge("数据集成采集",
                "OlapDataAuditEventEnum_17", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCurrencyConvert() {
        return new MultiLangEnumBridge("货币折算",
                "OlapDataAuditEventEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOffsetExecute() {
        return new MultiLangEnumBridge("合并抵销",
                "OlapDataAuditEventEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExcelApi() {
        return new MultiLangEnumBridge("Excel客户端",
                "OlapDataAuditEventEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDataDelete() {
        return new MultiLangEnumBridge("数据删除",
                "OlapDataAuditEventEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjustDecompose() {
        return new MultiLangEnumBridge("审批调整",
                "OlapDataAuditEventEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTargetDecompose() {
        return new MultiLangEnumBridge("目标分解",
                "OlapDataAuditEventEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDataGather() {
        return new MultiLangEnumBridge("数据集成",
                "OlapDataAuditEventEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBizRule() {
        return new MultiLangEnumBridge("业务规则",
                "OlapDataAuditEventEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudgetControl() {
        return new MultiLangEnumBridge("预算控制",
                "OlapDataAuditEventEnum_16", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRollBudget() {
        return new MultiLangEnumBridge("滚动预算初始化",
                "OlapDataAuditEventEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getVersionCopy() {
        return new MultiLangEnumBridge("版本复制",
                "OlapDataAuditEventEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDataUpload() {
        return new MultiLangEnumBridge("数据上传",
                "OlapDataAuditEventEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getReport() {
        return new MultiLangEnumBridge("预算编制/预算申报",
                "OlapDataAuditEventEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjust() {
        return new MultiLangEnumBridge("调整调剂",
                "OlapDataAuditEventEnum_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getReportImport() {
        return new MultiLangEnumBridge("报表导入",
                "OlapDataAuditEventEnum_13", "epm-eb-common");
    }

    private static MultiLangEnumBridge getApi() {
        return new MultiLangEnumBridge("API接口",
                "OlapDataAuditEventEnum_14", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDecomposeAdjust() {
        return new MultiLangEnumBridge("调整分解",
                "OlapDataAuditEventEnum_15", "epm-eb-common");
    }


    /**
     * Only called for the declared constants, in declaration order.
     */
    OlapDataAuditEventEnum(String index,MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns the bridge object itself rather than resolved text.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }
}
