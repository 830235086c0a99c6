/*
 * Splits permissions into manager, data and an all-group, each identified by a one-character code
 * and a localized name. Code lookup falls back to DATA instead of failing. sameByValue compares
 * only the first character of a string against the code.
 */
package kd.epm.eb.common.permission.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum PermGroupEnum {
    MANAGER('M', getManager()),
    DATA('D', getData()),
    /** 所有范围使用，查询某些权限时，可能权限组M和D的都需要查 */
    ALL('A', getAll()),
    ;

    private char value;
    private MultiLangEnumBridge name;

    private PermGroupEnum(char value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public char getValue() {
        return this.value;
    }

    public String getName() {
        return name.loadKDString();
    }

    private static MultiLangEnumBridge getManager() {
        return new MultiLangEnumBridge("管理", "PermGroupEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getData() {
        return new MultiLangEnumBridge("数据", "PermGroupEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAll() {
        return new MultiLangEnumBridge("所有", "PermGroupEnum_3", "epm-eb-common");
    }

    public static PermGroupEnum getPermGropByVal(char value) {
        for (PermGroupEnum permGroupEnum : values()) {
            if (permGroupEnum.getValue() == value) {
                return permGroupEnum;
            }
        }
        // An unmatched code such as 'X' yields DATA rather than null.
        return DATA;
    }

    public boolean sameByValue(String valStr) {
        // For DATA, "D1" matches and "M" does not; a null or empty string is always false.
        return StringUtils.isNotEmpty(valStr) && valStr.charAt(0) == this.value;
    }

}
