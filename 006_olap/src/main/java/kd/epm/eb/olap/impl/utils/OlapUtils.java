/*
 * Maps a Member's aggregation and data type settings to integer codes, with fallbacks for null or
 * unparsable input. It also merges old query cells that are missing from a new result into that
 * result as null values, and wraps dimension short numbers in backticks.
 */
package kd.epm.eb.olap.impl.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.query.IKDQueryView;

public class OlapUtils {
    private static final Integer NEG_ONE = -1;
    private static final Integer ZERO = 0;
    private static final Integer ONE = 1;

    /**
     * 根据成员聚合属性，获取聚合权重
     * @param member
     * @return
     */
    public static Integer getWeight(final Member member) {
        // A null member, an empty aggType or any code other than the two below gives 1.
        Integer weight = ONE;
        if (member == null || StringUtils.isEmpty(member.getAggType()))
            return weight;
        switch (member.getAggType()) {
            case "2":           //权重 -1
                weight = NEG_ONE;
                break;
            case "5":           //不聚合
                weight = ZERO;
                break;
            default:
                break;
        }
        return weight;
    }

    /**
     * 根据成员聚合属性，获取是否聚合
     * @param member
     * @return
     */
    public static Integer getAggregate(final Member member) {
        if (member == null)
            return ZERO;
        // hasAgg true gives 0 and false gives 1; a null member also gives 0.
        return member.hasAgg() ? ZERO : ONE;
    }

    /**
     * 根据 成员 获取底层库数据类型
     * @param member
     * @return
     */
    public static Integer getDataType(final Member member) {
        if (member == null || StringUtils.isEmpty(member.getDatatype()))
            return 7;
        // 7 is the fallback for a null member, an empty data type, or any exception from
        // MetricDataTypeEnum.getAlgoDataType, which is swallowed.
        Integer type = 7;
        try {
            type = MetricDataTypeEnum.getAlgoDataType(member.getDatatype());
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * 根据成员类型，获取业务数据类型
     * @param member
     * @return
     */
    public static Integer getType(final Member member) {
        if (member == null || StringUtils.isEmpty(member.getDatatype()))
            return 0;
        // Falls back to 0 when the data type is missing or not an integer string; e.g. "abc" gives
        // 0 while "3" gives 3.
        Integer type = 0;
        try {
            type = Integer.valueOf(member.getDatatype());
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * 对比新老 value 是否存在差集
     * @param olapData  新的 value
     * @param view      旧的 view
     * @param stats     log
     */
    public static void compareValue(final IOlapData olapData, final IKDQueryView view, final LogStats stats) {
        // Returns without change when there are no old cells; otherwise olapData's cell list must
        // accept additions.
        if (olapData == null || view == null || view.getCells().isEmpty())
            return;

        //New Value
        Map<MembersKey, IKDCell> cells = Maps.newHashMapWithExpectedSize(olapData.getCells().size());
        for (IKDCell cell : olapData.getCells()) {
            cells.put(MembersKey.of(cell.getMeta().getNumber()), cell);
        }

        //overWrite olapData
        StringBuilder delData = new StringBuilder();
        List<IKDCell> deletes = Lists.newArrayListWithCapacity(view.getCells().size());
        for (IKDCell oldCell : view.getCells()) {
            // An old cell absent from the new data has its value set to null and is appended, so
            // olapData then carries it as null; e.g. old [A,B] and new [A] append B with a null
            // value.
            if (!cells.containsKey(MembersKey.of(oldCell.getMeta().getNumber()))) {
                //Not exists in new value
                oldCell.setValue(null);
                deletes.add(oldCell);
                delData.append(Arrays.toString(oldCell.getMeta().getNumber())).append("\r\n");
            }
        }

        //add diff data to olapData.
        if (! deletes.isEmpty()) {
            // stats is used only here, so it is touched only when at least one cell was appended.
            stats.addInfo("delete-calc-null-value.");
            stats.addInfo(delData.toString());
            olapData.getCells().addAll(deletes);
        }
    }

    /**
     * 处理维度 ShortNumber，返回维度简码
     * @param dimShortNum
     * @return
     */
    public static String handlerDimShortNum(String dimShortNum) {
        // E.g. "Dim1" becomes "`Dim1`"; by string concatenation, null becomes "`null`".
        return "`" + dimShortNum + "`";
    }
}
