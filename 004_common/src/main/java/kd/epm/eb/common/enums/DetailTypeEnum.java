/*
 * Tags the detail kinds OTHERS, MEMBERPERM and TEMPLATEDIS with the string values "0", "1" and
 * "2".
 */
package kd.epm.eb.common.enums;

/**
 * 明细类型标识
 */
public enum DetailTypeEnum {

    OTHERS("0"),
    MEMBERPERM("1"),
    TEMPLATEDIS("2"),
    ;

    private String value;

    public String getValue() {
        return value;
    }

    private DetailTypeEnum(String value) {
        this.value = value;
    }
}
