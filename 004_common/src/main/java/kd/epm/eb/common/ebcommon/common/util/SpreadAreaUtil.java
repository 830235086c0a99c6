/*
 * Static helpers that build a RangeModel from each reference string and compare the resulting
 * rectangles. They test containment, list the rows or columns of a reference and read a
 * reference's first row, first column or four raw bounds. They also check whether ranges share
 * cells or overlap on one axis, and place a selection relative to a start cell. Every call parses
 * its strings anew, and malformed references throw IllegalArgumentException from the RangeModel
 * constructor.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.Collection;
import java.util.Set;

import kd.epm.eb.common.ebcommon.common.enums.SpreadSelectTypeEnum;

/**
 * Description 区域计算工具类
 */
public class SpreadAreaUtil {

    /**
     * Description 判断表格选择区域是否在字选择区域内
     * @param selector 表格选择区域
     * @param area 字选择区域
     * @return 表格区域是否存在于字选择区域
     */
    public static boolean isInArea(String selector, String area) {
        // True only when every edge of the selector lies on or inside the edges of area.
        return getRangModel(selector).checkIsInArea(getRangModel(area));
    }

    public static Collection<String> getRow(String area) {
        return getRangModel(area).spiltToRow();
    }

    public static Collection<String> getCol(String area) {
        return getRangModel(area).spiltToCol();
    }

    public static String getRowGreen(String area) {
        // Converts the zero-based start row back to a one-based row number.
        return String.valueOf(getRangModel(area).getY_start() + 1);
    }

    public static String getColGreen(String area) {
        return ExcelUtils.int2pos(getRangModel(area).getX_start());
    }

    public static int[] getGreenIndex(String area) {

        RangeModel rangeModel = getRangModel(area);

        // The array order is start column, start row, end column, end row, all zero-based.
        int indexs[] = new int[] {rangeModel.getX_start(), rangeModel.getY_start(), rangeModel.getX_end(), rangeModel.getY_end()};
        return indexs;
    }

    /**
     * Description 判断选择区域在特定比较区域上的位置
     * @param select 选择区域
     * @param startpoint 起始点区域
     * @param area 要比较的区域
     * @return 选择的区域在要比较区域的左上左下右上右下位置状态（LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT__BOTTOM, NOT_IN, ILLEGAL） {@link SpreadSelectTypeEnum}
     */
    public static SpreadSelectTypeEnum selectedInArea(String select, String startpoint, String area) {
        RangeModel startpoint_coordinate = getRangModel(startpoint);
        RangeModel select_coordinate = getRangModel(select);
        RangeModel area_startpoint = getRangModel(area);

        // Anything not fully inside area is NOT_IN before the start point is checked.
        if (!select_coordinate.checkIsInArea(area_startpoint)) {
            return SpreadSelectTypeEnum.NOT_IN;
        } else {
            // The selection must lie strictly to one side of the start cell on both axes. With
            // start "C3" (2,2), "A1" gives LEFT_TOP and "A5" gives LEFT_BOTTOM. "C1" shares column
            // 2 and falls through to ILLEGAL.
            if (select_coordinate.getX_end() < startpoint_coordinate.getX_start()) {
                if (select_coordinate.getY_end() < startpoint_coordinate.getY_start()) {
                    return SpreadSelectTypeEnum.LEFT_TOP;
                } else if (select_coordinate.getY_start() > startpoint_coordinate.getY_end()) {
                    return SpreadSelectTypeEnum.LEFT_BOTTOM;
                }
            } else if (select_coordinate.getX_start() > startpoint_coordinate.getX_end()) {
                if (select_coordinate.getY_end() < startpoint_coordinate.getY_start()) {
                    return SpreadSelectTypeEnum.RIGHT_TOP;
                } else if (select_coordinate.getY_start() > startpoint_coordinate.getY_end()) {
                    return SpreadSelectTypeEnum.RIGHT__BOTTOM;
                }
            }

            return SpreadSelectTypeEnum.ILLEGAL;
        }

    }

    /**
     * Description 区域组合是否相交
     * @param need_coordinate 需要比较的坐标串
     * @param coordinates 被比较的坐标
     * @return 坐标组否是否相交
     */
    public static boolean Area_Contains(String need_coordinate, Collection<String> coordinates) {
        // Both sides are expanded into cell keys, and the method returns true on the first shared
        // cell. The cost grows with the cell counts of the ranges, and an empty collection gives
        // false.
        Set<String> x = getRangModel(need_coordinate).getCombination();

        for (String s : coordinates) {
            Set<String> y = getRangModel(s).getCombination();

            for (String xx : x) {
                if (y.contains(xx)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean Area_contains_xy(String need_coordinate, Collection<String> coordinates, SpreadSelectTypeEnum areainwhere) {
        RangeModel need = getRangModel(need_coordinate);

        for (String s : coordinates) {
            RangeModel coo = getRangModel(s);
            // LEFT_BOTTOM tests whether the row ranges overlap, and RIGHT_TOP tests whether the
            // column ranges overlap. Any other value never matches, so the method returns false.
            // Two ranges overlap when each start is at or before the other's end, so rows 2..4 and
            // 4..6 count.
            if (!(SpreadSelectTypeEnum.LEFT_BOTTOM == areainwhere)) {
                if (!(SpreadSelectTypeEnum.RIGHT_TOP == areainwhere)) {
                } else if (need.getX_start() <= coo.getX_end() && coo.getX_start() <= need.getX_end()) {
                    return true;
                }
            } else if (need.getY_start() <= coo.getY_end() && coo.getY_start() <= need.getY_end()) {
                return true;
            }

        }

        return false;
    }

    /**
     * Description 构建区域模型
     * @param coordinate 坐标字符串
     * @return 坐标对象
     */
    public static RangeModel getRangModel(String coordinate) {
        // Parsing errors from the constructor propagate unchanged to every caller in this class.
        RangeModel model = new RangeModel(coordinate);
        return model;
    }

    public static SpreadSelectTypeEnum selectedInCanFloatArea(String select, String startpoint, String area) {
        // 区域起点固定为A1，终点取原区域的终点
        String A_n = "A1" + ":" + area.split(":")[1];

        RangeModel startpoint_coordinate = getRangModel(startpoint);
        RangeModel select_coordinate = getRangModel(select);
        RangeModel area_startpoint = getRangModel(A_n);

        if (!select_coordinate.checkIsInArea(area_startpoint)) {
            return SpreadSelectTypeEnum.NOT_IN;
        } else {
            // 选择框位于起始单元格左侧
            if (select_coordinate.getX_end() < startpoint_coordinate.getX_start()) {
                if (select_coordinate.getY_end() < startpoint_coordinate.getY_start()) {
                    return SpreadSelectTypeEnum.LEFT_TOP;
                } else if (select_coordinate.getY_start() >= startpoint_coordinate.getY_end()) {
                    return SpreadSelectTypeEnum.LEFT_BOTTOM;
                }
            } else if (select_coordinate.getX_start() >= startpoint_coordinate.getX_end()) {
                if (select_coordinate.getY_end() < startpoint_coordinate.getY_start()) {
                    return SpreadSelectTypeEnum.RIGHT_TOP;
                } else if (select_coordinate.getY_start() > startpoint_coordinate.getY_end()) {
                    return SpreadSelectTypeEnum.RIGHT__BOTTOM;
                }
            }

            return SpreadSelectTypeEnum.ILLEGAL;
        }

    }

}
