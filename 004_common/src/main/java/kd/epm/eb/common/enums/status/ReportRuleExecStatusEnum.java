/*
 * Lists the execution states of an in-report rule. The codes "0", "1", "2", "6", "7", "8" and "9"
 * reuse the index values that ExportFileStatusEnum gives to the same kinds of state, so the
 * numbering skips 3 to 5. getCode exposes the code and getMsg loads the label text each time it is
 * called.
 */
package kd.epm.eb.common.enums.status;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 表内规则执行状态
 */
public enum ReportRuleExecStatusEnum {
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
     * 排队中
     */
    QUEUE("6", getQueue()),
    /**
     * 部分完成
     */
    PART_END("7", getPartEnd()),
    /**
     * 取消中
     */
    EXEC_CANCEL_ING("8", getCancelIng()),
    /**
     * 已取消
     */
    EXEC_CANCEL_END("9", getCancelEnd());

    /**
     * The code is a string, so comparisons need equals. QUEUE carries "6" even though it is the
     * fourth constant, so ordinal() is not the code.
     */
    private final String code;
    private final MultiLangEnumBridge msg;

    ReportRuleExecStatusEnum(String code, MultiLangEnumBridge msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * The resource keys use the ExportFileStatusEnum_ prefix and the same digit as the constant's
     * code. For example, EXEC_CANCEL_END, with code "9", uses key ExportFileStatusEnum_9.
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

    private static MultiLangEnumBridge getQueue(){
        return new MultiLangEnumBridge( "排队中", "ExportFileStatusEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPartEnd(){
        return new MultiLangEnumBridge( "部分完成", "ExportFileStatusEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCancelIng(){
        return new MultiLangEnumBridge( "取消中", "ExportFileStatusEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCancelEnd(){
        return new MultiLangEnumBridge( "已取消", "ExportFileStatusEnum_9", "epm-eb-common");
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg.loadKDString();
    }
}
