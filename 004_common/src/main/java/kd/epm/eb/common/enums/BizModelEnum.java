/*
 * Lists three preset business models, each with a code, a display-name bridge and a preset flag
 * set to "1". getName loads the text, while getNameKey hands out the stored bridge itself.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum BizModelEnum {

    AUNNALBUDGET("AunnalBudget", getAUNNALBUDGET(),"1"),

    THREEYEARPLAN("ThreeYearPlan", getTHREEYEARPLAN(),"1"),

    FIVEYEARPLAN("FiveYearPlan", getFIVEYEARPLAN(),"1");

    private String number;
    private MultiLangEnumBridge name;
    private String isSysPreset;

    BizModelEnum(String number, MultiLangEnumBridge name,String isSysPreset) {
        this.number = number;
        this.name = name;
        this.isSysPreset = isSysPreset;
    }

    private static MultiLangEnumBridge getAUNNALBUDGET() {
        return new MultiLangEnumBridge("年度预算", "BizModelEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getTHREEYEARPLAN() {
        return new MultiLangEnumBridge("三年规划", "BizModelEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getFIVEYEARPLAN() {
        return new MultiLangEnumBridge("五年规划", "BizModelEnum_2", "epm-eb-common");
    }
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public MultiLangEnumBridge getNameKey(){
        return this.name;
    }
    public String getIsSysPreset() {
        return isSysPreset;
    }

    /**
     * Builds a new list on each call in declaration order, so callers can change it without
     * affecting the enum. A new constant must also be added here, because the list is not built
     * from values().
     */
    public static List<BizModelEnum> getAll(){
        List<BizModelEnum> list = new ArrayList<>();
        list.add(AUNNALBUDGET);
        list.add(THREEYEARPLAN);
        list.add(FIVEYEARPLAN);
        return list;
    }
}
