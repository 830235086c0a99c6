/*
 * Defines two permission kinds, manage with the value 1 and use with the value 2, each with a
 * localized name. No reverse lookup from a value is provided.
 */
package kd.epm.eb.common.enums;

public enum PermControlEnum {
    MANAGE(getMANAGE(), 1),
    USE(getUSE(), 2);


    private MultiLangEnumBridge name;
    private int value;

    PermControlEnum(final MultiLangEnumBridge name, final int value){
        this.name = name;
        this.value = value;
    }

    /**
     * Loads the label through the bridge on each call.
     */
    public String getName() {
        return name.loadKDString();
    }

    public int getValue() {
        return value;
    }

    private static MultiLangEnumBridge getMANAGE() {
        return new MultiLangEnumBridge("管理权","PermControlEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getUSE() {
        return new MultiLangEnumBridge("使用权","PermControlEnum_1","epm-eb-common");
    }
}
