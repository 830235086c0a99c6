package kd.epm.eb.common.constant;

/**
 * @Title: ScriptConstant
 * @Description: 语言脚本常量
 */
public class ScriptConstant {
    /**
     * 计算权益法投资收益资产负债表科目agg脚本
     */
    public static final String BS_RULE_SCRIPT = "agg('Account.R1003');\n"
            + "agg('Account.R1038');\n"
            + "agg('AuditTrail.ATTotal');\n";
    /**
     * 计算权益法投资收益利润表科目agg脚本
     */
    public static final String PL_RULE_SCRIPT = "agg('Account.R2002');\n"
            + "agg('Account.R2032');\n"
            + "agg('AuditTrail.ATTotal');\n";

    /**
     * 计算权益法投资收益现金流量表科目agg脚本
     */
    public static final String CF_RULE_SCRIPT = "agg('Account.R3003');\n"
            + "agg('Account.R3044');\n"
            + "agg('Account.R3066');\n"
            + "agg('AuditTrail.ATTotal');\n";

    /**
     * 计算权益法投资收益资产负债表合并报表agg脚本
     */
    public static final String BS_RULE_SCRIPT_RPT = "agg('Account.R1999');\n";
    /**
     * 计算权益法投资收益利润表合并报表agg脚本
     */
    public static final String PL_RULE_SCRIPT_RPT = "agg('Account.R2999');\n";
    /**
     * 计算权益法投资收益现金流量表合并报表agg脚本
     */
    public static final String CF_RULE_SCRIPT_RPT = "agg('Account.R3999');\n";

    /**
     * 计算公式法投资收益资产负债表科目实体脚本
     */
    public static final String BS_FORMULA_EXECUTE_RULE_SCRIPT = "";

    /**
     * 计算公式法投资收益资产负债表科目合并脚本
     */
    public static final String BS_FORMULA_UNEXECUTE_RULE_SCRIPT = "";
    /**
     * 计算公式法投资收益现金流量科目合并脚本
     */
    public static final String CF_FORMULA_RULE_SCRIPT = "";
    /**
     * 计算公式法投资收益利润表科目实体脚本
     */
    public static final String PL_FORMULA_EXECUTE_RULE_SCRIPT = "";
    /**
     * 计算公式法投资收益利润表科目合并脚本
     */
    public static final String PL_FORMULA_UNEXECUTE_RULE_SCRIPT = "";
}
