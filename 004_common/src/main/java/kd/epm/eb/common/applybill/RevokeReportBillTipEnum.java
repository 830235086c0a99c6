/*
 * Maps each outcome of revoking a reported bill to a key, a tip type and a localized message.
 * getEnumByKey finds the constant for a key, and isErrorTip tells whether its type is "error".
 * Only noApproveBill is a plain tip; the other three constants are errors.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 填报点撤回页面提示
 */
public enum RevokeReportBillTipEnum {

    noApproveBill("1", "tip", getNoApproveBill()),

    multiCentralOrg("2", "error", getMultiCentralOrg()),

    inApprove("3", "error", getInApprove()),

    multiApproveBill("4", "error", getMultiApproveBill()),

    ;

    private String key;

    private String showTipType;

    private MultiLangEnumBridge showTipMessage;

    RevokeReportBillTipEnum(String key, String showTipType, MultiLangEnumBridge showTipMessage){
        this.key = key;
        this.showTipType = showTipType;
        this.showTipMessage = showTipMessage;

    }

    public String getKey() {
        return key;
    }

    /**
     * Asks the bridge for the text on each call instead of keeping a loaded string.
     */
    public String getShowTipMessage() {
        return showTipMessage.loadKDString();
    }

    public boolean isErrorTip(){
        return "error".equals(showTipType);
    }

    public static RevokeReportBillTipEnum getEnumByKey(String key){
        for (RevokeReportBillTipEnum re : values()) {
            // Calls equals on the argument, so a null key throws NullPointerException; an
            // unmatched key such as "5" returns null.
            if(key.equals(re.getKey())){
                return re;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getNoApproveBill() {
        return new MultiLangEnumBridge("撤销成功，生成的审批单据不存在或者已被删除。", "RevokeReportBillTipEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMultiCentralOrg() {
        return new MultiLangEnumBridge("生成的审批单据已经扩充了其他汇总单据。", "RevokeReportBillTipEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getInApprove() {
        return new MultiLangEnumBridge("生成的审批单据已被审批。", "RevokeReportBillTipEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMultiApproveBill() {
        return new MultiLangEnumBridge("匹配到多个审批单据。", "RevokeReportBillTipEnum_3", "epm-eb-common");
    }

}
