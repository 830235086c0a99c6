/*
 * Lists the states a preceding task can be in: submitted, with value "1", or audited, with value
 * "2". getEnumByValue turns a stored string back into the matching constant.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 前置任务状态枚举
 */
public enum PreTaskStatusEnum {
    /**
     * 已提交 ==1
     */
    SUBMITTED(getSUBMITTED(), "1"),
    /**
     * 已审核 ==2
     */
    COMPLETED(getCOMPLETED(), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    PreTaskStatusEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    //静态方法
    private static MultiLangEnumBridge getSUBMITTED() {
        return new MultiLangEnumBridge("已提交", "PreTaskStatusEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCOMPLETED() {
        return new MultiLangEnumBridge("已审核", "PreTaskStatusEnum_1", "epm-eb-common");
    }

    /**
     * Loops over values() and calls equals on each constant's own value, so a null argument does
     * not throw. Any input other than "1" or "2", including null, ends the loop and returns null
     * rather than a default constant.
     */
    public static PreTaskStatusEnum getEnumByValue(String value) {
        for (PreTaskStatusEnum preTaskStatusEnum : PreTaskStatusEnum.values()) {
            if (preTaskStatusEnum.value.equals(value)) {
                return preTaskStatusEnum;
            }
        }
        return null;
    }
}
