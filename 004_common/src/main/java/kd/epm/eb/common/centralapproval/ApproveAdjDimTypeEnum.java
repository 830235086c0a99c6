/*
 * Classifies budget dimensions by dimension number for adjustment approval. Account and Entity,
 * plus any number that matches no SysDimensionEnum, count as adjusted dimensions; Entity becomes
 * TYPE_TWO and the rest become TYPE_ONE. getLevelsByDimNumber turns that type into a code-to-label
 * map of selectable levels. For TYPE_ONE it builds the map from the caller's distinct levels, and
 * for TYPE_TWO it uses the fixed TypeTwoLevelEnum choices. The nested enums hold the level choices
 * for each type and the two range modes. getDimMemberRange reads an ApproveAdjMemberRangeDto and
 * builds the display text of a configured range from its level or its member names.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.epm.eb.common.centralapproval.entity.ApproveAdjMemberRangeDto;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 调整维度类型
 */
public enum ApproveAdjDimTypeEnum {


    /**
     * value is the key that getTypeByValue matches; code is empty for both constants.
     */
    TYPE_ONE(getTypeOneDesc(), "", "1"),//科目类
    TYPE_TWO(getTypeTwoDesc(), "", "2");//组织类

    private final MultiLangEnumBridge desc;
    private final String code;

    private final String value;
    /**
     * Only these two system dimensions count as adjusted; every other SysDimensionEnum number is
     * rejected by isAdjDim.
     */
    private static final String[] isAdjSysDims = new String[]{SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.Entity.getNumber()};

    /**
     * The label is loaded from the bridge on each call, not cached in the constant.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    ApproveAdjDimTypeEnum(MultiLangEnumBridge desc, String code, String value) {
        this.desc = desc;
        this.code = code;
        this.value = value;
    }

    private static MultiLangEnumBridge getTypeOneDesc() {
        return new MultiLangEnumBridge("科目或者自定义维度", "ApproveAdjDimTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTypeTwoDesc() {
        return new MultiLangEnumBridge("组织维度", "ApproveAdjDimTypeEnum_1", "epm-eb-common");
    }

    /**
     * 根据维度编码查询出对应维度是哪种类型
     *
     * @param dimNumber 维度编码
     * @return 维度类型
     */
    public static ApproveAdjDimTypeEnum getTypeByDimNumber(String dimNumber) {
        // 非调整维度，不需要维护层次
        if (!isAdjDim(dimNumber)) {
            // Reached for system dimensions other than Account and Entity.
            return null;
        }

        // 维度为 系统预制组织维度，需要维护层次
        if (StringUtils.equals(dimNumber, SysDimensionEnum.Entity.getNumber())) {
            return TYPE_TWO;
        }
        if (StringUtils.equals(dimNumber, SysDimensionEnum.Account.getNumber())) {
            return TYPE_ONE;
        }
        //剩余调整维度中，若是系统预制维度则不需要维护层次，自定义维度需要维护层次
        boolean flag = false;
        // Only numbers that isAdjDim accepted and that are neither Entity nor Account get here.
        // Such numbers matched no SysDimensionEnum in isAdjDim, so flag stays false and the method
        // returns TYPE_ONE.
        for (SysDimensionEnum value : SysDimensionEnum.values()) {
            if (StringUtils.equals(dimNumber, value.getNumber())) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            return TYPE_ONE;
        }
        return null;
    }

    /**
     * 根据维度类型value查询出对应的维度类型枚举
     *
     * @param value 维度类型value
     * @return 维度类型枚举
     */
    public static ApproveAdjDimTypeEnum getTypeByValue(String value) {
        // Linear scan over both constants; a value other than "1" or "2", such as "3", returns
        // null.
        for (ApproveAdjDimTypeEnum approveAdjDimTypeEnum : values()) {
            if (StringUtils.equals(value, approveAdjDimTypeEnum.getValue())) {
                return approveAdjDimTypeEnum;
            }
        }
        return null;
    }

    /**
     * 是否是调整维度，如果是则对调整维度的维度成员进行审批
     *
     * @param dimNumber 维度编码
     * @return true-是调整维度；false-不是调整维度
     */
    public static boolean isAdjDim(String dimNumber) {
        // Account and Entity are accepted first. Any other number matching a SysDimensionEnum is
        // rejected, and every remaining number, such as a custom dimension, is accepted.
        List<String> list = Arrays.asList(isAdjSysDims);
        if (list.contains(dimNumber)) {
            return true;
        }
        for (SysDimensionEnum value : SysDimensionEnum.values()) {
            if (StringUtils.equals(dimNumber, value.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据维度编码获取对应的层次数据
     *
     * @param dimNumber 维度编码
     * @param levels 层次数据（去重）
     * @return 层次数据
     */
    public static Map<String, String> getLevelsByDimNumber(String dimNumber, Set<Integer> levels) {
        // Non-adjusted dimensions get this empty map back.
        Map<String, String> result = new HashMap<>(16);
        ApproveAdjDimTypeEnum typeByDimNumber = getTypeByDimNumber(dimNumber);
        if (typeByDimNumber == null) {
            return result;
        }
        switch (typeByDimNumber) {
            case TYPE_ONE: {
                // Only the TYPE_ONE labels depend on the caller's levels.
                return getTypeOneLevels(levels);
            }
            case TYPE_TWO: {
                // TYPE_TWO ignores levels and lists all four TypeTwoLevelEnum choices keyed by
                // their value. There is no break, but this is the last case, so control falls to
                // the return.
                TypeTwoLevelEnum[] values = TypeTwoLevelEnum.values();
                for (TypeTwoLevelEnum value : values) {
                    String desc = value.getDesc();
                    String code = value.getValue();
                    result.put(code, desc);
                }
            }
        }
        return result;
    }

    /**
     * 获取科目或自定义维度对应的层次
     *
     * @param levels 层次数据（去重）
     * @return map-key：为层次的编码，value 是对应的值。
     */
    private static Map<String, String> getTypeOneLevels(Set<Integer> levels) {
        Map<String, String> result = new HashMap<>(16);
        // A null or empty set gives an empty map.
        if (CollectionUtils.isEmpty(levels)) {
            return result;
        }
        // The list keeps the set's iteration order, so which level becomes the detail-only entry
        // depends on that order.
        List<Integer> levelList = new ArrayList<>(levels);
        if (CollectionUtils.isNotEmpty(levelList)) {
            // For levels iterated as 1, 2, 3, the map gets "1" and "2", each mapped to the number
            // plus the COMMON suffix, and then "-1" mapped to the SPECIAL label. Level 3 itself
            // gets no entry.
            for (int i = 0; i < levelList.size(); i++) {
                String level = levelList.get(i) + "";
                String levelValue = level + TypeOneLevelEnum.COMMON.getValueSuffix();
                // 层次在集合(1,2,3,4)中，最大的是4 （即处理完3级成员，把4级成员放到“仅明细成员”中）
                if (i == levelList.size() - 1) {
                    levelValue = TypeOneLevelEnum.SPECIAL.getDesc();
                    level = TypeOneLevelEnum.SPECIAL.value;
                }
                result.put(level, levelValue);
            }
        }
        return result;
    }

    /**
     * 科目或自定义维度 维度成员层次选择枚举
     */
    public enum TypeOneLevelEnum {

        /**
         * COMMON has an empty value because its entries are keyed by level number. SPECIAL is
         * keyed "-1" and gets a no-argument bridge as suffix, which getDimMemberRange never reads
         * for it.
         */
        COMMON(getCommonDesc(), "", getCommonValueSuffix()),//公共级
        SPECIAL(getSpecialDesc(), "-1", new MultiLangEnumBridge());//仅明细成员

        private final MultiLangEnumBridge desc;
        private final String value;
        private final MultiLangEnumBridge valueSuffix;

        TypeOneLevelEnum(MultiLangEnumBridge desc, String value, MultiLangEnumBridge valueSuffix) {
            this.desc = desc;
            this.value = value;
            this.valueSuffix = valueSuffix;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        public String getValueSuffix() {
            return valueSuffix.loadKDString();
        }

        private static MultiLangEnumBridge getCommonValueSuffix() {
            return new MultiLangEnumBridge("级", "ApproveAdjDimTypeEnum_09", "epm-eb-common");
        }

        private static MultiLangEnumBridge getCommonDesc() {
            return new MultiLangEnumBridge("级成员至明细成员", "ApproveAdjDimTypeEnum_08", "epm-eb-common");
        }

        private static MultiLangEnumBridge getSpecialDesc() {
            return new MultiLangEnumBridge("仅明细成员", "ApproveAdjDimTypeEnum_07", "epm-eb-common");
        }

        /**
         * 根据value获取层次
         */
        public static TypeOneLevelEnum getLevelByValue(String value) {
            // An empty value gives null before any matching.
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            // 正则判断是否为正整数
            Pattern compile = Pattern.compile("^[0-9]*[1-9][0-9]*$");
            // Neither check uses the loop variable, so the first iteration decides. "-1" gives
            // SPECIAL, a positive integer such as "2" gives COMMON, the first constant, and
            // anything else falls through to null.
            for (TypeOneLevelEnum typeOneLevelEnum : values()) {
                if (StringUtils.equals(SPECIAL.getValue(), value)) {
                    return SPECIAL;
                }
                boolean matches = compile.matcher(value).matches();
                if (matches) {
                    return typeOneLevelEnum;
                }
            }
            return null;
        }

    }

    /**
     * 组织类维度 维度成员层次选择枚举
     */
    public enum TypeTwoLevelEnum {
        /**
         * value is the stored level key; FOUR is the only constant flagged as default.
         */
        ONE(getOneDesc(), false, "1"),//直接下级
        TWO(getTwoDesc(), false, "2"),//间接下级
        THREE(getThreeDesc(), false, "3"),//仅自己
        FOUR(getFourDesc(), true, "4");//仅明细成员

        private final MultiLangEnumBridge desc;
        private final boolean isDefault;
        private final String value;

        TypeTwoLevelEnum(MultiLangEnumBridge desc, boolean isDefault, String value) {
            this.desc = desc;
            this.value = value;
            this.isDefault = isDefault;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        public String getValue() {
            return value;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public static TypeTwoLevelEnum getLevelByValue(String value) {
            for (TypeTwoLevelEnum typeTwoLevelEnum : values()) {
                // The comparison calls the constant's own equals, so a null or unknown value such
                // as "5" returns null.
                if (typeTwoLevelEnum.getValue().equals(value)) {
                    return typeTwoLevelEnum;
                }
            }
            return null;
        }

        private static MultiLangEnumBridge getOneDesc() {
            return new MultiLangEnumBridge("直接下级", "ApproveAdjDimTypeEnum_06", "epm-eb-common");
        }

        private static MultiLangEnumBridge getTwoDesc() {
            return new MultiLangEnumBridge("间接下级", "ApproveAdjDimTypeEnum_05", "epm-eb-common");
        }

        private static MultiLangEnumBridge getThreeDesc() {
            return new MultiLangEnumBridge("仅自己", "ApproveAdjDimTypeEnum_04", "epm-eb-common");
        }

        private static MultiLangEnumBridge getFourDesc() {
            return new MultiLangEnumBridge("仅明细成员", "ApproveAdjDimTypeEnum_03", "epm-eb-common");
        }
    }

    /**
     * 维度成员选择组件，范围设置类型枚举
     */
    public enum RangeTypeEnum {
        /**
         * RANGE_MEMBER is the one flagged as default; getTypeByValue matches on "1" or "2".
         */
        RANGE_LEVEL(getRangeLevelDesc(), false, "1"),
        RANGE_MEMBER(getRangeMemberDesc(), true, "2");

        private final MultiLangEnumBridge desc;
        private final boolean isDefault;
        private final String value;

        RangeTypeEnum(MultiLangEnumBridge desc, boolean isDefault, String value) {
            this.desc = desc;
            this.value = value;
            this.isDefault = isDefault;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        public String getValue() {
            return value;
        }

        public boolean isDefault() {
            return isDefault;
        }

        private static MultiLangEnumBridge getRangeLevelDesc() {
            return new MultiLangEnumBridge("指定层级", "ApproveAdjDimTypeEnum_02", "epm-eb-common");
        }

        private static MultiLangEnumBridge getRangeMemberDesc() {
            return new MultiLangEnumBridge("指定成员", "ApproveAdjDimTypeEnum_01", "epm-eb-common");
        }

        /**
         * 根据value寻找对应的枚举
         */
        public static RangeTypeEnum getTypeByValue(String value) {
            for (RangeTypeEnum rangeTypeEnum : values()) {
                if (StringUtils.equals(value, rangeTypeEnum.getValue())) {
                    return rangeTypeEnum;
                }
            }
            return null;
        }
    }

    /**
     * 获取维度成员范围配置
     *
     * @param isImportScheme 是否导入审批方案
     */
    public static String getDimMemberRange(ApproveAdjMemberRangeDto memberRange, boolean isImportScheme) {
        // Stays empty when the range type, dimension type or level is unrecognised, or when no
        // member or display name is found.
        String dimMemRangeValue = "";
        RangeTypeEnum rangeType = memberRange.getRangeType();
        //维度类型
        ApproveAdjDimTypeEnum dimensionType = memberRange.getDimType();
        List<Map<String, String>> members = memberRange.getMembers();
        //调整配置的维度成员层级
        String dimmemlevel = memberRange.getDimMemLevel();
        //指定层级
        if (rangeType == RangeTypeEnum.RANGE_LEVEL) {
            if (TYPE_ONE == dimensionType) {
                // Gives SPECIAL for "-1", COMMON for a positive integer level, and null otherwise,
                // which leaves the result empty.
                TypeOneLevelEnum levelByValue = TypeOneLevelEnum.getLevelByValue(dimmemlevel);
                if (levelByValue != null) {
                    // 仅明细成员 只取 desc
                    if (levelByValue == TypeOneLevelEnum.SPECIAL) {
                        dimMemRangeValue = levelByValue.getDesc();
                        if (isImportScheme) {
                            dimMemRangeValue = memberRange.getDimName() + "_" + levelByValue.getDesc();
                        }
                    } else {
                        // For level "3" the text is "3" followed by the COMMON desc. On import it
                        // becomes the dimension name, "_3" and the COMMON suffix.
                        dimMemRangeValue = dimmemlevel + levelByValue.getDesc();
                        if (isImportScheme) {
                            dimMemRangeValue = memberRange.getDimName() + "_" + dimmemlevel + levelByValue.getValueSuffix();
                        }
                    }
                }
            } else if (TYPE_TWO == dimensionType) {
                TypeTwoLevelEnum levelByValue = TypeTwoLevelEnum.getLevelByValue(dimmemlevel);
                if (levelByValue != null) {
                    // 只取第一个非空的显示名称
                    List<Map<String, String>> budgetEntityBaseEntityData = memberRange.getBudgetEntityBaseEntityData();
                    // Only the first map with a non-empty value under the org reference field is
                    // used. The method returns at once with the bill type name, a full-width
                    // colon, that name, an underscore and the level label; if no map qualifies,
                    // the result stays empty.
                    for (Map<String, String> map : budgetEntityBaseEntityData) {
                        String displayName = map.get(memberRange.getOrgReferenceField());
                        if (StringUtils.isEmpty(displayName)) {
                            continue;
                        }
                        dimMemRangeValue = memberRange.getBillTypeName() + "：" + displayName + "_" + levelByValue.getDesc();
                        return dimMemRangeValue;
                    }
                }
            }
        } else if (rangeType == RangeTypeEnum.RANGE_MEMBER) {
            // Each member's "name" value is joined with ";", so members A and B give "A;B".
            // isImportScheme has no effect in this mode.
            if (CollectionUtils.isNotEmpty(members)) {
                List<String> names = new ArrayList<>(16);
                for (Map<String, String> member : members) {
                    String name = member.get("name");
                    names.add(name);
                }
                dimMemRangeValue = String.join(";", names);
            }
        }
        return dimMemRangeValue;
    }
}
