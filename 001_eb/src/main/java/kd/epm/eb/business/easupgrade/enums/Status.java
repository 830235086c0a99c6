/*
 * Four outcome states, each mapped to a one-character string code from "0" to "3".
 */
package kd.epm.eb.business.easupgrade.enums;

public enum Status {
    FAILED("0"), SUCCEED("1"), SYNC("2"), UPGRADE("3");
    public final String val;

    private Status(String val) {
        this.val = val;
    }
    public String getVal() {
        return val;
    }
}
