/*
 * Lists the conditions that compare a cell with an average, and pairs each one with an integer
 * code and a localized label. The codes run from 0 to 9 in declaration order, so each code equals
 * its constant's ordinal. The static lookups convert between code and label by scanning values(),
 * and return null when nothing matches.
 */
package kd.epm.eb.spread.command.rule.typeenum;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum AverageConditionTypeEnum {
    above(0, getAbove()),
    below(1, getBelow()),
    equalOrAbove(2, getEqualOrAbove()),
    equalOrBelow(3, getEqualOrBelow()),
    above1StdDev(4, getAbove1StdDev()),
    below1StdDev(5, getBelow1StdDev()),
    above2StdDev(6, getAbove2StdDev()),
    below2StdDev(7, getBelow2StdDev()),
    above3StdDev(8, getAbove3StdDev()),
    below3StdDev(9, getBelow3StdDev());

    /**
     * This boxed code is set once by the constructor, and the lookups compare it with equals.
     */
    private Integer value;
    private MultiLangEnumBridge name;

    AverageConditionTypeEnum(Integer value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches against the text getName returns at the time of the call, and the first equal label
     * wins. For example, the label of below returns 1, and an unknown name returns null.
     */
    public static Integer getValue(String name) {
        for (AverageConditionTypeEnum value : values()) {
            if (value.getName().equals(name)) {
                return value.getValue();
            }
        }
        return null;
    }

    /**
     * Integer.equals compares by value, so getName(3) gives the label of equalOrBelow, while null
     * or 10 gives null.
     */
    public static String getName(Integer value) {
        for (AverageConditionTypeEnum averageConditionTypeEnum : values()) {
            if (averageConditionTypeEnum.getValue().equals(value)) {
                return averageConditionTypeEnum.getName();
            }
        }
        return null;
    }

    /**
     * The bridges are built by static methods because enum constants are created before any other
     * static field is set. A constant's constructor call can therefore only use code that needs no
     * static state.
     */
    private static MultiLangEnumBridge getAbove() {
        return new MultiLangEnumBridge("高于", "AverageConditionTypeEnum_0", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getBelow() {
        return new MultiLangEnumBridge("低于", "AverageConditionTypeEnum_1", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getEqualOrAbove() {
        return new MultiLangEnumBridge("等于或高于", "AverageConditionTypeEnum_2", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getEqualOrBelow() {
        return new MultiLangEnumBridge("等于或低于", "AverageConditionTypeEnum_3", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getAbove1StdDev() {
        return new MultiLangEnumBridge("标准偏差高于1", "AverageConditionTypeEnum_4", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getBelow1StdDev() {
        return new MultiLangEnumBridge("标准偏差低于1", "AverageConditionTypeEnum_5", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getAbove2StdDev() {
        return new MultiLangEnumBridge("标准偏差高于2", "AverageConditionTypeEnum_6", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getBelow2StdDev() {
        return new MultiLangEnumBridge("标准偏差低于2", "AverageConditionTypeEnum_7", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getAbove3StdDev() {
        return new MultiLangEnumBridge("标准偏差高于3", "AverageConditionTypeEnum_8", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getBelow3StdDev() {
        return new MultiLangEnumBridge("标准偏差低于3", "AverageConditionTypeEnum_9", "epm-eb-spread");
    }
}
