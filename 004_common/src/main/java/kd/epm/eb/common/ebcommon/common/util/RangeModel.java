/*
 * Parses spreadsheet-style cell references such as "B3" or "A1:C5" into four zero-based bounds and
 * answers questions about the rectangle they form. The string constructor uses getColAxisIndex to
 * find where the letters end. It then turns the letter part into a column with pos2X and the digit
 * part into a row with pos2Y, once for a single cell or once for each side of the colon. The other
 * methods read only those four fields, for containment tests, expansion into cell keys, row or
 * column labels and text output through ExcelUtils. Bounds are stored in the order given, so
 * "C5:A1" keeps its start past its end.
 */
package kd.epm.eb.common.ebcommon.common.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description 区域模型,根据excel坐标计算区域的行列范围
 */
public final class RangeModel {

    /**
     * Zero-based inclusive bounds: x is the column and y is the row. A single cell has start equal
     * to end on both axes.
     */
    private int	x_start, x_end, y_start, y_end;
    
    private static final int ZeroCharValue = '0';

    /**
     * Description 获取列坐标分割位置
     * @param pos 单元格位置字母形式
     * @param start 起始索引
     * @param end 截止索引
     * @return 列坐标分割位置索引
     */
    private static int getColAxisIndex(String pos, int start, int end) {
        // A reference needs at least one letter and one more character, so "A" alone or an empty
        // side of the colon is rejected here.
        Preconditions.checkArgument(end - start > 1, ResManager.loadResFormat("表格区域坐标无效![%1]", "RangeModel_0", "epm-eb-common", pos));
        Preconditions.checkArgument(Character.isLetter(pos.charAt(start)), ResManager.loadResFormat("表格区域坐标无效![%1]", "RangeModel_0", "epm-eb-common", pos));
        // For a one-letter column such as "B3" the split is right after the first character.
        if (!Character.isLetter(pos.charAt(start + 1))) {
            return start + 1;
        }

        // For longer columns, scan to the first non-letter. For "AB12" the scan stops at index 2.
        // If every character is a letter, the loop ends without returning and the exception below
        // is thrown.
        for (int index = start + 2; index < end; ++index) {
            if (!Character.isLetter(pos.charAt(index))) {
                return index;
            }
        }

        throw new IllegalArgumentException(ResManager.loadResFormat("表格区域坐标无效![%1]", "RangeModel_0", "epm-eb-common", pos));
    }

    /**
     * Description 获取单元格列坐标
     * @param pos 单元格排列序号字符串
     * @param start 起始索引
     * @param colAxisIndex 列坐标分割位置
     * @return 单元格列坐标
     */
    private static int pos2X(String pos, int start, int colAxisIndex) {
        // Starting at -1 makes the result zero-based: "A" gives 1 - 1 = 0, and "AB" gives 1*26 + 2
        // - 1 = 27.
        int count = -1;
        for (int i = start; i < colAxisIndex; i++) {
            char c = pos.charAt(i);
            // Lowercase letters map to 1..26 through c - 96, and all other characters through c -
            // 64, so "ab" and "AB" give the same column. Math.pow returns a double, and the
            // compound assignment narrows it back to int.
            if (c >= 97 && c <= 122) {
                count += (c - 96) * Math.pow(26, colAxisIndex - 1 - i);
            } else {
                count += (c - 64) * Math.pow(26, colAxisIndex - 1 - i);
            }
        }
        return count;
    }

    /**
     * Description 获取单元格行坐标
     * @param pos 单元格排列序号字符串
     * @param colAxisIndex 列坐标分割位置
     * @param end 截止索引
     * @return 单元格行坐标
     */
    private static int pos2Y(String pos, int colAxisIndex, int end) {
        int result = 0;
        // Digits are read right to left, and j grows by a factor of ten for each place. Any
        // non-digit, including a second colon, throws.
        for (int i = end - 1, j = 1; i >= colAxisIndex; --i, j *= 10) {
            char c = pos.charAt(i);
            if (c < ZeroCharValue || c > '9') {
                throw new IllegalArgumentException(ResManager.loadResFormat("表格坐标无效![%1]", "RangeModel_1", "epm-eb-common", pos));
            }
            result += (c - ZeroCharValue) * j;
        }

        // Rows are stored zero-based, so "12" becomes 11.
        return result - 1;
    }

    /**
     * Description 构造函数
     * @param area 单元格或者区域的单元格位字符串
     */
    public RangeModel(String area) {
        Objects.requireNonNull(area);

        // Only the first colon splits the string. With no colon the text is one cell and both
        // bounds on each axis are equal.
        int colonIndex = area.indexOf(':');
        if (colonIndex < 0) {
            int colAxisIndex = getColAxisIndex(area, 0, area.length());
            this.x_start = this.x_end = pos2X(area, 0, colAxisIndex);
            this.y_start = this.y_end = pos2Y(area, colAxisIndex, area.length());
        } else if (colonIndex > 0) {
            int colAxisIndex = getColAxisIndex(area, 0, colonIndex);
            this.x_start = pos2X(area, 0, colAxisIndex);
            this.y_start = pos2Y(area, colAxisIndex, colonIndex);
            colAxisIndex = getColAxisIndex(area, colonIndex + 1, area.length());
            this.x_end = pos2X(area, colonIndex + 1, colAxisIndex);
            this.y_end = pos2Y(area, colAxisIndex, area.length());
        } else {
            // A leading colon such as ":B2" leaves no start cell, so it is rejected.
            throw new IllegalArgumentException(ResManager.loadResFormat("表格区域坐标无效![%1]", "RangeModel_0", "epm-eb-common", area));
        }
    }

    /**
     * Values are stored as given. The argument order is x_start, x_end, y_start, y_end, not start
     * point then end point.
     */
    public RangeModel(int x_start, int x_end, int y_start, int y_end) {
        this.x_start = x_start;
        this.x_end = x_end;
        this.y_start = y_start;
        this.y_end = y_end;
    }

    /**
     * Description 检测区域是否在参数指定区域内
     * @param RangeModel 参数指定范围
     * @return 是否在字参数指定范围
     */
    public boolean checkIsInArea(RangeModel RangeModel) {
        // Containment is inclusive on all four sides, so a range counts as inside itself.
        if (this.x_start >= RangeModel.x_start && this.y_start >= RangeModel.y_start && this.x_end <= RangeModel.x_end && this.y_end <= RangeModel.y_end) {
            return true;
        }
        return false;
    }

    /**
     * Description 是否在Y坐标范围内
     * @param idx Y坐标
     * @return 是否在Y坐标范围内
     */
    public boolean isRowInArea(int idx) {
        if (this.y_start <= idx && this.y_end >= idx) {
            return true;
        }
        return false;
    }

    /**
     * Description 是否在X坐标范围内
     * @param idx X坐标
     * @return 是否在X坐标范围内
     */
    public boolean isColInArea(int idx) {
        if (this.x_start <= idx && this.x_end >= idx) {
            return true;
        }
        return false;
    }

    /**
     * Description 获取当前坐标单元格区域
     * @param x_reduce X坐标偏移量
     * @param y_reduce Y坐标偏移量
     * @return 当前坐标单元格区域
     */
    public String getLeft_UpOne(int x_reduce, int y_reduce) {
        // The offsets are subtracted from both corners. A single cell is written without a colon.
        if (this.x_start == this.x_end && this.y_start == this.y_end) {
            return ExcelUtils.xy2Pos(this.x_start - x_reduce, this.y_start - y_reduce);
        }
        return ExcelUtils.xy2Pos(this.x_start - x_reduce, this.y_start - y_reduce) + ":" + ExcelUtils.xy2Pos(this.x_end - x_reduce, this.y_end - y_reduce);
    }

    /**
     * Description 获取坐标组合列表
     * @return 坐标组合列表
     */
    public Set<String> getCombination() {
        // Each cell becomes a key "column_row" with zero-based numbers, so "B3" gives "1_2". A
        // reversed range gives an empty set.
        Set<String> set = new HashSet<>();
        for (int i = this.x_start; i <= this.x_end; i++) {
            for (int j = this.y_start; j <= this.y_end; j++) {
                set.add(i + "_" + j);
            }
        }
        return set;
    }

    /**
     * Description 获取当前区域拆分后的Y坐标集合（排序集合）
     * @return 包含排序Y坐标的集合
     */
    public Collection<String> spiltToRow() {
        // Rows are returned one-based and top to bottom, so rows 0..2 give "1", "2", "3".
        Collection<String> collection = new ArrayList<>(this.y_end - this.y_start + 1);
        for (int i = this.y_start; i <= this.y_end; i++) {
            collection.add(String.valueOf(i + 1));
        }

        return collection;
    }

    /**
     * Description 获取拆分后的列坐标集合（排序集合）
     * @return 包含排序X坐标的集合
     */
    public Collection<String> spiltToCol() {
        Collection<String> collection = new ArrayList<>(this.y_end - this.y_start + 1);
        for (int i = this.x_start; i <= this.x_end; i++) {
            // Columns are returned left to right, one entry for each column, through
            // ExcelUtils.int2pos.
            collection.add(ExcelUtils.int2pos(i));
        }

        return collection;
    }

    /**
     * Description 重写对象hashCode
     * @return object hashCode值
     */
    @Override
    public int hashCode() {
        // The local builder folds the four fields with multiplier 31, in the same order that
        // equals compares them. Equal ranges therefore hash equal.
        class RangeHashBuilder {
            public int result;

            public RangeHashBuilder(int initialNonZeroOddNumber) {
                this.result = initialNonZeroOddNumber;
            }

            public RangeHashBuilder append(int value) {
                this.result = 31 * this.result + value;
                return this;
            }
        }
        // The setters change these fields, so an instance used as a key in a hash set or map must
        // not be changed while it is stored.
        return new RangeHashBuilder(1).append(this.x_start).append(this.x_end).append(this.y_start).append(this.y_end).result;
    }

    /**
     * Description 判断是否与当前对象相等
     * @param obj 比较对象
     * @return 是否相等
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RangeModel) {
            RangeModel other = (RangeModel) obj;
            // instanceof is false for null, so equals(null) returns false without a check.
            return other.x_start == this.x_start && other.x_end == this.x_end && other.y_start == this.y_start && other.y_end == this.y_end;
        }
        return false;
    }

    /**
     * Description 转为字符串格式
     * @return 对象字符串（类似A1:B2）
     */
    @Override
    public String toString() {
        String startCell = ExcelUtils.xy2Pos(this.x_start, this.y_start);
        String endCell = ExcelUtils.xy2Pos(this.x_end, this.y_end);
        // When both corners format to the same text, only one cell is written, for example "B3"
        // rather than "B3:B3".
        if (startCell.equals(endCell)) {
            return startCell;
        }
        return ExcelUtils.xy2Pos(this.x_start, this.y_start) + ":" + ExcelUtils.xy2Pos(this.x_end, this.y_end);
    }

    public int getX_start() {
        return this.x_start;
    }

    public int getX_end() {
        return this.x_end;
    }

    public int getY_start() {
        return this.y_start;
    }

    public int getY_end() {
        return this.y_end;
    }

    public void setX_start(int x_start) {
        this.x_start = x_start;
    }

    public void setX_end(int x_end) {
        this.x_end = x_end;
    }

    public void setY_start(int y_start) {
        this.y_start = y_start;
    }

    public void setY_end(int y_end) {
        this.y_end = y_end;
    }

    /**
     * Description 获取起始位置坐标
     * @return 起始位置坐标
     */
    public Point getStartPoint() {
        // Builds a Point from the zero-based start column and start row.
        return new Point(getX_start(), getY_start());
    }

    /**
     * Description 获取结束位置坐标
     * @return 结束位置坐标
     */
    public Point getEndPoint() {
        return new Point(getX_end(), getY_end());
    }
}
