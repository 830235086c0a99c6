/*
 * Defines the five states of an apply bill, each pairing a localized label with a one-letter code.
 * getName resolves the label through MultiLangEnumBridge, and getNumber returns the code, which is
 * what getStatusByNumber compares against.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @Description 申报单据表单的状态枚举
 */
public enum ApplyBillStatusEnum {

    /**
     * Codes do not follow declaration order: CREATION is A, AUDITING is B, SUBMITTED is C, then
     * AUDITED is D and REAUDIT is E.
     */
    CREATION(getCreation(), "A"),

    SUBMITTED(getSubmitted(), "C"),

    AUDITING(getAuditing(), "B"),

    AUDITED(getAudited(), "D"),

    REAUDIT(getReAudit(), "E");

    private MultiLangEnumBridge name = null;
    private String number = null;

    ApplyBillStatusEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Scans AppBillStatusEnum.values() and returns the first constant whose getNumber equals the
     * argument, or null when none matches, so callers must handle a null result.
     */
    public static AppBillStatusEnum getStatusByNumber(String number) {
        for (AppBillStatusEnum appBillStatus : AppBillStatusEnum.values()) {
            if (appBillStatus.getNumber().equals(number)) {
                return appBillStatus;
            }
        }
        return null;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    private static MultiLangEnumBridge getCreation() {
        return new MultiLangEnumBridge("创建", "ApplyBillStatusEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSubmitted() {
        return new MultiLangEnumBridge("已提交", "ApplyBillStatusEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAuditing() {
        return new MultiLangEnumBridge("审核中", "ApplyBillStatusEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAudited() {
        return new MultiLangEnumBridge("已审核", "ApplyBillStatusEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getReAudit() {
        return new MultiLangEnumBridge("重新审核", "ApplyBillStatusEnum_5", "epm-eb-common");
    }
}
