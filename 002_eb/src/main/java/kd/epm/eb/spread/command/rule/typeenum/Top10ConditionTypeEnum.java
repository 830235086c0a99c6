/*
 * Names the two directions of a ranked rule: bottom with code 0 and top with code 1, each with a
 * localized label. The lookups map between code and label and return null when nothing matches.
 */
package kd.epm.eb.spread.command.rule.typeenum;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum Top10ConditionTypeEnum {
    bottom(0,getBottom()),
    top(1,getTop());

    private Integer value;
    private MultiLangEnumBridge name;

    Top10ConditionTypeEnum(Integer value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static Integer getValue(String name) {
        for (Top10ConditionTypeEnum value : values()) {
            if (value.getName().equals(name)) {
                return value.getValue();
            }
        }
        return null;
    }

    /**
     * getName(1) gives the label of top. Any code other than 0 or 1, including null, gives null.
     */
    public static String getName(Integer value) {
        for (Top10ConditionTypeEnum top10ConditionTypeEnum : values()) {
            if (top10ConditionTypeEnum.getValue().equals(value)) {
                return top10ConditionTypeEnum.getName();
            }
        }
        return null;
    }

    /**
     * Unlike the factories in the sibling enums, these two are public, so other code can build the
     * same label bridge directly.
     */
    public static MultiLangEnumBridge getBottom() {
        return new MultiLangEnumBridge("最低","Top10ConditionTypeEnum_0", "epm_eb_spread");
    }

    public static MultiLangEnumBridge getTop(){
        return new MultiLangEnumBridge("最高", "Top10ConditionTypeEnum_1","epm_eb_spread");
    }
}
