/*
 * Tags three detail kinds (other, member permission and template distribution) with the fixed
 * string codes "0", "1" and "2" that getValue returns.
 */
package kd.epm.eb.common.ebcommon.common.enums;

public enum  DetailTypeEnum {
    /**
     * 其他
     * */
    OTHERS("0"),
    /**
     * 成员权限
     * */
    MEMBERPERM("1"),
    /**
     * 模板分配
     * */
    TEMPLATEDIS("2");

    private String value;

    public String getValue() {
        return value;
    }

    DetailTypeEnum(String value){
        this.value = value;
    }

}
