/*
 * Defines two ways of viewing data, each pairing a fixed code with a bridge object that supplies
 * its display name.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ViewDataWayEnum {
    /**
     * The first argument becomes the code returned by getNumber, so DIRECTCHILD yields
     * directChild.
     */
    ALLDETAIL("allDetail", getAllDetail()), DIRECTCHILD("directChild", getDirectChild());

    private String number;
    private MultiLangEnumBridge name;

    public String getNumber()
    {
        return this.number;
    }

    public String getName()
    {
        // Text comes from loadKDString on every call and is not stored in the enum.
        return this.name.loadKDString();
    }

    ViewDataWayEnum(String number, MultiLangEnumBridge name) {

        this.name = name;
        this.number = number;
    }

    private static MultiLangEnumBridge getAllDetail() {
        return new MultiLangEnumBridge("明细数据", "ViewDataWayEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDirectChild() {
        return new MultiLangEnumBridge("下级数据", "ViewDataWayEnum_1", "epm-eb-common");
    }
}
