/*
 * Two kinds of execution log record, each mapped to the string code stored for it.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

/**
 * 规则执行记录（eb_ruleexeccaselog）的类型
 */
public enum TaskLogTypeEnum {
    /** 从报表执行规则 */
    report_exec("1"),
    /** 执行规则方案 */
    job_exec("2");

    private final String code;

    TaskLogTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
