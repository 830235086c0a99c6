/*
 * Defines the execution states of a detail rule, each pairing a digit code from "0" to "4" with a
 * localizable label; the bridges are built once when the enum loads and resolved to text on each
 * getMsg call.
 */
package kd.epm.eb.common.enums.status;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/** 
 * 明细规则执行状态
 */
public enum DetailRuleExecStatusEnum {
    /**
     * 正在执行
     */
    EXEC_ING("0", getExecIng()),
    /**
     * 已完成
     */
    EXEC_END("1", getExportEnd()),
    /**
     * 执行失败
     */
    EXEC_FAIL("2", getExportFail()),
    /**
     * 部分完成
     */
    PART_END("3", getPartEnd()),
    /**
     * 不执行
     */
    NO_EXEC("4", getNoExec());
    /**
     * A digit string such as "3" for PART_END, which getCode returns unchanged.
     */
    private final String code;
    /**
     * Holds the bridge rather than resolved text, so each getMsg call looks the label up again.
     */
    private final MultiLangEnumBridge msg;

    DetailRuleExecStatusEnum(String code, MultiLangEnumBridge msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Resource keys other than NO_EXEC's are borrowed from ExportFileStatusEnum; changing that
     * enum's keys changes these labels too.
     */
    private static MultiLangEnumBridge getExecIng(){
        return new MultiLangEnumBridge( "正在执行", "ExportFileStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExportEnd(){
        return new MultiLangEnumBridge( "已完成", "ExportFileStatusEnum_1", "epm-eb-common");
    }


    private static MultiLangEnumBridge getExportFail(){
        return new MultiLangEnumBridge( "执行失败", "ExportFileStatusEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPartEnd(){
        // The resource key ends in 7 while PART_END's code is "3", so key suffixes do not follow
        // the codes.
        return new MultiLangEnumBridge( "部分完成", "ExportFileStatusEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNoExec(){
        // Only NO_EXEC uses a key named after this enum.
        return new MultiLangEnumBridge( "不执行", "DetailRuleExecStatusEnum_0", "epm-eb-common");
    }


    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg.loadKDString();
    }
}
