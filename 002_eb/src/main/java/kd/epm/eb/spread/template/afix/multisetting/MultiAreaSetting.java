/*
 * Holds the mutable, serializable settings of one multi-area region of a spread template. These
 * cover its cell range, start position, row and column dimensions and headers, sheet, float
 * direction and per-float details, dimension properties, hyperlinks and viewpoint entries. Every
 * collection starts as an empty instance and the sheet starts as a new ESheet, so getters return
 * non-null values until a setter stores null. Getters return the stored objects themselves, so a
 * caller that adds to a returned list or map changes this setting directly. FloatInfo holds one
 * floating block's offsets, column locks, grouping and sort data.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class MultiAreaSetting implements IMultiAreaSetting {

    /**
     * Range text split on a colon by getAreaRangeStart, as in B3:F10.
     */
    private String areaRange;

    /**
     * Stored and returned as given; nothing here derives it from areaRange.
     */
    private String startPosition;

    /**
     * setRowdims stores the caller's list itself rather than a copy, so later changes to that list
     * show up here.
     */
    private List<String> rowdims = new ArrayList<>();

    private List<IHeaderInfo> rowHeaders = new ArrayList<>();

    private List<String> coldims = new ArrayList<>();

    private List<IHeaderInfo> colHeaders = new ArrayList<>();

    /**
     * Starts as a fresh ESheet, so an area has a sheet even before setAreaSheet is called.
     */
    private ISheet areaSheet = new ESheet();

    /**
     * 浮动方向
     */
    private int floatOnWhere = -1;
    /**
     * 浮动 的相关信息
     */
    private List<FloatInfo> floatInfos = new ArrayList<>();

    /**
     * Same shape as the map that FixSerializerCommonUtils.getDimPropertys builds: each key maps to
     * a list of PropertyObj.
     */
    private Map<String, List<PropertyObj>> dimPropertys = new HashMap<>();

    /**
     * False until setUserStyle(true) is called.
     */
    private boolean userStyle = false;

    /**
     * Same shape as the map that FixSerializerCommonUtils.getCellHyperLinkMap builds: each key
     * maps to a set of links.
     */
    private Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = new HashMap<>();

    /**
     * Final and without a setter, so this list is never replaced or reset; it only grows through
     * the two add methods.
     */
    private final List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>();

    /**
     * All four offsets start at -1 and rangeType at 0. lockCols, partition and totalRowSortInfos
     * start as null, so callers must check them before use.
     */
    public static class FloatInfo implements Serializable {
        /**
         * 区域开始行的偏移量 左浮动时 表示行的便宜量 下浮动时 表示 根据子区域计算的
         */
        private int row_offset = -1;
        /**
         * 区域开始列的偏移量 左浮动时 表示列的偏移量 下浮动时 表示子区域的 列的偏移量
         */
        private int col_offset = -1;
        /**
         * 区域结束行的偏移量 左浮动时 表示行的便宜量 下浮动时 表示 根据子区域计算的
         */
        private int rowEnd_offset = -1;
        /**
         * 区域结束列的偏移量 左浮动时 表示列的偏移量 下浮动时 表示子区域的 列的偏移量
         */
        private int colEnd_offset = -1;

        /**
         * 整体行列进行锁定
         * int col
         */
        private Set<Integer> lockCols;

        /**
         * 行列分组信息
         */
        private RowColPartition partition;

        /**
         * 区域范围
         */
        private int rangeType = 0;

        /**
         * False unless set; this class only stores it.
         */
        private boolean filterTopItems;

        /**
         * Null until set; the getter returns the stored list itself.
         */
        private List<FixReportSortDiminfoDto> totalRowSortInfos;

        /**
         * get
         *
         * @return int
         */
        public int getRow_offset() {
            // Returns -1, the field default, until setRow_offset is called.
            return row_offset;
        }

        /**
         * set
         */
        public void setRow_offset(int row_offset) {
            this.row_offset = row_offset;
        }

        /**
         * get
         *
         * @return int
         */
        public int getCol_offset() {
            return col_offset;
        }

        /**
         * set
         */
        public void setCol_offset(int col_offset) {
            this.col_offset = col_offset;
        }

        /**
         * get
         *
         * @return int
         */
        public int getRowEnd_offset() {
            return rowEnd_offset;
        }

        /**
         * set
         */
        public void setRowEnd_offset(int rowEnd_offset) {
            this.rowEnd_offset = rowEnd_offset;
        }

        /**
         * get
         *
         * @return int
         */
        public int getColEnd_offset() {
            return colEnd_offset;
        }

        /**
         * set
         */
        public void setColEnd_offset(int colEnd_offset) {
            this.colEnd_offset = colEnd_offset;
        }

        /**
         * get
         *
         * @return RowColPartition
         */
        public RowColPartition getPartition() {
            return partition;
        }

        /**
         * set
         */
        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }

        /**
         * get
         *
         * @return Set<Integer>
         */
        public Set<Integer> getLockCols() {
            // Null until set, not an empty set.
            return lockCols;
        }

        /**
         * set
         */
        public void setLockCols(Set<Integer> lockCols) {
            this.lockCols = lockCols;
        }

        /**
         * get
         *
         * @return int
         */
        public int getRangeType() {
            // Returns 0 until setRangeType is called.
            return rangeType;
        }

        /**
         * set
         */
        public void setRangeType(int rangeType) {
            this.rangeType = rangeType;
        }

        /**
         * get
         *
         * @return boolean
         */
        public boolean isFilterTopItems() {
            return filterTopItems;
        }

        /**
         * set
         */
        public void setFilterTopItems(boolean filterTopItems) {
            this.filterTopItems = filterTopItems;
        }

        /**
         * get
         *
         * @return List<FixReportSortDiminfoDto>
         */
        public List<FixReportSortDiminfoDto> getTotalRowSortInfos() {
            return totalRowSortInfos;
        }

        /**
         * set
         */
        public void setTotalRowSortInfos(List<FixReportSortDiminfoDto> totalRowSortInfos) {
            this.totalRowSortInfos = totalRowSortInfos;
        }

    }

    /**
     * get
     *
     * @return String
     */
    @Override
    public String getAreaRange() {
        return areaRange;
    }

    /**
     * 取得左上角区域
     *
     * @return String
     */
    @Override
    public String getAreaRangeStart() {
        // For B3:F10 the split gives [B3, F10] and B3 is returned. A range with no colon comes
        // back whole.
        if (areaRange != null) {
            return areaRange.split(":")[0];
        }
        // Reached only when areaRange is null, so this returns null.
        return areaRange;
    }

    /**
     * set
     *
     * @param areaRange areaRange
     */
    @Override
    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    /**
     * get
     *
     * @return String
     */
    @Override
    public String getStartPosition() {
        return startPosition;
    }

    /**
     * set
     *
     * @param startPosition startPosition
     */
    @Override
    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * get
     *
     * @return int
     */
    @Override
    public int getFloatOnWhere() {
        // Returns -1 until setFloatOnWhere is called.
        return floatOnWhere;
    }

    /**
     * set
     *
     * @param floatOnWhere floatOnWhere
     */
    @Override
    public void setFloatOnWhere(int floatOnWhere) {
        this.floatOnWhere = floatOnWhere;
    }

    /**
     * get
     *
     * @return List<FloatInfo>
     */
    @Override
    public List<FloatInfo> getFloatInfos() {
        // Returns the stored list, so adding FloatInfo entries to it changes this setting.
        return floatInfos;
    }

    /**
     * set
     *
     * @param floatInfos floatInfos
     */
    @Override
    public void setFloatInfos(List<FloatInfo> floatInfos) {
        // Stores the given list without copying; passing null makes getFloatInfos return null.
        this.floatInfos = floatInfos;
    }

    /**
     * List<String>
     */
    @Override
    public List<String> getRowdims() {
        // Returns the stored list; the default is an empty ArrayList.
        return rowdims;
    }

    /**
     * rowdims
     *
     * @param rowdims List<String>
     */
    @Override
    public void setRowdims(List<String> rowdims) {
        this.rowdims = rowdims;
    }

    /**
     * List<String>
     */
    @Override
    public List<String> getColdims() {
        return coldims;
    }

    /**
     * get
     *
     * @return List<IHeaderInfo>
     */
    @Override
    public List<IHeaderInfo> getRowHeaders() {
        // Returns the stored list, so callers can append headers to it in place.
        return rowHeaders;
    }

    /**
     * set
     *
     * @param rowHeaders List<IHeaderInfo>
     */
    @Override
    public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
        this.rowHeaders = rowHeaders;
    }

    /**
     * get
     *
     * @return List<IHeaderInfo>
     */
    @Override
    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    /**
     * set
     *
     * @param colHeaders List<IHeaderInfo>
     */
    @Override
    public void setColHeaders(List<IHeaderInfo> colHeaders) {
        this.colHeaders = colHeaders;
    }

    /**
     * coldims
     *
     * @param coldims List<String>
     */
    @Override
    public void setColdims(List<String> coldims) {
        this.coldims = coldims;
    }

    /**
     * get
     *
     * @return ISheet
     */
    @Override
    public ISheet getAreaSheet() {
        // Returns the default ESheet unless another sheet has been set.
        return areaSheet;
    }

    /**
     * set
     *
     * @param areaSheet ISheet
     */
    @Override
    public void setAreaSheet(ISheet areaSheet) {
        this.areaSheet = areaSheet;
    }

    /**
     * get
     *
     * @return List<IViewPointDimensionEntry>
     */
    @Override
    public List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
        // Since there is no setter, this list and the two add methods are the only ways to change
        // the entries.
        return areaViewpointmembentry;
    }

    /**
     * areaViewpointmembentry
     *
     * @param viewpointmembentry IViewPointDimensionEntry
     */
    @Override
    public void addAreaViewpointmembentry(IViewPointDimensionEntry viewpointmembentry) {
        // Appends without checking for null or duplicates, so the same entry added twice appears
        // twice.
        areaViewpointmembentry.add(viewpointmembentry);
    }

    /**
     * areaViewpointmembentry
     *
     * @param viewpointmembentrys List<IViewPointDimensionEntry>
     */
    @Override
    public void addAreaViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentrys) {
        // Appends every element in order; a null list makes ArrayList.addAll throw
        // NullPointerException.
        areaViewpointmembentry.addAll(viewpointmembentrys);
    }

    /**
     * get
     *
     * @return Map<String, List < PropertyObj>>
     */
    @Override
    public Map<String, List<PropertyObj>> getDimPropertys() {
        // Returns the stored map; keys added through it stay in this setting.
        return dimPropertys;
    }

    /**
     * set
     *
     * @param dimPropertys Map<String, List<PropertyObj>>
     */
    @Override
    public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    /**
     * get
     *
     * @return boolean
     */
    @Override
    public boolean isUserStyle() {
        return userStyle;
    }

    /**
     * set
     *
     * @param userStyle userStyle
     */
    @Override
    public void setUserStyle(boolean userStyle) {
        this.userStyle = userStyle;
    }

    /**
     * get
     *
     * @return Map<String, Set < CellHyperLinkPOJO>>
     */
    @Override
    public Map<String, Set<CellHyperLinkPOJO>> getCellHyperLinkMap() {
        // Returns the stored map; the default is an empty HashMap.
        return cellHyperLinkMap;
    }

    /**
     * set
     *
     * @param obj Map<String, Set<CellHyperLinkPOJO>>
     */
    @Override
    public void setCellHyperLinkMap(Map<String, Set<CellHyperLinkPOJO>> obj) {
        // Replaces the whole map, unlike the viewpoint entries, which can only be appended.
        cellHyperLinkMap = obj;
    }

}
