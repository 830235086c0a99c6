/*
 * Offers the two ranges allowed for mappings, using the same codes and indexes as RangeEnum's ONLY
 * ("This", 10) and ALL_EXCLUDE ("Children", 40). Lookups resolve a constant from its loaded label
 * or from its index given as a string.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.utils.StringUtils;

/**
 * <pre>
 *    映射的范围
 * <pre/>
 *
 */
public enum RangeMappingEnum {

    ONLY(new MultiLangEnumBridge("仅自己", "RangeMappingEnum_0", "epm-eb-common"), "This", 10),
    /**
     * Labels here use their own RangeMappingEnum_ resource keys, so converting to or from
     * RangeEnum should go through getIndex or getNumber, which match, rather than through the
     * label.
     */
    ALL_EXCLUDE(new MultiLangEnumBridge("所有下级_含自己", "RangeMappingEnum_3", "epm-eb-common"), "Children", 40);

    //region 成员：name,number,index
    private MultiLangEnumBridge bridge;
    private String number;
    private int index;
    //endregion

    //region 枚举构造
    RangeMappingEnum(MultiLangEnumBridge bridge, String number, int index) {
        this.bridge = bridge;
        this.number = number;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return this.index;
    }

    public String getIndStr() {
        return String.valueOf(index);
    }

    /**
     * The label is loaded per call and compared with equals, so a null or unmatched name returns
     * null instead of throwing.
     */
    public static RangeMappingEnum getRangeByName(String name) {
        for (RangeMappingEnum r : RangeMappingEnum.values()) {
            if (r.bridge.loadKDString().equals(name)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Null or empty input, text that does not parse as an int, or any index other than 10 or 40
     * gives null; "40" gives ALL_EXCLUDE. There is no int overload and no lookup by code, unlike
     * RangeEnum.
     */
    public static RangeMappingEnum getRangeByVal(String val) {
        if (StringUtils.isEmpty(val))
            return null;

        try{
            int _val = Integer.parseInt(val);
            for (RangeMappingEnum r : RangeMappingEnum.values()) {
                if (r.index == _val) {
                    return r;
                }
            }

            return null;
        }catch (Exception e){
            return null;
        }
    }
    //endregion
}
