/*
 * Lists the kinds of approver a plan can hold: a person, a relation or a workflow role. Each has a
 * string code from "1" to "3" and a localized label, and getApproverEnumByValue maps a code back
 * to its constant.
 */
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ApproverTypeEnum {
    PERSON(getPERSON(), "1"),
    RELATE(getRELATE(), "2"),
    WORKFLOW_ROLE(getWORKFLOWROLE(), "3"),
    ;

    private final MultiLangEnumBridge desc;
    private final String value;

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getValue() {
        return value;
    }

    ApproverTypeEnum(MultiLangEnumBridge desc, String value) {
        this.desc = desc;
        this.value = value;
    }

    /**
     * The comparison calls the constant's own equals, so null or an unknown code such as "4"
     * returns null instead of throwing.
     */
    public static ApproverTypeEnum getApproverEnumByValue(String value) {
        for (ApproverTypeEnum approver : ApproverTypeEnum.values()) {
            if (approver.getValue().equals(value)) {
                return approver;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getPERSON() {
        return new MultiLangEnumBridge("人员", "ApproverTypeEnum_01", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRELATE() {
        return new MultiLangEnumBridge("关系", "ApproverTypeEnum_02", "epm-eb-common");
    }

    private static MultiLangEnumBridge getWORKFLOWROLE() {
        return new MultiLangEnumBridge("流程角色", "ApproverTypeEnum_03", "epm-eb-common");
    }
}
