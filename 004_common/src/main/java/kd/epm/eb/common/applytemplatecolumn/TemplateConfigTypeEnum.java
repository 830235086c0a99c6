/*
 * Names the kinds of amount column a template configuration can show, with codes grouped by tens:
 * 1x for declared, 2x for audited and 3x for decomposed amounts. Within each group the last digit
 * 0 to 3 picks total excluding tax, total including tax, current year excluding tax or current
 * year including tax, and 40 is approval instructions. getEnumByValue maps a stored code, held as
 * a string, back to a constant and falls back to the NULL sentinel. getName resolves the label
 * through the bridge each constant was built with.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum TemplateConfigTypeEnum {
    /**
     * 申报数（总额不含税）
     */
    Apply_Totalamount_Excludingtax(TemplateConfigTypeEnum.getApplyTotalamountExcludingtax(), 10),
    /**
     * 申报数（总额含税）
     */
    Apply_Totalamount_Includingtax(TemplateConfigTypeEnum.getApplyTotalamountIncludingtax(), 11),
    /**
     * 申报数（本年不含税）
     */
    Apply_CurrentYear_Excludingtax(TemplateConfigTypeEnum.getApplyCurrentYearExcludingtax(), 12),
    /**
     * 申报数（本年含税）
     */
    Apply_CurrentYear_Includingtax(TemplateConfigTypeEnum.getApplyCurrentYearIncludingtax(), 13),
    /**
     * 审定数（总额不含税）
     */
    Audit_Totalamount_Excludingtax(TemplateConfigTypeEnum.getAuditTotalamountExcludingtax(), 20),
    /**
     * 审定数（总额含税）
     */
    Audit_Totalamount_Includingtax(TemplateConfigTypeEnum.getAuditTotalamountIncludingtax(), 21),
    /**
     * 审定数（本年不含税）
     */
    Audit_CurrentYear_Excludingtax(TemplateConfigTypeEnum.getAuditCurrentYearExcludingtax(), 22),
    /**
     * 审定数（本年含税）
     */
    Audit_CurrentYear_Includingtax(TemplateConfigTypeEnum.getAuditCurrentYearIncludingtax(), 23),
    /**
     * 分解数（总额不含税）
     */
    Decompose_Totalamount_Excludingtax(TemplateConfigTypeEnum.getDecomposeTotalamountExcludingtax(), 30),
    /**
     * 分解数（总额含税）
     */
    Decompose_Totalamount_Includingtax(TemplateConfigTypeEnum.getDecomposeTotalamountIncludingtax(), 31),
    /**
     * 分解数（本年不含税）
     */
    Decompose_CurrentYear_Excludingtax(TemplateConfigTypeEnum.getDecomposeCurrentYearExcludingtax(), 32),
    /**
     * 分解数（本年含税）
     */
    Decompose_CurrentYear_Includingtax(TemplateConfigTypeEnum.getDecomposeCurrentYearIncludingtax(), 33),
    /**
     * 审批说明
     */
    ApprovalInstructions(TemplateConfigTypeEnum.getApprovalInstructions(), 40),

    /**
     * Sentinel with code -1 that unmatched lookups return, so callers compare against NULL instead
     * of a Java null; its bridge is built from empty arguments.
     */
    NULL(TemplateConfigTypeEnum.getNULL(), -1);


    /**
     * name
     */
    private final MultiLangEnumBridge name;
    /**
     * value
     */
    private final int value;

    /**
     * 构造
     *
     * @param name name
     * @param value value
     */
    TemplateConfigTypeEnum(MultiLangEnumBridge name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * get name
     *
     * @return String
     */
    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * get value
     *
     * @return int
     */
    public int getValue() {
        return this.value;
    }


    /**
     * Scans every constant and compares the input with the decimal string of its code, e.g. "21"
     * yields Audit_Totalamount_Includingtax and "99" yields NULL. The match is on exact text, so
     * "021" or " 21" also yield NULL, and "-1" yields NULL the same way an unknown code does.
     */
    public static TemplateConfigTypeEnum getEnumByValue(String value) {
        for (TemplateConfigTypeEnum se : TemplateConfigTypeEnum.values()) {
            // The input is the receiver of equals, so a null value throws NullPointerException
            // instead of returning NULL.
            if (value.equals(String.valueOf(se.getValue()))) {
                return se;
            }
        }
        return TemplateConfigTypeEnum.NULL;
    }




    /**
     * Each factory pairs the default text with a key numbered in declaration order, _1 through
     * _13, so a new constant needs its own factory and key.
     */
    private static MultiLangEnumBridge getApplyTotalamountExcludingtax(){
        return new MultiLangEnumBridge("申报数（总额不含税）", "TemplateConfigTypeEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getApplyTotalamountIncludingtax(){
        return new MultiLangEnumBridge("申报数（总额含税）", "TemplateConfigTypeEnum_2","epm-eb-common");
    }
    private static MultiLangEnumBridge getApplyCurrentYearExcludingtax(){
        return new MultiLangEnumBridge("申报数（本年不含税）", "TemplateConfigTypeEnum_3","epm-eb-common");
    }
    private static MultiLangEnumBridge getApplyCurrentYearIncludingtax(){
        return new MultiLangEnumBridge("申报数（本年含税）", "TemplateConfigTypeEnum_4","epm-eb-common");
    }
    private static MultiLangEnumBridge getAuditTotalamountExcludingtax(){
        return new MultiLangEnumBridge("审定数（总额不含税）", "TemplateConfigTypeEnum_5","epm-eb-common");
    }
    private static MultiLangEnumBridge getAuditTotalamountIncludingtax(){
        return new MultiLangEnumBridge("审定数（总额含税）", "TemplateConfigTypeEnum_6","epm-eb-common");
    }
    private static MultiLangEnumBridge getAuditCurrentYearExcludingtax(){
        return new MultiLangEnumBridge("审定数（本年不含税）", "TemplateConfigTypeEnum_7","epm-eb-common");
    }
    private static MultiLangEnumBridge getAuditCurrentYearIncludingtax(){
        return new MultiLangEnumBridge("审定数（本年含税）", "TemplateConfigTypeEnum_8","epm-eb-common");
    }
    private static MultiLangEnumBridge getDecomposeTotalamountExcludingtax(){
        return new MultiLangEnumBridge("分解数（总额不含税）", "TemplateConfigTypeEnum_9","epm-eb-common");
    }
    private static MultiLangEnumBridge getDecomposeTotalamountIncludingtax(){
        return new MultiLangEnumBridge("分解数（总额含税）", "TemplateConfigTypeEnum_10","epm-eb-common");
    }
    private static MultiLangEnumBridge getDecomposeCurrentYearExcludingtax(){
        return new MultiLangEnumBridge("分解数（本年不含税）", "TemplateConfigTypeEnum_11","epm-eb-common");
    }
    private static MultiLangEnumBridge getDecomposeCurrentYearIncludingtax(){
        return new MultiLangEnumBridge("分解数（本年含税）", "TemplateConfigTypeEnum_12","epm-eb-common");
    }
    private static MultiLangEnumBridge getApprovalInstructions(){
        return new MultiLangEnumBridge("审批说明", "TemplateConfigTypeEnum_13","epm-eb-common");
    }
    /**
     * The sentinel's bridge gets no text, key or project; within this enum, only getEnumByValue's
     * fallback hands this constant out.
     */
    private static MultiLangEnumBridge getNULL(){
        return new MultiLangEnumBridge("", "","");
    }

}
