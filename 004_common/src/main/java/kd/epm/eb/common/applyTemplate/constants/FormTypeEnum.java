/*
 * Enumerates four bill types of the template configuration (apply, collect, approve and split).
 * Each type has a localized description, a short code and the key of its tab from
 * ApplyTemplateCfgConstants; for example, COLLECT pairs "collect" with "tab_collectbill". No
 * reverse lookup is defined, so mapping a code or tab key back to a constant means iterating
 * values().
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum FormTypeEnum {
    /**
     * 申报
     */
    APPLY(FormTypeEnum.getApplyDesc(), "apply", ApplyTemplateCfgConstants.TAB_APPLYBILL),
    /**
     * 汇总
     */
    COLLECT(FormTypeEnum.getCollectDesc(), "collect", ApplyTemplateCfgConstants.TAB_COLLECTBILL),
    /**
     * 审批
     */
    APPROVE(FormTypeEnum.getApproveDesc(), "approve", ApplyTemplateCfgConstants.TAB_APPROVEBILL),
    /**
     * 分解
     */
    SPLIT(FormTypeEnum.getSplitDesc(), "split", ApplyTemplateCfgConstants.TAB_SPLITBILL);

    private final MultiLangEnumBridge desc;
    private final String code;
    /**
     * Holds only the tab key. The matching entry-entity key in ApplyTemplateCfgConstants, such as
     * ENTRYENTITY_COLLECT, is not stored in this enum.
     */
    private final String tabCode;



    FormTypeEnum(MultiLangEnumBridge desc, String code, String tabCode) {
        this.desc = desc;
        this.code = code;
        this.tabCode = tabCode;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    public String getTabCode() {
        return tabCode;
    }

    private static MultiLangEnumBridge getApplyDesc() {
        return new MultiLangEnumBridge("申报单据", "FormTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCollectDesc() {
        return new MultiLangEnumBridge("汇总单据", "FormTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getApproveDesc() {
        return new MultiLangEnumBridge("审批单据", "FormTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSplitDesc() {
        return new MultiLangEnumBridge("分解单据", "FormTypeEnum_3", "epm-eb-common");
    }

}
