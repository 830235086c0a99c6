/*
 * Lists the three ways the preparation page can be entered, each tied to a fixed lowercase code
 * string.
 */
package kd.epm.eb.formplugin.reportscheme.constant;

/**
 * 报表编制页面的进入方式；code 存入页面缓存 enterPageFrom
 */
public enum EnterPageFromEnum {
    /** 从审批单进入 */
    APPROVE("approve"),
    /** 从消息（审批消息）进入 */
    MSGAPPROVE("msgapprove"),
    /** 正常打开 */
    NORMAL("normal");

    private final String code;

    EnterPageFromEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
