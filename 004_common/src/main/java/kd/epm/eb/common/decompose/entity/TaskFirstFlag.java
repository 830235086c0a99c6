/*
 * Marks an initial task with code "1" and a localized label; the static helpers search the
 * constants by code or by name.
 */
package kd.epm.eb.common.decompose.entity;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum TaskFirstFlag {

    FIRST_FLAG("1", new MultiLangEnumBridge("初始任务","TaskFirstFlag_0","epm-eb-business"));

    private String number;
    private MultiLangEnumBridge bridge;

    TaskFirstFlag(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Matches on the number code, so getNameByNumber("1") returns the label and any other input,
     * null included, returns null.
     */
    public static String getNameByNumber(String number){
        TaskFirstFlag[] values = values();
        for (TaskFirstFlag effStatus : values) {
            if(effStatus.number.equals(number)){
                return effStatus.bridge.loadKDString();
            }
        }
        return null;
    }

    /**
     * Compares against the constant name, not the code: contain("FIRST_FLAG") is true while
     * contain("1") is false.
     */
    public static boolean contain(String value) {
        for(TaskFirstFlag effStatus : values()){
            if(effStatus.toString().equals(value)){
                return true;
            }
        }
        return false;
    }

}
