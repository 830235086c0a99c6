/*
 * Enumerates audit trail uses with string codes "10" to "40" and label bridges;
 * loadAuditTrailUseEnumByCode maps a stored code back to a constant.
 */
package kd.epm.eb.common.enums;

public enum  AuditTrailUseEnum {

    REPORT_EDIT(getREPORT_EDIT(), "10"),
    AUTO_OFFSET(getAUTO_OFFSET(), "20"),
    AUTO_SHARE(getAUTO_SHARE(), "30"),
    DECOMPOSE(getDECOMPOSE(), "40");

    /**
     * Final fields, so each constant's description bridge and code are fixed once it is built.
     */
    private final MultiLangEnumBridge desc;
    private final String code;

    AuditTrailUseEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return this.desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    private static MultiLangEnumBridge getREPORT_EDIT(){
        return new MultiLangEnumBridge("报表填报","AuditTrailUseEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getAUTO_OFFSET(){
        return new MultiLangEnumBridge("自动抵销","AuditTrailUseEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getAUTO_SHARE(){
        return new MultiLangEnumBridge("自动分摊","AuditTrailUseEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getDECOMPOSE(){
        return new MultiLangEnumBridge("调整分解","AuditTrailUseEnum_4","epm-eb-common");
    }

    /**
     * Calls equals on each constant's code, so a null or unknown code returns null; "30" gives
     * AUTO_SHARE.
     */
    public static AuditTrailUseEnum loadAuditTrailUseEnumByCode(String code){
        AuditTrailUseEnum[] values = AuditTrailUseEnum.values();
        for (AuditTrailUseEnum auditTrailUseEnum : values) {
            if (auditTrailUseEnum.code.equals(code)){
                return auditTrailUseEnum;
            }
        }
        return null;
    }

}
