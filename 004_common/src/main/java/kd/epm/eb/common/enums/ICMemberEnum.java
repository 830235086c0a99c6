/*
 * Describes the fixed members of the internal company dimension as a small tree. Each constant
 * carries a number, a long number path, a display name, an aggregation code, a sort order, a level
 * and a leaf flag. Static helpers list all numbers and find a member by number.
 */
package kd.epm.eb.common.enums;

import com.google.common.collect.Lists;

import java.util.List;

public enum ICMemberEnum {
    /**
     * Long numbers join ancestor numbers with "!", and the level equals the path's segment count.
     * So InternalCompany is the root at level 1, ICTotal is level 2, and the three leaves at level
     * 3 sit under ICTotal.
     */
    InternalCompany("InternalCompany", "InternalCompany", new MultiLangEnumBridge("往来组织", "ICMemberEnum_0", "epm-eb-common"), "", 1, 1, false),
    ICTotal("ICTotal", "InternalCompany!ICTotal", new MultiLangEnumBridge("往来组织总计", "ICMemberEnum_1", "epm-eb-common"), "5", 1, 2, false),
    ICNone("ICNone", "InternalCompany!ICTotal!ICNone", new MultiLangEnumBridge("不区分往来组织", "ICMemberEnum_2", "epm-eb-common"), "1", 1, 3, true),
    ICEntity("ICEntity", "InternalCompany!ICTotal!ICEntity", new MultiLangEnumBridge("内部组织", "ICMemberEnum_3", "epm-eb-common"), "1", 2, 3, true),
    ICOEntity("ICOEntity", "InternalCompany!ICTotal!ICOEntity", new MultiLangEnumBridge("外部组织", "ICMemberEnum_4", "epm-eb-common"), "1", 3, 3, true),;

    private MultiLangEnumBridge bridge;
    private String number;
    private String longnumber;
    /**
     * The aggregation code is kept as a string and is empty for the root.
     */
    private String aggoprt;
    // 字段排序
    private int dseq;

    private int level;

    private boolean isLeaf;

    ICMemberEnum(String value, String longnumber, MultiLangEnumBridge name, String aggoprt, int dseq, int level, boolean isLeaf) {
        this.number = value;
        this.longnumber = longnumber;
        this.bridge = name;
        this.aggoprt = aggoprt;
        this.dseq = dseq;
        this.level = level;
        this.isLeaf = isLeaf;
    }

    public String getNumber() {
        return number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public int getDseq() {
        return dseq;
    }

    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    /**
     * Returns numbers in declaration order, root first, in a new list pre-sized to the member
     * count.
     */
    public static List<String> getAllNumber() {
        ICMemberEnum[] array = ICMemberEnum.values();
        List<String> list = Lists.newArrayListWithExpectedSize(array.length);
        for (ICMemberEnum value : array) {
            list.add(value.getNumber());
        }
        return list;
    }

    /**
     * Uses an exact, case-sensitive match on number. An unknown or null number yields null.
     */
    public static ICMemberEnum getEnumByNumber(String number) {
        for (ICMemberEnum value : ICMemberEnum.values()) {
            if (value.getNumber()
                    .equals(number)) {
                return value;
            }
        }
        return null;
    }
}
