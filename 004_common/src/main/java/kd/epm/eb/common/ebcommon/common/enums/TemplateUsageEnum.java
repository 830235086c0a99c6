/*
 * Maps two template usages to the string codes "1" and "2", which getValue returns unchanged.
 */
package kd.epm.eb.common.ebcommon.common.enums;

public enum TemplateUsageEnum {


    FORWEAVE("1"),
    FORQUERY("2");
    private String value;

    TemplateUsageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
