/*
 * Fixes the two states of a reject row, each pairing a stored code with a multilingual display
 * label; the code is what gets persisted and compared, while the label is looked up when read.
 */
package kd.epm.eb.business.rejectbill.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 审批退回行的状态：退回、已处理
 */
public enum RejectStatusEnum {

    /**
     * 退回
     */
    reject("1", new MultiLangEnumBridge("退回", "RejectStatusEnum_0", "epm-eb-business")),

    /**
     * 已处理
     */
    handled("2", new MultiLangEnumBridge("已处理", "RejectStatusEnum_1", "epm-eb-business"));

    private final String code;

    private final MultiLangEnumBridge desc;

    RejectStatusEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * 保存在退回记录 rejectstatus 字段中的值
     */
    public String getCode() {
        return code;
    }

    /**
     * 行上显示的状态文本
     */
    public String getDesc() {
        // The text is loaded through the bridge on every call, not stored as a String in the
        // constant.
        return desc.loadKDString();
    }
}
