/*
 * Lists three uses of audit trail members: leaf-node data, non-leaf-node data and split
 * proportion. Each use has a localized description and a string code from "1" to "3". getDesc
 * resolves the text through loadKDString when called. No lookup from a code back to a constant is
 * defined here, so code that matches stored codes must compare getCode against each value itself.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 审计迹线用途枚举
 */
public enum AuditTrailUseEnum {
    /**
     * 存储明细节点数据的线索成员
     */
    ADJUST_LEAF(AuditTrailUseEnum.getAdjustLeafDesc(), "1"),
    /**
     * 存储非明细节点数据的线索成员
     */
    ADJUST_NON_LEAF(AuditTrailUseEnum.getAdjustNonLeafDesc(), "2"),
    /**
     * 拆分比例线索成员
     */
    SPLIT_PROPORTION(AuditTrailUseEnum.getSplitProportionDesc(), "3");

    private final MultiLangEnumBridge desc;
    private final String code;

    AuditTrailUseEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    private static MultiLangEnumBridge getAdjustLeafDesc() {
        return new MultiLangEnumBridge("存储明细节点数据的线索成员", "AuditTrailUseEnum_01", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjustNonLeafDesc() {
        return new MultiLangEnumBridge("存储非明细节点数据的线索成员", "AuditTrailUseEnum_02", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSplitProportionDesc() {
        return new MultiLangEnumBridge("拆分比例线索成员", "AuditTrailUseEnum_03", "epm-eb-common");
    }

}
