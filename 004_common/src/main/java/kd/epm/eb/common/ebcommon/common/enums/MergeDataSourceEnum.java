/*
 * Lists the sources elimination detail data can be fetched from, each with a multilingual label
 * and a string index from "1" to "4".
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 抵销明细取数数据来源
 */
public enum MergeDataSourceEnum{
    SIRpt(new MultiLangEnumBridge("报表汇总", "MergeDataSourceEnum_0", "epm-eb-common"), "1"),
    CSTE(new MultiLangEnumBridge("合并录入", "MergeDataSourceEnum_1", "epm-eb-common"), "2"),
    CSTESIRpt(new MultiLangEnumBridge("合并录入及报表汇总", "MergeDataSourceEnum_2", "epm-eb-common"), "3"),
    ALL(new MultiLangEnumBridge("全部", "MergeDataSourceEnum_3", "epm-eb-common"), "4"),
    ;

    private MultiLangEnumBridge bridge;
    private String index;

    MergeDataSourceEnum(MultiLangEnumBridge bridge, String index) {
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
     * Compares against the label as loadKDString returns it, so the argument must be in the same
     * language; a null or unknown name falls back to SIRpt instead of failing, since equals(null)
     * is false.
     */
    public static MergeDataSourceEnum getValueByName(String name) {
        for(MergeDataSourceEnum value : MergeDataSourceEnum.values()) {
            if(value.getName().equals(name)) {
                return value;
            }
        }
        return SIRpt;
    }
}
