/*
 * Three change types (year-to-date, current period and all), each paired with a localized name and
 * the string index "0", "1" or "2", with valueof mapping an index back to its constant.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum  DChangeTypeEnum {
    /**
     * 本年累计
     * */
    YTD(getYTD(), "0"),
    /**
     * 本期
     * */
    CurrentPeriods(getCurrentPeriods(), "1"),
    /**
     * 所有
     * */
    All(getAll(), "2");

    private MultiLangEnumBridge name;
    private String index;

    private static MultiLangEnumBridge getAll() {
        return new MultiLangEnumBridge("所有类型","DChangeTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getCurrentPeriods() {
        return new MultiLangEnumBridge("本期","DChangeTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getYTD() {
        return new MultiLangEnumBridge("本年累计","DChangeTypeEnum_0","epm-eb-common");
    }

    DChangeTypeEnum(MultiLangEnumBridge name, String index){
        this.name = name;
        this.index = index;
    }

    public  String getName(){
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }


    /**
     * Scans values() in order, so "1" gives CurrentPeriods and "3" reaches the throw, while a null
     * index fails with NullPointerException at equals. Unlike the built-in valueOf, it matches on
     * the index, not the constant name.
     */
    public static DChangeTypeEnum valueof(String index) {
        for (DChangeTypeEnum d : DChangeTypeEnum.values()) {
            if (index.equals(d.getIndex())) {
                return d;
            }
        }
        throw new RuntimeException(  "not found DChangeTypeEnum :" + index);
    }
}
