/*
 * Names the three states of an apply template, each with an explicit int value and a localized
 * label.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 *  申报模板的状态
 */
public enum ApplyTempStatusEnum {
    SAVE(0, getSave()),
    PUBLISH(1, getPublish()),
    PREPUBLISH(2, getPrePublish());


    private int value;
    private MultiLangEnumBridge name=null;

    ApplyTempStatusEnum(int value,MultiLangEnumBridge name){
        this.name = name;
        this.value = value;
    }

    private static MultiLangEnumBridge getSave() {
        return new MultiLangEnumBridge("保存", "ApplyTempStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPublish() {
        return new MultiLangEnumBridge("发布", "ApplyTempStatusEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPrePublish() {
        return new MultiLangEnumBridge("预发布", "ApplyTempStatusEnum_2", "epm-eb-common");
    }

    /**
     * Returns the explicit value, not ordinal(). Today the two coincide (SAVE 0, PUBLISH 1,
     * PREPUBLISH 2), but reordering the constants would change only the ordinal.
     */
    public int getValue() {
        return value;
    }


    public String getName() {
        return name.loadKDString();
    }
}
