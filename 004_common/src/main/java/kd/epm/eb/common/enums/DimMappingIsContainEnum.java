/*
 * Names the two dimension mapping structures, with localized names and string indexes "0" and "1".
 */
package kd.epm.eb.common.enums;

/**
 * 维度映射结构：上下结构或平行结构
 */
public enum DimMappingIsContainEnum {
    UPPER_AND_LOWER_STRUCTURE(getUpperAndLowerStructure(), "0"),
    PARALLEL_STRUCTURE(getParallelStructure(), "1");

    /**
     * Fields are public final, so callers may read name and index directly; of the getters only
     * getName adds anything, resolving the bridge into localized text.
     */
    public final MultiLangEnumBridge name;
    public final String index;

    private DimMappingIsContainEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getIndex() {
        return this.index;
    }

    private static MultiLangEnumBridge getUpperAndLowerStructure(){
        return new MultiLangEnumBridge("上下结构","DimMappingIsContainEnum_0","epm-eb-common");
    }
    private static MultiLangEnumBridge getParallelStructure(){
        return new MultiLangEnumBridge("平行结构","DimMappingIsContainEnum_1","epm-eb-common");
    }
}
