/*
 * Names the three checks run on save by their string keys, with a reverse lookup from a key to its
 * constant.
 */
package kd.epm.eb.common.enums;

/**
 * 保存检验类型枚举类
 */
public enum SaveCheckTypeEnum {
    EMPTY_CHECK("emptyCheck"), //  检测是否填写
    NUMBER_VALID("numberValid"),// 检测合法性
    NUMBER_REPEAT("numberRepeat");//检测是否重复

    private final String checkKey;

    SaveCheckTypeEnum(String checkKey) {
        this.checkKey = checkKey;
    }

    public String getCheckKey() {
        return checkKey;
    }

    /**
     * Exact, case-sensitive match on the key; an unknown or null key returns null.
     */
    public static SaveCheckTypeEnum getCheckTypeByKey(String checkKey) {
        for (SaveCheckTypeEnum saveCheckTypeEnum : SaveCheckTypeEnum.values()) {
            if (saveCheckTypeEnum.checkKey.equals(checkKey)) {
                return saveCheckTypeEnum;
            }
        }
        return null;
    }
}
