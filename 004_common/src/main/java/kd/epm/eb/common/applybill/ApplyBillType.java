/*
 * Lists each kind of apply-related bill, each with a localized display name and a lowercase string
 * number used for lookup. getBillTypeByNumber turns a stored number back into a constant, and
 * getBillPlugin maps a constant to the fully qualified name of its form plugin class. The OLD
 * constants reuse the display names of their current counterparts but carry distinct numbers
 * prefixed with "old", so they are told apart only by number.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 申报单据 类型
 *
 */
public enum ApplyBillType {

    APPLY(getApply(),                           "apply"),
    /**
     * The number is "collect" although the constant is spelled COLLECY, so lookups must use the
     * number string, not the constant name.
     */
    COLLECY(getCollect(),                        "collect"),
    COLLECYVIEW(getCollectView(),       "collectview"),
    APPLYAUDIT(getApplyAudit(),            "applyaudit"),
    COLLECYAUDIT(getCollecyAudit(),   "collecyaudit"),
    APPLYSTATISTICS(getAPPLYSTATISTICS(),        "applystatistics"),
    AUDITSTATISTICS(getAUDITSTATISTICS(),    "auditstatistics"),
    COLLECTSTATISTICS(getCOLLECTSTATISTICS(),    "collectstatistics"),
    /**
     * Reuses the COLLECTSTATISTICS label builder, so both constants show the same display name and
     * differ only by number and plugin.
     */
    COLLECTVIEWSTATISTICS(getCOLLECTSTATISTICS(),    "collectviewstatistics"),
    COLLECTAUDITSTATISTICS(getCOLLECTAUDITSTATISTICS(),    "collectauditstatistics"),
    SPLIT(getSPLIT(),            "split"),
    SPLITDETAIL(getSPLITDETAIL(),               "splitdetail"),
    REJECT(getREJECT(),                              "reject"),
    APPLYREJECT(getAPPLYREJECT(),     "applyreject"),
    COLLECTREJECT(getCOLLECTREJECT(),       "collectreject"),

    //老申报单据相关
    OLDAPPLY(getApply(),                           "oldapply"),
    /**
     * Old-data numbers keep the "collecy" spelling, as in "oldcollecy" and "oldcollecyaudit",
     * unlike COLLECY, whose number is "collect".
     */
    OLDCOLLECY(getCollect(),                        "oldcollecy"),
    OLDAPPLYAUDIT(getApplyAudit(),            "oldapplyaudit"),
    OLDCOLLECYAUDIT(getCollecyAudit(),   "oldcollecyaudit"),
    OLDSPLIT(getSPLIT(),            "oldsplit"),

    /**
     * AUDIT has no case in getBillPlugin, so it resolves to the base plugin.
     */
    AUDIT(getAUDIT(),            "audit"),
    ;

    private MultiLangEnumBridge name;
    private String number;

    ApplyBillType(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Each label builder hands MultiLangEnumBridge a Chinese default text, a resource key and the
     * "epm-eb-common" string. A new constant needs its own builder, or it can reuse one and share
     * that label.
     */
    private static MultiLangEnumBridge getApply() {
        return new MultiLangEnumBridge("申报单","ApplyBillType_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getCollect() {
        return new MultiLangEnumBridge("汇总单","ApplyBillType_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getCollectView() {
        return new MultiLangEnumBridge("汇总单申报查询","ApplyBillType_11","epm-eb-common");
    }

    private static MultiLangEnumBridge getApplyAudit() {
        return new MultiLangEnumBridge("申报审批单","ApplyBillType_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getCollecyAudit() {
        return new MultiLangEnumBridge("汇总审批单","ApplyBillType_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getAPPLYSTATISTICS() {
        return new MultiLangEnumBridge("申报分项统计单","ApplyBillType_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getAUDITSTATISTICS() {
        return new MultiLangEnumBridge("申报审批分项统计单","ApplyBillType_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getCOLLECTSTATISTICS() {
        return new MultiLangEnumBridge("汇总分项统计单","ApplyBillType_9","epm-eb-common");
    }

    private static MultiLangEnumBridge getCOLLECTAUDITSTATISTICS() {
        return new MultiLangEnumBridge("汇总审批分项统计单","ApplyBillType_10","epm-eb-common");
    }

    private static MultiLangEnumBridge getSPLIT() {
        return new MultiLangEnumBridge("分解单","ApplyBillType_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getSPLITDETAIL() {
        return new MultiLangEnumBridge("分解明细单","ApplyBillType_8","epm-eb-common");
    }

    private static MultiLangEnumBridge getAPPLYREJECT() {
        return new MultiLangEnumBridge("申报审批驳回调整单","ApplyBillType_7","epm-eb-common");
    }

    private static MultiLangEnumBridge getCOLLECTREJECT() {
        return new MultiLangEnumBridge("汇总审批驳回调整单","ApplyBillType_8","epm-eb-common");
    }

    private static MultiLangEnumBridge getREJECT() {
        return new MultiLangEnumBridge("驳回调整单","ApplyBillType_9","epm-eb-common");
    }

    private static MultiLangEnumBridge getAUDIT() {
        return new MultiLangEnumBridge("审批单","","epm-eb-common");
    }

    /**
     * Calls loadKDString on every call, and no resolved string is cached in this enum.
     */
    public String getName() {
        return name.loadKDString();

    }

    public String getNumber() {
        return number;
    }

    /**
     * True only for the exact number "apply". Null and every other number, including "oldapply",
     * give false.
     */
    public static boolean isApplyBill(String billType) {
        if (billType == null) {
            return false;
        }
        if (billType.equals(APPLY.getNumber())) {
            return true;
        }
        return false;
    }

    /**
     * Each number in this enum is distinct, so at most one constant can match. Unknown input and
     * null both fall back to APPLY instead of null: "oldsplit" returns OLDSPLIT, while "split2" or
     * null returns APPLY, so a caller cannot tell a real APPLY from a miss.
     */
    public static ApplyBillType getBillTypeByNumber(String billTypeNumber) {
        for (ApplyBillType billType : ApplyBillType.values()) {
            if (billType.getNumber().equals(billTypeNumber)) {
                return billType;
            }
        }
        return APPLY;
    }

    /**
     * Returns a class name as a plain string that the compiler does not check, so moving or
     * renaming a plugin class means editing the matching literal here. Every branch assigns a
     * value, so the result is never null.
     */
    public String getBillPlugin() {
        String result = null;
        switch (this) {
            case APPLY:
                result = "kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew";
                break;
            case OLDAPPLY:
                result = "kd.epm.eb.formplugin.applybill.olddata.OldApplyBillPlugin";
                break;
            case APPLYAUDIT:
                result = "kd.epm.eb.formplugin.applybill.BgApplyAuditBillPlugin";
                break;
            case OLDAPPLYAUDIT:
                result = "kd.epm.eb.formplugin.applybill.olddata.OldApplyAuditBillPlugin";
                break;
            case COLLECY:
                result = "kd.epm.eb.formplugin.applybill.BgCollectBillPlugin";
                break;
            case OLDCOLLECY:
                result = "kd.epm.eb.formplugin.applybill.olddata.OldCollectBillPlugin";
                break;
            case COLLECYVIEW:
                result = "kd.epm.eb.formplugin.applybill.BgCollectBillViewPlugin";
                break;
            case COLLECYAUDIT:
                result = "kd.epm.eb.formplugin.applybill.BgCollectAuditBillPlugin";
                break;
            case OLDCOLLECYAUDIT:
                result = "kd.epm.eb.formplugin.applybill.olddata.OldCollectAuditBillPlugin";
                break;
            case APPLYSTATISTICS:
                result = "kd.epm.eb.formplugin.applybill.BgApplyStatisticsBillPlugin";
                break;
            case AUDITSTATISTICS:
                result = "kd.epm.eb.formplugin.applybill.BgAuditStatisticsBillPlugin";
                break;
            case APPLYREJECT:
                result = "kd.epm.eb.formplugin.applybill.BgApplyRejectBillPlugin";
                break;
            // REJECT maps into the olddata package, unlike APPLYREJECT and COLLECTREJECT.
            case REJECT:
                result = "kd.epm.eb.formplugin.applybill.olddata.OldBgApplyRejectBillPlugin";
                break;
            case COLLECTREJECT:
                result = "kd.epm.eb.formplugin.applybill.BgCollectRejectBillPlugin";
                break;
            case SPLIT:
                result = "kd.epm.eb.formplugin.applybill.BgApplySplitBillPlugin";
                break;
            case OLDSPLIT:
                result = "kd.epm.eb.formplugin.applybill.olddata.OldSplitBillPlugin";
                break;
            case COLLECTSTATISTICS:
                result = "kd.epm.eb.formplugin.applybill.BgCollectStatsBillPlugin";
                break;
            case COLLECTVIEWSTATISTICS:
                result = "kd.epm.eb.formplugin.applybill.BgCollectViewStatsBillPlugin";
                break;
            case COLLECTAUDITSTATISTICS:
                result = "kd.epm.eb.formplugin.applybill.BgCollectAuditStatsBillPlugin";
                break;
            // Reached by SPLITDETAIL and AUDIT, the only constants without a case, and by any
            // constant added later without one.
            default:
                result = "kd.epm.eb.formplugin.applybill.BgApplyBillBasePlugin";
        }
        return result;
    }
}
