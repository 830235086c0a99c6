/*
 * Two view usages, editing and analysis, with indexes 0 and 1 and a localized name loaded by
 * getName. No lookup from an index back to its constant is defined here.
 */
package kd.epm.eb.common.enums;

public enum ViewUsageEnum {
    EDIT(getEDIT(),"0"),
    ANALYSIS(getANALYSIS(),"1");

    private MultiLangEnumBridge name;
    private String index;

    private ViewUsageEnum(MultiLangEnumBridge name,String index){
        this.name=name;
        this.index=index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    private static MultiLangEnumBridge getEDIT() {
        return new MultiLangEnumBridge("编制","ViewUsageEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getANALYSIS() {
        return new MultiLangEnumBridge("分析","ViewUsageEnum_1","epm-eb-common");
    }


}
