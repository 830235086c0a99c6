/*
 * Answers questions about spreadsheet areas given as coordinate strings by parsing each into a
 * RangeModel and comparing its zero-based bounds. Besides containment and row or column listings,
 * it places a selection relative to a start cell as a SpreadSelectTypeEnum quadrant, but only
 * after requiring the selection to lie inside a bounding area. Malformed coordinates fail with the
 * exceptions RangeModel throws.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;

import kd.epm.eb.common.enums.SpreadSelectTypeEnum;

public class SpreadAreaUtil {

    public static boolean isInArea(String selector, String area) {
        // True when selector lies wholly inside area, with inclusive bounds.
        return getRangModel(selector).checkIsInArea(getRangModel(area));
    }

    public static Collection<String> getRow(String area){
        return getRangModel(area).spiltToRow();
    }

    public static Collection<String> getCol(String area){
        return getRangModel(area).spiltToCol();
    }

    public static String getRowGreen(String area) {
        // Returns the first row as a one-based label; "B3:D5" gives "3".
        return String.valueOf(getRangModel(area).getYStart() + 1);
    }

    public static int[] getGreenIndex(String area) {
        RangeModel rangeModel = getRangModel(area);
        // The order is x start, y start, x end, y end; "B3:D5" gives {1, 2, 3, 4}.
        int[] indexs = {rangeModel.getXStart(), rangeModel.getYStart(), rangeModel.getXEnd(), rangeModel.getYEnd()};
        return indexs;
    }

    /**
     * 输入单元格和预定义区域代码进行比较
     *
     * @param select     选区
     * @param startpoint 起点
     * @param area       限定区域
     * @return 返回状态
     */
    public static SpreadSelectTypeEnum selectedInArea(String select, String startpoint, String area) {
        RangeModel startpoint_coordinate = getRangModel(startpoint);
        RangeModel select_coordinate = getRangModel(select);
        RangeModel area_startpoint = getRangModel(area);
        // A quadrant needs the selection strictly left or right of the start cell's columns and
        // strictly above or below its rows. For example, start "C3" and select "A1" give x 0 < 2
        // and y 0 < 2, so LEFT_TOP. Any overlap of column or row spans falls through to ILLEGAL.
        if (!select_coordinate.checkIsInArea(area_startpoint)) {
            return SpreadSelectTypeEnum.NOT_IN;//选区不在限定区域
        } 
            if (select_coordinate.getXEnd() < startpoint_coordinate.getXStart()) {//点在左边
                if (select_coordinate.getYEnd() < startpoint_coordinate.getYStart()) {
                    return SpreadSelectTypeEnum.LEFT_TOP;
                } if (select_coordinate.getYStart() > startpoint_coordinate.getYEnd()) {
                    return SpreadSelectTypeEnum.LEFT_BOTTOM;
                }             
            } else if (select_coordinate.getXStart() > startpoint_coordinate.getXEnd()) {//点在右边
                if (select_coordinate.getYEnd() < startpoint_coordinate.getYStart()) {
                    return SpreadSelectTypeEnum.RIGHT_TOP;
                } if (select_coordinate.getYStart() > startpoint_coordinate.getYEnd()) {
                    return SpreadSelectTypeEnum.RIGHT__BOTTOM;
                }   
            }  
        
        return SpreadSelectTypeEnum.ILLEGAL;
    }

    /**
     * 计算区域坐标
     *
     * @param coordinate excel坐标，如：A3:D5
     */
    public static RangeModel getRangModel(String coordinate) {
        // Each call parses the coordinate anew; nothing is cached between calls.
        return new RangeModel(coordinate);
    }

    /**
     * 判断两段区域，area1与area2的位置关系。wether area1 in ahead of area2
     * @param area1 区域1
     * @param area2 区域2
     * @return area1在上方返回true，反之false
     */
    public static boolean isUpArea(String area1, String area2) {
        RangeModel a1 = new RangeModel(area1);
        RangeModel a2 = new RangeModel(area2);
        // The comparison is strict, so touching or overlapping row spans give false; "A1:B2" is
        // above "A3".
        return a1.getYEnd() < a2.getYStart();
    }

    /**
     * 判断两段区域，area1与area2的位置关系。wether area1 in left of area2
     * @param area1 区域1
     * @param area2 区域2
     * @return area1在左方返回true，反之false
     */
    public static boolean isLeftArea(String area1, String area2) {
        RangeModel a1 = new RangeModel(area1);
        RangeModel a2 = new RangeModel(area2);
        // Columns are compared strictly in the same way; "A1" is left of "B1" but not of "A5".
        return a1.getXEnd() < a2.getXStart();
    }

    /**
     * 输入单元格和预定义区域代码进行比较
     * 在startpoint一列（行）往上、往下选择区域时的判断
     * @param select     选区
     * @param startpoint 起点
     * @param area       限定区域
     * @return 返回状态
     */
    public static SpreadSelectTypeEnum selectedInCanFloatArea(String select, String startpoint, String area) {
        // Only the part after the colon is kept, so the bound always starts at A1. An area without
        // a colon throws ArrayIndexOutOfBoundsException.
        area = "A1:"+area.split(":")[1];//向上向下时Col列数不变
        RangeModel startpoint_coordinate = getRangModel(startpoint);
        RangeModel select_coordinate = getRangModel(select);
        RangeModel area_startpoint = getRangModel(area);
        if (!select_coordinate.checkIsInArea(area_startpoint)) {//选区不在限定区域
            return SpreadSelectTypeEnum.NOT_IN;
        } if (select_coordinate.getXEnd() < startpoint_coordinate.getXStart()) {//点在左边
            if (select_coordinate.getYEnd() < startpoint_coordinate.getYStart()) {
                return SpreadSelectTypeEnum.LEFT_TOP;
            } if (select_coordinate.getYStart() >= startpoint_coordinate.getYEnd()) {
                return SpreadSelectTypeEnum.LEFT_BOTTOM;
            }
        } else if (select_coordinate.getXStart() >= startpoint_coordinate.getXEnd()) {//点在右边
            if (select_coordinate.getYEnd() < startpoint_coordinate.getYStart()) {
                return SpreadSelectTypeEnum.RIGHT_TOP;
            } if (select_coordinate.getYStart() > startpoint_coordinate.getYEnd()) {
                return SpreadSelectTypeEnum.RIGHT__BOTTOM;
            }
        }
        return SpreadSelectTypeEnum.ILLEGAL;
    }

    /**
     * 计算区域的行的总数
     * 
     * @return 区域的行的总数
     */
    public static int calcAreaRowAmount(String area) {
        RangeModel rangeModel = getRangModel(area);
        // The +1 is needed because the bounds are inclusive: "B2:D5" spans y 1..4, giving 4 rows,
        // and a single cell gives 1.
        return rangeModel.getY_end() - rangeModel.getY_start() + 1;
    }
}
