package kd.epm.eb.formplugin.ruleexec.enums;

public enum TaskLogTypeEnum {
    ;
    public static TaskLogTypeEnum report_exec;

    public Object getCode() {
        // GAP: body to write
        return null;
    }
}
