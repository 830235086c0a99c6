/*
 * Lists the supervision operations that can be performed on a task: submit, with value "1", or
 * edit and submit, with value "2". getEnumByValue maps a stored string value back to its constant.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 可进行的监督操作枚举
 */
public enum MonitorOperationEnum {
    /**
     * 提交 ==1
     */
    SUBMIT(getSUBMIT(), "1"),
    /**
     * 编制和提交 ==2
     */
    EDIT_AND_SUBMIT(getEDIT_AND_SUBMIT(), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    MonitorOperationEnum(MultiLangEnumBridge name, String value) {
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
    private static MultiLangEnumBridge getSUBMIT() {
        return new MultiLangEnumBridge("提交", "MonitorOperationEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getEDIT_AND_SUBMIT() {
        return new MultiLangEnumBridge("编制和提交", "MonitorOperationEnum_1", "epm-eb-common");
    }

    /**
     * Scans values() in declaration order and returns the first constant whose value equals the
     * argument. The comparison is constant.value.equals(value), so a null argument gives false
     * rather than an exception. Both null and unknown strings such as "3" therefore return null,
     * and callers must check for it.
     */
    public static MonitorOperationEnum getEnumByValue(String value) {
        for (MonitorOperationEnum operationEnum : MonitorOperationEnum.values()) {
            if (operationEnum.value.equals(value)) {
                return operationEnum;
            }
        }
        return null;
    }
}
