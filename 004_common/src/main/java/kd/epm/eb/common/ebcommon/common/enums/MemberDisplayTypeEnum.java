/*
 * Lists the eight ways a dimension member can be shown when the display is switched, each with a
 * short label, an int index from 1 to 8 and a longer descriptive label. getName resolves the short
 * label to a string through loadKDString, while getDisplayName hands back the descriptive bridge
 * unresolved, so the caller has to load that text itself. No lookup from index to constant is
 * given here, so callers compare index themselves.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 维度切换成员显示枚举值
 */
public enum MemberDisplayTypeEnum {
    NAME(new MultiLangEnumBridge("名称", "MemberDisplayTypeEnum_0", "epm-eb-common"), 1, new MultiLangEnumBridge("显示维度成员名称", "MemberDisplayTypeEnum_8", "epm-eb-common")),
    NUMBER(new MultiLangEnumBridge("编码", "MemberDisplayTypeEnum_1","epm-eb-common"), 2, new MultiLangEnumBridge("显示维度成员编码", "MemberDisplayTypeEnum_9", "epm-eb-common")),
    NAMEANDNUMBER(new MultiLangEnumBridge("名称和编码", "MemberDisplayTypeEnum_2", "epm-eb-common"), 3,new MultiLangEnumBridge("显示维度成员名称和编码", "MemberDisplayTypeEnum_10", "epm-eb-common")),
    SIMPLENAME(new MultiLangEnumBridge("简称", "MemberDisplayTypeEnum_3", "epm-eb-common"), 4, new MultiLangEnumBridge("显示维度成员简称", "MemberDisplayTypeEnum_11", "epm-eb-common")),
    SIMNAMENUMBER(new MultiLangEnumBridge("简称和编码", "MemberDisplayTypeEnum_4", "epm-eb-common"), 5,new MultiLangEnumBridge("显示维度成员简称和编码", "MemberDisplayTypeEnum_12", "epm-eb-common")),
    LONGNUMBER(new MultiLangEnumBridge("长编码", "MemberDisplayTypeEnum_5", "epm-eb-common"), 6,new MultiLangEnumBridge("显示维度成员长编码", "MemberDisplayTypeEnum_13", "epm-eb-common")),
    LONGNAME(new MultiLangEnumBridge("长名称", "MemberDisplayTypeEnum_6", "epm-eb-common"), 7,new MultiLangEnumBridge("显示维度成员长名称", "MemberDisplayTypeEnum_14", "epm-eb-common")),
    LONGNAMENUMBER(new MultiLangEnumBridge("长名称和长编码", "MemberDisplayTypeEnum_7", "epm-eb-common"), 8,new MultiLangEnumBridge("显示维度成员长名称和长编码", "MemberDisplayTypeEnum_15", "epm-eb-common")),
    ;
    /**
     * Public and not final, so code outside the enum can replace a constant's short label for
     * every user of that constant.
     */
    public MultiLangEnumBridge bridge;
    public final int index;
    public final MultiLangEnumBridge displayName;

    MemberDisplayTypeEnum(MultiLangEnumBridge bridge, int index, MultiLangEnumBridge displayName) {
        this.bridge = bridge;
        this.index = index;
        this.displayName = displayName;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the bridge itself, not a string; callers that need text must call loadKDString on
     * it.
     */
    public MultiLangEnumBridge getDisplayName() {
        return displayName;
    }
}
