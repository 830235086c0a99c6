/*
 * Enumerates the objects an analysis-report setting can apply to. Each constant is keyed by a
 * string index from "0" to "6" and carries a MultiLangEnumBridge, which a private static factory
 * builds while the constants initialize. Callers resolve a stored index with getEnumByIndex and
 * test for the rate kinds with isRateEnum.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description:  适用对象
 */
public enum ApplicableObjectEnum {

    None("0",getNoneMame()),
    Self("1", getSelfName()),
    YearOnYear("2", getYOYName()),
    YoyGrowth("3", getYGName()),
    Ring("4", getRingName()),
    RingGrowth("5", getRGName()),
    BudgetExeGrowth("6", getBEName());

    private String index;
    private MultiLangEnumBridge name;

    ApplicableObjectEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    /**
     * Delegates to the bridge's loadKDString on every call; nothing is cached here.
     */
    public String getName() {
        return name.loadKDString();
    }

    public void setName(String name) {
        this.name = new MultiLangEnumBridge(name, "", "");
    }

    @Override
    public String toString() {
        return "ApplicableObjectEnum{" +
                "index='" + index + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Scans values() in declaration order and returns the first constant whose index equals the
     * argument, so "4" returns Ring. An unmatched index such as "7" ends in a KDBizException. The
     * argument must be non-null because equals is called on it.
     */
    public static ApplicableObjectEnum getEnumByIndex(String index){
        for (ApplicableObjectEnum value : ApplicableObjectEnum.values()) {
            if(index.equals(value.index)){
                return value;
            }
        }
        throw new KDBizException("not find ApplicableObjectEnum by index: "+index);
    }

    /**
     * 是否是 同比增长率/环比增长率/预算执行率
     */
    public static boolean isRateEnum(String index){
        // The constants' indexes sit on the left of equals, so a null index simply yields false.
        // "3", "5" and "6" give true, while "2" (YearOnYear) gives false.
        return YoyGrowth.index.equals(index) || RingGrowth.index.equals(index) || BudgetExeGrowth.index.equals(index);
    }

    private static  MultiLangEnumBridge getBEName() {
        return new MultiLangEnumBridge("预算执行率", "ApplicableObjectEnum_6", "epm-eb-formplugin");
    }
    private static  MultiLangEnumBridge getRGName() {
        return new MultiLangEnumBridge("环比增长率", "ApplicableObjectEnum_5", "epm-eb-formplugin");
    }
    private static  MultiLangEnumBridge getRingName() {

        return new MultiLangEnumBridge("环比", "ApplicableObjectEnum_4", "epm-eb-formplugin");

    }

    private static  MultiLangEnumBridge getYGName() {
        return new MultiLangEnumBridge("同比增长率", "applicableObjectEnum_3", "epm-eb-formplugin");
    }

    private static  MultiLangEnumBridge getYOYName() {
        return new MultiLangEnumBridge("同比", "ApplicableObjectEnum_2", "epm-eb-formplugin");
    }

    private static  MultiLangEnumBridge getSelfName() {
        return new MultiLangEnumBridge("自身", "ApplicableObjectEnum_1", "epm-eb-formplugin");
    }

    private static  MultiLangEnumBridge getNoneMame() {
        return new MultiLangEnumBridge("不适用", "ApplicableObjectEnum_0", "epm-eb-formplugin");
    }
}
