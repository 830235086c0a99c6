/*
 * Lists the types of local records: reject, approve, submit note and approval remark, keyed by
 * index "0" to "3" with names loaded through bridges. The fields are final, so each constant's
 * index and bridge are fixed once built.
 */
package kd.epm.eb.common.enums;

public enum LocalRecordTypeEnum {

    /**
     * 驳回
     */
    REJECT("0", getReject()),
    /**
     * 同意
     */
    APPROVE("1", getApprove()),
    /**
     * 提交说明
     */
    SUBMIT_DESC("2", getSubmitDesc()),
    /**
     * 提交审核备注
     */
    APPROVE_DESC("3", getApproveDesc());

    private final String index;
    private final MultiLangEnumBridge name;


    LocalRecordTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    private static MultiLangEnumBridge getReject() {
        return new MultiLangEnumBridge("驳回", "LocalRecordTypeEnum_0", "epm-eb-common");

    }

    private static MultiLangEnumBridge getApprove() {
        return new MultiLangEnumBridge("同意", "LocalRecordTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSubmitDesc() {
        return new MultiLangEnumBridge("提交说明", "LocalRecordTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getApproveDesc() {
        return new MultiLangEnumBridge("提交审核备注", "LocalRecordTypeEnum_3", "epm-eb-common");
    }

    public String getIndex() {
        return this.index;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * Scans in declaration order and returns null when no index matches. A null argument also
     * gives null because getIndex().equals(null) is false, so callers must check the result for
     * null before using it.
     */
    public static LocalRecordTypeEnum getTypeByIndex(String index) {
        for (LocalRecordTypeEnum localRecordType : LocalRecordTypeEnum.values()) {
            if (localRecordType.getIndex().equals(index)) {
                return localRecordType;
            }
        }
        return null;
    }

}
