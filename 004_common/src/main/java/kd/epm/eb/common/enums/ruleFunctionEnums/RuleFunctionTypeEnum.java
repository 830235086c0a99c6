/*
 * Lists the categories that rule functions are grouped under. Each category pairs a localized
 * display label with a fixed string key, and getEnumByKey maps that key back to the constant. All
 * is a pseudo-category: RuleFunctionEnum.getFunctionsByType treats it as a match for every
 * function, and no function is declared with it.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RuleFunctionTypeEnum {
    All(getALL(),"all"),//全部
    Relation(getRelation(),"relation"),//关系函数
    Bool(getBOOLEAN(),"boolean"),// 布尔函数
    Meth(getMATH(),"math"),// 数学函数
    Finance(getFINANCE(),"finance"),// 财务函数
    DateFun(getDateFun(),"DateFun");// 日期函数

    /**
     * name holds the localized label, resolved on each getName call. key is the fixed string that
     * getEnumByKey matches on.
     */
    private MultiLangEnumBridge name;
    private String key;

    RuleFunctionTypeEnum(MultiLangEnumBridge name,String key){
        this.name = name;
        this.key = key;
    }
    private static MultiLangEnumBridge getALL() {
        return new MultiLangEnumBridge("全部函数", "RuleFunctionTypeEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRelation() {
        return new MultiLangEnumBridge("关系函数", "RuleFunctionTypeEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getFINANCE() {
        return new MultiLangEnumBridge("财务函数", "RuleFunctionTypeEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBOOLEAN() {
        return new MultiLangEnumBridge("布尔函数", "RuleFunctionTypeEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getMATH() {
        return new MultiLangEnumBridge("数学函数", "RuleFunctionTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDateFun() {
        return new MultiLangEnumBridge("日期函数", "RuleFunctionTypeEnum_5", "epm-eb-common");
    }

    /**
     * Exact, case-sensitive scan over the keys. An unknown or null value returns null. The DateFun
     * key is capitalised unlike the others, so "datefun" finds nothing.
     */
    public static RuleFunctionTypeEnum getEnumByKey(String value) {
        RuleFunctionTypeEnum functionType = null;
        for (RuleFunctionTypeEnum type : RuleFunctionTypeEnum.values()) {
            if (type.key.equals(value)) {
                functionType = type;
                break;
            }
        }
        return functionType;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getKey() {
        return key;
    }
}
