/*
 * Tells target schemes (code "1") from adjustment schemes (code "2").
 */
package kd.epm.eb.common.decompose.entity;

public enum DecomposeSchemeType {

    TARGET("1"),
    ADJUST("2");

    private String value;

    DecomposeSchemeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
