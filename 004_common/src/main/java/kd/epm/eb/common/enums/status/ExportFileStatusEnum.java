/*
 * Enumerates the states of file export and import jobs, plus queueing, partial completion and
 * cancellation. Each state has a string index from "0" to "9" and a multilingual label. The
 * constants are built through private factory methods, one per constant, so each label bridge is
 * created once, when the enum class is initialised. getIndex returns the stored code and getMsg
 * asks the bridge for its text on each call. There is no reverse lookup from index to constant.
 */
package kd.epm.eb.common.enums.status;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExportFileStatusEnum {
    /**
     * 正在导出文件
     */
    EXPORT_ING("0", getExportIng()),
    /**
     * 导出完成
     */
    EXPORT_END("1", getExportEnd()),
    /**
     * 导出失败
     */
    EXPORT_FAIL("2", getExportFail()),
    /**
     * 导入失败
     */
    IMPORT_FAIL("3", getImportFail()),
    /**
     * 导入完成
     */
    IMPORT_END("4", getImportEnd()),
    /**
     * 导入进行中
     */
    IMPORT_ING("5", getImportIng()),
    /**
     * 排队中
     */
    QUEUE("6", getQueue()),
    /**
     * 部分完成
     */
    PART_END("7", getPartEnd()),
    /**
     * 取消进行中
     */
    EXPORT_CANCEL_ING("8", getCancelIng()),
    /**
     * 已取消
     */
    EXPORT_CANCEL_END("9", getCancelEnd());

    /**
     * The index is a string code, separate from ordinal(). The two match here only because the
     * constants are declared in code order "0" to "9". Reordering the declarations would break
     * that match, but getIndex would still return the same values.
     */
    private final String index;
    private final MultiLangEnumBridge msg;

    ExportFileStatusEnum(String index, MultiLangEnumBridge msg) {
        this.index = index;
        this.msg = msg;
    }

    /**
     * Each factory supplies a Chinese default text, a resource key ending in the same digit as the
     * constant's index, and the epm-eb-common string. For example, getQueue uses
     * ExportFileStatusEnum_6 for QUEUE, whose index is "6".
     */
    private static MultiLangEnumBridge getExportIng(){
        return new MultiLangEnumBridge( "正在导出", "ExportFileStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExportEnd(){
        return new MultiLangEnumBridge( "已完成", "ExportFileStatusEnum_1", "epm-eb-common");
    }


    private static MultiLangEnumBridge getExportFail(){
        return new MultiLangEnumBridge( "导出失败", "ExportFileStatusEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getImportFail(){
        return new MultiLangEnumBridge( "导入失败", "ExportFileStatusEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getImportEnd(){
        return new MultiLangEnumBridge( "导入完成", "ExportFileStatusEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getImportIng(){
        return new MultiLangEnumBridge( "正在导入", "ExportFileStatusEnum_5", "epm-eb-common");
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

    public String getIndex() {
        return index;
    }

    /**
     * loadKDString is called on every invocation, so the text is produced per call rather than
     * cached in the constant.
     */
    public String getMsg() {
        return msg.loadKDString();
    }
}
