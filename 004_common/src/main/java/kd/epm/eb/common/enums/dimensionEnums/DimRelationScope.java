/*
 * Two scopes for a dimension relation, budget template and business model, each with a localized
 * display name and a string index; TEMPLATE is "1" and BIZMODEL is "0", so the index runs opposite
 * to declaration order.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DimRelationScope {

    TEMPLATE(getTEMPLATE(), "1"), BIZMODEL(getBIZMODEL(), "0");

    private MultiLangEnumBridge name;

    private String index;

    DimRelationScope(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    private static MultiLangEnumBridge getTEMPLATE() {
        return new MultiLangEnumBridge("预算模板", "DimRelationScope_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBIZMODEL() {
        return new MultiLangEnumBridge("业务模型", "DimRelationScope_1", "epm-eb-common");
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

}
