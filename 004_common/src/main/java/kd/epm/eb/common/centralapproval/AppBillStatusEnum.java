/*
 * Maps bill statuses to the one-letter codes A to F. getStatusByNumber scans values() in
 * declaration order and returns null for an unknown or null code.
 */
package kd.epm.eb.common.centralapproval;

public enum AppBillStatusEnum {
	
    STORAGE("A"), // 暂存
    SUBMITTED("B"), // 提交
    AUDITING("C"), // 审批中(AUDITING)
    AUDITED("D"), // 审批通过 (AUDITED)
    REAUDIT("E"), //驳回（审定数）
    CANCEL("F");  //撤销审批
    
    private String number;

    private AppBillStatusEnum(String number) {
        this.number = number;
    }

    /**
     *  根据number获取枚举
     * @param number
     * @return
     */
    public static AppBillStatusEnum getStatusByNumber(String number) {
        // Linear scan; for example "D" matches AUDITED on the fourth check.
        for (AppBillStatusEnum appBillStatus : AppBillStatusEnum.values()) {
            if (appBillStatus.getNumber().equals(number)) {
                return appBillStatus;
            }
        }
        return null;
    }
    public String getNumber() {
        return number;
    }
    
    
    
}
