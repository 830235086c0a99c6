/*
 * Enumerates five storage statuses, coded by the single letters "A" to "E" in declaration order.
 * Each carries a multi-language display name from its own private factory. getValue exposes the
 * letter, and getName resolves the display text each time it is called.
 */
package kd.epm.eb.common.ebcommon.common.enums.dimension;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum OrgStoreStatusEnum {


    /**
     * Each letter code appears on exactly one constant, so a code identifies one status.
     */
    TEMPSAVE("A", getTEMPSAVE()),
    COMMIT("B", getCOMMIT()),
    AUDIT("C", getAUDIT()),
    REMOVE("D", getREMOVE()),
    DISABLE("E", getDISABLE());

    private String value;
    private MultiLangEnumBridge name;

    OrgStoreStatusEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    private static MultiLangEnumBridge getTEMPSAVE() {
        return new MultiLangEnumBridge("暂存", "OrgStoreStatusEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getCOMMIT() {
        return new MultiLangEnumBridge("已提交", "OrgStoreStatusEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getAUDIT() {
        return new MultiLangEnumBridge("已审核", "OrgStoreStatusEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getREMOVE() {
        return new MultiLangEnumBridge("移除", "OrgStoreStatusEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getDISABLE() {
        return new MultiLangEnumBridge("禁用", "OrgStoreStatusEnum_4","epm-eb-common");
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
