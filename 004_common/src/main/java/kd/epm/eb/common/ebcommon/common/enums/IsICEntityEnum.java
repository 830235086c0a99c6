/*
 * Yes/no choice for IsICEntity, with code "1" mapped to IS_IC_ENTITY and "0" to NOT_IC_ENTITY,
 * each carrying a multilingual label.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum IsICEntityEnum {
    /* 是 */
    IS_IC_ENTITY(new MultiLangEnumBridge("是", "IsICEntityEnum_0", "epm-eb-common"), "1"),
    /* 否 */
    NOT_IC_ENTITY(new MultiLangEnumBridge("否", "IsICEntityEnum_1", "epm-eb-common"), "0");


    private MultiLangEnumBridge bridge;
    private String index;

    IsICEntityEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns null for any other code, while a null argument throws NullPointerException because a
     * Java switch on a String dereferences it.
     */
    public static IsICEntityEnum getEnum(String str){
        switch (str){
            case "1":
                return IS_IC_ENTITY;
            case "0":
                return NOT_IC_ENTITY;
        }
        return null;
    }
}
