/*
 * Enumerates where a template dimension is placed (hidden, row or column) and pairs each placement
 * with a localized label and a fixed panel key string. getName resolves the label through
 * MultiLangEnumBridge.loadKDString each time it is called. getValue returns the stored key, for
 * example "panel3" for ROWDIM.
 */
package kd.epm.eb.common.applyTemplate;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum TempDimConfigType {
    /**
     * 配置类型
     */
   HIDEDIM(TempDimConfigType.getHideDim(), "panel1"),
   ROWDIM(TempDimConfigType.getRowDim(), "panel3"),
   COLDIM(TempDimConfigType.getColDim(), "panel4");


    TempDimConfigType(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    private MultiLangEnumBridge name;
    private String value;

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    private static MultiLangEnumBridge getHideDim() {
        return new MultiLangEnumBridge("隐藏维", "TempDimConfigType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRowDim() {
        return new MultiLangEnumBridge("行维", "TempDimConfigType_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getColDim() {
        return new MultiLangEnumBridge("列维", "TempDimConfigType_3", "epm-eb-common");
    }
}
