/*
 * Two share types for a dimension, base data and budget dimension, each with a localized display
 * name and a string index that matches its declaration position: BASEDATA is "0" and BUDGETDIM is
 * "1".
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DimShareType {

    BASEDATA(getBASEDATA(), "0"), BUDGETDIM(getBUDGETDIM(), "1");

    private MultiLangEnumBridge name;

    private String index;

    DimShareType(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    private static MultiLangEnumBridge getBASEDATA() {
        return new MultiLangEnumBridge("基础资料", "DimShareType_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBUDGETDIM() {
        return new MultiLangEnumBridge("预算维度", "DimShareType_1", "epm-eb-common");
    }

    /**
     * The label is loaded through the bridge on each call, not stored as text.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

}
