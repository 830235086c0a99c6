/*
 * Names the F7 filter range types. Each carries a string number equal to its constant name and an
 * int index, and either key resolves back to the constant.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * F7过滤类型定义
 */
public enum F7RangeTypeEnum {
    ALL("ALL", 1),
    MINI("MINI", 20),
    CUSTOMIZE("CUSTOMIZE", 30),
    DEFAULT("DEFAULT", 40);

    private String number;
    private int index;

    F7RangeTypeEnum(String number, int index) {
        this.number = number;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }


    /**
     * Compares with the project's StringUtils.equals in declaration order, and no match returns
     * null.
     */
    public static F7RangeTypeEnum numberOf(@NotNull String number) {
        for (F7RangeTypeEnum type : F7RangeTypeEnum.values()) {
            if (StringUtils.equals(type.getNumber(), number)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Indexes are sparse (1, 20, 30, 40). For example, indexOf(20) gives MINI and indexOf(2) gives
     * null.
     */
    public static F7RangeTypeEnum indexOf(int index) {
        for (F7RangeTypeEnum type : F7RangeTypeEnum.values()) {
            if (type.getIndex() == index) {
                return type;
            }
        }
        return null;
    }
}
