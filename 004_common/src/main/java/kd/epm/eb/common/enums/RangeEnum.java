/*
 * Enumerates member-selection ranges relative to a chosen member: itself, direct or all
 * descendants, peers, detail or non-detail descendants, ancestors, and specified descendants. Each
 * carries a localized label, a code and a numeric index spaced in tens. Static lookups resolve a
 * range from its label, from its index as an int or a string, or from its code, and
 * valuesByNoLevel returns every range except the two level-based ones.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.utils.StringUtils;

/**
 * <pre>
 *    成员选择的范围
 * <pre/>
 *
 */
public enum RangeEnum {

    /**
     * Indexes step in tens with gaps (80 and 120 to 140 unused), and ALL_DETAIL_INCLUDE sits at
     * 100 with key RangeEnum_16, so neither key suffix nor position follows the index.
     */
    ONLY(new MultiLangEnumBridge("仅自己", "RangeEnum_0", "epm-eb-common"), "This", 10),
    DIRECTSUB_EXCLUDE(new MultiLangEnumBridge("直接下级_不含自己", "RangeEnum_1", "epm-eb-common"), "DirectsubExclude", 20),
    DIRECTSUB(new MultiLangEnumBridge("直接下级_含自己", "RangeEnum_2", "epm-eb-common"), "Directsub", 30),
    ALL_EXCLUDE(new MultiLangEnumBridge("所有下级_不含自己", "RangeEnum_3", "epm-eb-common"), "Children", 40),
    ALL(new MultiLangEnumBridge("所有下级_含自己", "RangeEnum_4", "epm-eb-common"), "All", 50),
    PEERS_EXCLUDE(new MultiLangEnumBridge("所有平级_不含自己", "RangeEnum_5", "epm-eb-common"), "PeersExclude", 60),
    PEERS(new MultiLangEnumBridge("所有平级_含自己", "RangeEnum_6", "epm-eb-common"), "Peers", 70),
    ALL_DETAIL(new MultiLangEnumBridge("所有下级_仅明细成员", "RangeEnum_7", "epm-eb-common"), "Detail", 90),
    ALL_DETAIL_INCLUDE(new MultiLangEnumBridge("所有下级_仅明细成员_含自己", "RangeEnum_16", "epm-eb-common"), "AllDetailInclude", 100),
    ALL_NOTDETAIL(new MultiLangEnumBridge("所有下级_仅非明细成员", "RangeEnum_8", "epm-eb-common"), "Item", 110),
    ANCESTOR(new MultiLangEnumBridge("所有父_含自己", "RangeEnum_9", "epm-eb-common"), "Ancestor", 150),
    ANCESTOR_EXCLUDE(new MultiLangEnumBridge("所有父_不含自己", "RangeEnum_10", "epm-eb-common"), "AncestorExclude", 160),
    LEVEL(new MultiLangEnumBridge("指定下级_含自己", "RangeEnum_17", "epm-eb-common"), "Level", 170),
    LEVEL_EXCLUDE(new MultiLangEnumBridge("指定下级_不含自己", "RangeEnum_18", "epm-eb-common"), "LevelExclude", 180);


    //region 成员：name,number,index
    private MultiLangEnumBridge bridge;
    private String number;
    private int index;
    //endregion

    //region 枚举构造
    RangeEnum(MultiLangEnumBridge bridge, String number, int index) {
        this.bridge = bridge;
        this.number = number;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public int getIndex() {
        return this.index;
    }

    public String getIndStr() {
        return String.valueOf(index);
    }

    /**
     * Compares against the label loaded at call time, so the match depends on the text the bridge
     * returns for that call; a null or unknown name returns null.
     */
    public static RangeEnum getRangeByName(String name) {
        for (RangeEnum r : RangeEnum.values()) {
            if (r.bridge.loadKDString().equals(name)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Unlike the String overload, an unknown int index such as 80 throws a RuntimeException
     * instead of returning null.
     */
    public static RangeEnum getRangeByVal(int val) {
        for (RangeEnum r : RangeEnum.values()) {
            if (r.index == val) {
                return r;
            }
        }

        throw new RuntimeException("RangeEnum error value:" + val);
    }

    /**
     * Returns null for null or empty input, for text that is not an int such as "abc" (the parse
     * exception is caught), or for a number with no constant; "50" returns ALL.
     */
    public static RangeEnum getRangeByVal(String val) {
        if (StringUtils.isEmpty(val))
            return null;

        try{
            int _val = Integer.parseInt(val);
            for (RangeEnum r : RangeEnum.values()) {
                if (r.index == _val) {
                    return r;
                }
            }

            return null;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Throws for a null or unknown code; ALL_EXCLUDE's code is "Children", not the constant name,
     * so callers must pass the stored string.
     */
    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum r : RangeEnum.values()) {
            if (r.number.equals(number)) {
                return r;
            }
        }

        throw new RuntimeException("RangeEnum error value:" + number);
    }

    public String getNumber() {
        return number;
    }
    //endregion


    /**
     * 返回不含指定层级（LEVEL、LEVEL_EXCLUDE）的范围
     */
    public static RangeEnum[] valuesByNoLevel() {
        // Copies values() into an ArrayList because the list from Arrays.asList is fixed-size and
        // removeIf would throw on it; the result keeps declaration order and holds 12 of the 14
        // constants.
        List<RangeEnum> oldRanges = new ArrayList<>(16);
        oldRanges.addAll(Arrays.asList(values()));
        oldRanges.removeIf(item -> item == LEVEL ||  item == LEVEL_EXCLUDE);
        return oldRanges.toArray(new RangeEnum[oldRanges.size()]);

    }
}
