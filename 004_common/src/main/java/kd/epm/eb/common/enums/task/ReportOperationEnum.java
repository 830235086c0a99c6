/*
 * Lists the reporting operations allowed on a task: submit, with value "1", or edit, with value
 * "2". Each constant keeps a multilingual label, and getEnumByValue maps a stored string value
 * back to its constant.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 可进行的上报操作枚举
 */
public enum ReportOperationEnum {
    /**
     * 提交 ==1
     */
    SUBMIT(getSUBMIT(), "1"),
    /**
     * 编制 ==2
     */
    EDIT(getEDIT(), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    ReportOperationEnum(MultiLangEnumBridge name, String value) {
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
        return new MultiLangEnumBridge("提交", "ReportOperationEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getEDIT() {
        return new MultiLangEnumBridge("编制", "ReportOperationEnum_1", "epm-eb-common");
    }

    /**
     * Compares each constant's value with the argument in declaration order. A match on "1"
     * returns SUBMIT and "2" returns EDIT. Anything else, including null, falls through and
     * returns null.
     */
    public static ReportOperationEnum getEnumByValue(String value) {
        for (ReportOperationEnum operationEnum : ReportOperationEnum.values()) {
            if (operationEnum.value.equals(value)) {
                return operationEnum;
            }
        }
        return null;
    }
}
