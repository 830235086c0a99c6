/*
 * Holds scheme visibility as string codes, "1" for a private scheme and "2" for a shared one.
 */
package kd.epm.eb.common.enums;

/**
 * 方案类型：私有、共享
 */
public enum DiffSchemeTypeEnum {
    PRIVATE("1"),
    SHARE("2");

    private String value;

    public String getValue() {
        return value;
    }

    private DiffSchemeTypeEnum(String value){
        this.value=value;
    }

}
