/*
 * Maps a stored audit-type code to one of two modes, local audit or workflow, each holding a
 * MultiLangEnumBridge that yields its display text when asked.
 */
package kd.epm.eb.common.enums;

public enum AuditTypeEnum {

    // 本地审核
    LOCAL("0",getLocal()),
    // 工作流
    WORKFLOW("1",getWorkflow())
    ;

    private final String type;

    private final MultiLangEnumBridge name;

    public String getType() {
        return type;
    }

    public String getName() {
        // The text is resolved through the bridge on every call.
        return name.loadKDString();
    }

    AuditTypeEnum(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    private static MultiLangEnumBridge getLocal() {
        return new MultiLangEnumBridge("本地审核","","");
    }
    private static MultiLangEnumBridge getWorkflow() {
        return new MultiLangEnumBridge("工作流","","");
    }



    /**
     * Linear scan comparing codes with equals; an unknown code or null matches no constant and
     * returns null, so callers must check the result.
     */
    public static AuditTypeEnum getAuditType(String type) {
        for (AuditTypeEnum auditType : AuditTypeEnum.values()) {
            if (auditType.getType().equals(type)) {
                return auditType;
            }
        }
        return null;
    }
}
