package kd.epm.eb.formplugin.reportscheme.constant;

public enum EnterPageFromEnum {
    APPROVE, MSGAPPROVE, NORMAL;

    public Object getCode() {
        // GAP: body to write
        return null;
    }
}
