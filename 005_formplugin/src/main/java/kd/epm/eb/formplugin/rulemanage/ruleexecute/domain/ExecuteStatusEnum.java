package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public enum ExecuteStatusEnum {
    FAILED, PARTFAILED, SUCCESS, RUNNING, TASKRUNNING, WAITING, CANCEL;

    public static ExecuteStatusEnum getEnumByIndex(String executestatus) {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public String getIndex() {
        // GAP: body to write
        return null;
    }
}
