/*
 * Describes the budget control-setting types, each pairing a localized display name with a string
 * code and an integer index. Lookups by integer index resolve a constant or its name, and a lazily
 * filled static table limits which period detail classifications (from BgControlPeriodTypeEnum) a
 * control type may be combined with. validateRelation checks a pairing against that table and
 * builds a localized message when it is not allowed. isMonthAddUp matches string codes against the
 * three month-accumulating types.
 */
package kd.epm.eb.common.enums;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

public enum BgControlSettingTypeEnum {

    /**
     * The third argument is the integer index used for lookups and table keys; it does not follow
     * declaration order (HALFYEAR is 12, declared third).
     */
    MONTH(getMONTH(),"MONTH",1),         // 按月控制
    QUARTER(getQUARTER(),"QUARTER",2),       // 按季控制
    HALFYEAR(getHALFYEAR(),"HALFYEAR",12),     // 按半年控制
    YEAR(getYEAR(),"YEAR",3),          // 年度总量
    MONTH_ADDUP(getMONTH_ADDUP(),"MONTH_ADDUP",4),    // 按月累计（年度）
    QUARTER_ADDUP(getQUARTER_ADDUP(),"QUARTER_ADDUP",5),  // 按季累计
    HALFYEAR_ADDUP(getHALFYEAR_ADDUP(),"HALFYEAR_ADDUP",16),   // 按半年累计
    MONTH_HALFYEAR_ADDUP(getMONTH_HALFYEAR_ADDUP(),"MONTH_HALFYEAR_ADDUP",6),//按月累计 （半年）
    QUARTER_HALFYEAR_ADDUP(getQUARTER_HALFYEAR_ADDUP(),"QUARTER_HALFYEAR_ADDUP",7),//半年内季累计
    MONTH_QUARTER_ADDUP(getMONTH_QUARTER_ADDUP(),"MONTH_QUARTER_ADDUP",8),//按月累计（季度）
    YEAR_MODEL_ADDIP(getYEAR_MODEL_ADDIP(),"YEAR_MODEL_ADDIP",9),//体系内年累计
    QUARTER_MODEL_ADDUP(getQUARTER_MODEL_ADDUP(),"QUARTER_MODEL_ADDUP",10),//体系内季累计
    MONTH_MODEL_ADDUP(getMONTH_MODEL_ADDUP(),"MONTH_MODEL_ADDUP",11),//体系内月累计
    MONTH_BY_YEAR_CURR_GROSS(getMONTH_BY_YEAR_CURR_GROSS(),"MONTH_BY_YEAR_CURR_GROSS",15),//当前年按月总量到当前
    /**
     * This number matches the constant name, as does the next constant, so the number tells these
     * three apart.
     */
    QUARTER_BY_YEAR_CURR_GROSS(getQUARTER_BY_YEAR_CURR_GROSS(),"QUARTER_BY_YEAR_CURR_GROSS",16),//当前年按季度总量到当前
    HALFYEAR_BY_YEAR_CURR_GROSS(getHALFYEAR_BY_YEAR_CURR_GROSS(),"HALFYEAR_BY_YEAR_CURR_GROSS",17),//当前年按半年总量到当前
    
    ;

    /**
     * Holds the bridge rather than a string; getName asks the bridge for its text on every call.
     */
    private MultiLangEnumBridge name = null;
    /**
     * String code, equal to the constant name; isMonthAddUp compares against this value.
     */
    private String number = null;
    /**
     * Integer code matched by valueOf, getNameByValue and the relation table keys.
     */
    private int index = 0;

    BgControlSettingTypeEnum(MultiLangEnumBridge name, String number, int index) {
        this.name = name;
        this.number = number;
        this.index = index;
    }

    /**
     * Each of these helpers builds a new bridge from default Chinese text, a resource key and the
     * project name, and is called once per constant during enum initialization.
     */
    private static MultiLangEnumBridge getMONTH() {
        return new MultiLangEnumBridge("按月控制","BgControlSettingTypeEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER() {
        return new MultiLangEnumBridge("按季控制","BgControlSettingTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getHALFYEAR() {
        return new MultiLangEnumBridge("按半年控制","BgControlSettingTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getYEAR() {
        return new MultiLangEnumBridge("年度总量","BgControlSettingTypeEnum_17","epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_ADDUP() {
        return new MultiLangEnumBridge("按月累计（年度）","BgControlSettingTypeEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER_ADDUP() {
        return new MultiLangEnumBridge("按季累计","BgControlSettingTypeEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getHALFYEAR_ADDUP() {
        return new MultiLangEnumBridge("按半年累计","BgControlSettingTypeEnum_16","epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_HALFYEAR_ADDUP() {
        return new MultiLangEnumBridge("按月累计（半年）","BgControlSettingTypeEnum_6","epm-eb-common");
    }
    private static MultiLangEnumBridge getQUARTER_HALFYEAR_ADDUP() {
        return new MultiLangEnumBridge("半年内季累计","BgControlSettingTypeEnum_7","epm-eb-common");
    }
    private static MultiLangEnumBridge getMONTH_QUARTER_ADDUP() {
        return new MultiLangEnumBridge("按月累计（季度）","BgControlSettingTypeEnum_8","epm-eb-common");
    }
    private static MultiLangEnumBridge getYEAR_MODEL_ADDIP() {
        return new MultiLangEnumBridge("体系内年累计","BgControlSettingTypeEnum_9","epm-eb-common");
    }
    private static MultiLangEnumBridge getQUARTER_MODEL_ADDUP() {
        return new MultiLangEnumBridge("体系内季累计","BgControlSettingTypeEnum_10","epm-eb-common");
    }
    private static MultiLangEnumBridge getMONTH_MODEL_ADDUP() {
        return new MultiLangEnumBridge("体系内月累计","BgControlSettingTypeEnum_11","epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_BY_YEAR_CURR_GROSS() {
        return new MultiLangEnumBridge("当前年按月总量到当前","BgControlSettingTypeEnum_12","epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER_BY_YEAR_CURR_GROSS() {
        return new MultiLangEnumBridge("当前年按季度总量到当前","BgControlSettingTypeEnum_15","epm-eb-common");
    }

    private static MultiLangEnumBridge getHALFYEAR_BY_YEAR_CURR_GROSS() {
        return new MultiLangEnumBridge("当前年按半年总量到当前","BgControlSettingTypeEnum_18","epm-eb-common");
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }
    public int getIndex() {
        return index;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose index equals value,
     * or null when none does.
     */
    public static BgControlSettingTypeEnum valueOf(int value) {
        for (BgControlSettingTypeEnum _enum : BgControlSettingTypeEnum.values()) {
            if (_enum.getIndex()==value) {
                return _enum;
            }
        }
        return null;
    }

    /**
     * Same scan as valueOf, but returns the localized name, and an empty string instead of null
     * when no index matches.
     */
    public static String getNameByValue(int value) {
        for (BgControlSettingTypeEnum bgControlSettingTypeEnum : BgControlSettingTypeEnum.values()) {
            if (bgControlSettingTypeEnum.getIndex()==value) {
                return bgControlSettingTypeEnum.getName();
            }
        }
        return "";
    }

    /**
     * Starts empty; filled by getRelationMap on first use.
     */
    private static final Map<Integer, List<Integer>> relationMap = Maps.newHashMap();

    // key: 控制方式, value: 可选的区间明细分类
    private static Map<Integer, List<Integer>> getRelationMap() {
        // The table is filled only while empty, so the first call populates it and later calls
        // return the same entries.
        if (relationMap.size() <1) {
            // key=MONTH 只能选择 MONTH
            relationMap.put(MONTH.getIndex(), Lists.newArrayList(BgControlPeriodTypeEnum.MONTH.getIndex()));
            // key=QUARTER 只能选择 MONTH  QUARTER
            relationMap.put(QUARTER.getIndex(), Lists.newArrayList(BgControlPeriodTypeEnum.MONTH.getIndex(),BgControlPeriodTypeEnum.QUARTER.getIndex()));
            // key=YEAR 只能选择 MONTH  QUARTER HALFYEAR
            relationMap.put(YEAR.getIndex(), Lists.newArrayList(BgControlPeriodTypeEnum.MONTH.getIndex(),BgControlPeriodTypeEnum.QUARTER.getIndex(),BgControlPeriodTypeEnum.HALFYEAR.getIndex()));
            // key=MONTH_ADDUP 只能选择 MONTH
            relationMap.put(MONTH_ADDUP.getIndex(), Lists.newArrayList(BgControlPeriodTypeEnum.MONTH.getIndex()));
            // key=QUARTER_ADDUP 只能选择 MONTH  QUARTER
            relationMap.put(QUARTER_ADDUP.getIndex(), Lists.newArrayList(BgControlPeriodTypeEnum.MONTH.getIndex(),BgControlPeriodTypeEnum.QUARTER.getIndex()));
        }
        return relationMap;
    }

    public static String validateRelation(int controlTypeValue, int periodClassifyValue) {
        // Control types without a table entry, such as HALFYEAR or YEAR_MODEL_ADDIP, get null
        // here.
        List<Integer> periodClassifyList = getRelationMap().get(controlTypeValue);
        // An empty string means the pairing is accepted: either the control type has no
        // restriction or the classification is in its allowed list. For example, QUARTER (2) with
        // the MONTH classification passes.
        if (CollectionUtils.isEmpty(periodClassifyList) || periodClassifyList.contains(periodClassifyValue))
            return "";
        // Reached only when the pairing is rejected. For example, QUARTER with the HALFYEAR
        // classification is rejected, and the message lists the names of MONTH and QUARTER.
        String controlTypeName = getNameByValue(controlTypeValue);
        StringBuilder periodClassifyName = new StringBuilder();
        for (Integer s : periodClassifyList) {
            // Each allowed classification index is turned into its display name through
            // BgControlPeriodTypeEnum, and a comma is appended after every entry.
            periodClassifyName.append(BgControlPeriodTypeEnum.getNameByValue(s)).append(',');
        }
        // Drops the trailing comma, so "A,B," becomes "A,B".
        if (periodClassifyName.length() > 0) {
            periodClassifyName.deleteCharAt(periodClassifyName.length()-1);
        }
        // String concatenation calls toString on each bridge, then adds the control type name and
        // the quoted, comma-joined list of allowed names.
        return new MultiLangEnumBridge("控制方式：'","BgControlSettingTypeEnum_13","epm-eb-common") + controlTypeName + new MultiLangEnumBridge("',只能选择的区间明细分类为：'","BgControlSettingTypeEnum_14","epm-eb-common") + periodClassifyName + "'";
    }

    /**
     * Builds a fresh list of the three codes on each call and returns true only for an exact
     * match. A null or unknown code gives false, never null.
     */
    public static Boolean isMonthAddUp(String controlType) {
        return Lists.newArrayList(MONTH_ADDUP.getNumber(),MONTH_HALFYEAR_ADDUP.getNumber(),MONTH_QUARTER_ADDUP.getNumber()).contains(controlType);
    }

}
