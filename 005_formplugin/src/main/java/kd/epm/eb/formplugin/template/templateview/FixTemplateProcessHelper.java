package kd.epm.eb.formplugin.template.templateview;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * Geometry and styling helpers of the fixed template designer.
 * <p>
 * An area has a range "B3:F9" (sheet positions, column letters and 1-based rows) and a start
 * position "x:y", the column and row offset of its area sheet from the range start. The area sheet
 * holds the dimension cells: the first rows (column dimensions and their properties) form the
 * column header band, the first columns (row dimensions and their properties) the row header band,
 * and the value cells follow. In a {@link Point} x is the column and y the row, both 0-based.
 * <p>
 * Area arrangements: "row" when areas share rows (side by side), "col" when they share columns
 * (one above the other), "rowcol" when both happen, null when no two areas share rows or columns.
 */
public class FixTemplateProcessHelper {

    public static final String OVERLAP_ROW = "row";
    public static final String OVERLAP_COL = "col";
    public static final String OVERLAP_ROWCOL = "rowcol";

    private static final Pattern AREA_PATTERN = Pattern.compile("^[A-Za-z]{1,3}[1-9][0-9]*:[A-Za-z]{1,3}[1-9][0-9]*$");
    private static final Pattern CELL_PATTERN = Pattern.compile("^[A-Z]{1,3}[1-9][0-9]*$");

    /** Background of dimension setting cells. */
    private static final String DIM_CELL_COLOR = "#E3F2FD";
    /** Background of float member cells. */
    private static final String FLOAT_CELL_COLOR = "#FFF8E1";
    /** Background of property cells. */
    private static final String PROPERTY_CELL_COLOR = "#F3F3F5";
    /** Text color of hyperlink cells. */
    private static final String HYPERLINK_COLOR = "#1E6FFF";
    private static final String TEXT_COLOR = "#000000";
    private static final String WHITE = "#FFFFFF";

    /**
     * The arrangement of all the areas (see the class comment).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String checkRowColOverlapOnAreas(List areaRanges) {
        if (areaRanges == null || areaRanges.size() < 2) {
            return null;
        }
        List<IMultiAreaSetting> areas = (List<IMultiAreaSetting>) areaRanges;
        boolean row = false;
        boolean col = false;
        for (int i = 0; i < areas.size(); i++) {
            for (int j = i + 1; j < areas.size(); j++) {
                RangeModel a = range(areas.get(i).getAreaRange());
                RangeModel b = range(areas.get(j).getAreaRange());
                if (a == null || b == null) {
                    continue;
                }
                row |= rowsOverlap(a, b);
                col |= colsOverlap(a, b);
            }
        }
        return toOverlapType(row, col);
    }

    /**
     * Sheet position of the area sheet start: range start plus start position.
     */
    public static Point getAbsolutePosPoint(String areaRange, String startPosition) {
        return TemplateHelper.getAbsolutePosPoint(areaRange, startPosition);
    }

    /**
     * Number of configured properties of the given dimensions.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static int getPropertyCount(Map propertyMap, List list) {
        if (propertyMap == null || propertyMap.isEmpty() || list == null) {
            return 0;
        }
        return DimPropertyHelper.getPropertyCount((Map<String, List<PropertyObj>>) propertyMap, (List<String>) list);
    }

    /**
     * Copies of area sheet cells moved to sheet positions; startOrArea is the start point of the area
     * sheet or the area itself.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<ECell> getRealECells(List updateECells, Object startOrArea) {
        List<ECell> result = new ArrayList<>(updateECells == null ? 0 : updateECells.size());
        if (updateECells == null) {
            return result;
        }
        Point start = null;
        if (startOrArea instanceof kd.epm.eb.common.ebcommon.common.util.Point) {
            kd.epm.eb.common.ebcommon.common.util.Point p = (kd.epm.eb.common.ebcommon.common.util.Point) startOrArea;
            start = new Point(p.x, p.y);
        } else if (startOrArea instanceof IMultiAreaSetting) {
            IMultiAreaSetting area = (IMultiAreaSetting) startOrArea;
            start = getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        }
        if (start == null) {
            start = new Point(0, 0);
        }
        for (ECell cell : (List<ECell>) updateECells) {
            if (cell == null) {
                continue;
            }
            ECell real = new ECell(cell.getRow() + start.y, cell.getCol() + start.x, cell.getValue());
            real.setUserObject(cell.getUserObject());
            result.add(real);
        }
        return result;
    }

    /**
     * Offset "x:y" (columns:rows) of a cell position such as "C5" from the start of the area range;
     * null when the position is invalid or lies before the area start.
     */
    public static String getXYRelatedToAreaRange(String areaRange, String cellPos) {
        if (areaRange == null || cellPos == null || cellPos.trim().isEmpty()) {
            return null;
        }
        try {
            Point start = ExcelUtils.pos2Point(areaRange.split(":")[0].trim());
            Point pos = ExcelUtils.pos2Point(cellPos.trim().toUpperCase());
            int x = pos.x - start.x;
            int y = pos.y - start.y;
            if (x < 0 || y < 0) {
                return null;
            }
            return x + ":" + y;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The range float rows may take in a row floating area: the rows below the column header band
     * down to the end of the area, across the whole area sheet width.
     */
    @SuppressWarnings("rawtypes")
    public static String getValidFloatRange(IMultiAreaSetting areaRange, Map propertysMap) {
        if (areaRange == null || areaRange.getAreaRange() == null) {
            return null;
        }
        String[] range = areaRange.getAreaRange().split(":");
        Point end = ExcelUtils.pos2Point(range[1]);
        Point dataPoint = getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
        if (dataPoint == null) {
            dataPoint = ExcelUtils.pos2Point(range[0]);
        }
        int headerRows = (areaRange.getColdims() == null ? 0 : areaRange.getColdims().size()) + getPropertyCount(propertysMap, areaRange.getColdims());
        int startRow = Math.min(dataPoint.y + headerRows, end.y);
        return kd.epm.eb.common.ebcommon.common.util.ExcelUtils.xy2Pos(dataPoint.x, startRow) + ":"
                + kd.epm.eb.common.ebcommon.common.util.ExcelUtils.xy2Pos(end.x, end.y);
    }

    /**
     * Whether the text is a range "A1:B2" whose end is not before its start.
     */
    public static boolean validateArea(String floatRange) {
        if (floatRange == null || !AREA_PATTERN.matcher(floatRange.trim()).matches()) {
            return false;
        }
        String[] parts = floatRange.trim().toUpperCase().split(":");
        Point start = ExcelUtils.pos2Point(parts[0]);
        Point end = ExcelUtils.pos2Point(parts[1]);
        return end.x >= start.x && end.y >= start.y;
    }

    /**
     * Removes the dimension views bound to an area ("dim_B3") whose area no longer exists, and
     * entries without a view; returns whether anything was removed.
     */
    public static boolean removeInvalidDimensionViews(ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getDimemsionViews() == null || templateModel.getDimemsionViews().isEmpty()) {
            return false;
        }
        Set<String> starts = new HashSet<>(8);
        if (templateModel.getAreaRanges() != null) {
            for (IMultiAreaSetting area : templateModel.getAreaRanges()) {
                if (area != null && area.getAreaRangeStart() != null) {
                    starts.add(area.getAreaRangeStart().toUpperCase());
                }
            }
        }
        boolean removed = false;
        for (String key : new ArrayList<>(templateModel.getDimemsionViews().keySet())) {
            Long viewId = templateModel.getDimemsionViews().get(key);
            String partition = partitionOf(key);
            if (viewId == null || (partition != null && !starts.contains(partition))) {
                templateModel.getDimemsionViews().remove(key);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * The areas overlapping the rectangle; empty when none.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<IMultiAreaSetting> getListOverlapAreaRange(String rect, List areaRanges) {
        List<IMultiAreaSetting> result = new ArrayList<>(4);
        RangeModel selected = range(rect);
        if (selected == null || areaRanges == null) {
            return result;
        }
        for (IMultiAreaSetting area : (List<IMultiAreaSetting>) areaRanges) {
            RangeModel other = area == null ? null : range(area.getAreaRange());
            if (other != null && rowsOverlap(selected, other) && colsOverlap(selected, other)) {
                result.add(area);
            }
        }
        return result;
    }

    /**
     * The arrangement of the rectangle against the other areas (see the class comment).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String checkRowColOverlap(String areaRange, List otherRanges) {
        RangeModel selected = range(areaRange);
        if (selected == null || otherRanges == null) {
            return null;
        }
        boolean row = false;
        boolean col = false;
        for (IMultiAreaSetting area : (List<IMultiAreaSetting>) otherRanges) {
            RangeModel other = area == null ? null : range(area.getAreaRange());
            if (other == null) {
                continue;
            }
            row |= rowsOverlap(selected, other);
            col |= colsOverlap(selected, other);
        }
        return toOverlapType(row, col);
    }

    /**
     * Orders the areas top to bottom, then left to right.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void sortAreas(List areaRanges) {
        if (areaRanges == null || areaRanges.size() < 2) {
            return;
        }
        ((List<IMultiAreaSetting>) areaRanges).sort(Comparator
                .comparingInt((IMultiAreaSetting a) -> startOf(a).y)
                .thenComparingInt(a -> startOf(a).x));
    }

    /**
     * Records, for every float range of a row floating area, the value columns (0-based from the
     * first value column) whose cells are locked in the template spread, so that reports lock them
     * on every float row.
     */
    public static void setFloatLockInfo(ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getAreaRanges() == null) {
            return;
        }
        Map<Integer, Map<Integer, JSONObject>> dataTable = readDataTable(templateModel.getSpreadSerial());
        for (IMultiAreaSetting area : templateModel.getAreaRanges()) {
            if (area == null || area.getFloatInfos() == null || area.getFloatOnWhere() != 0) {
                continue;
            }
            Point dataPoint = getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            if (dataPoint == null) {
                continue;
            }
            Point end = ExcelUtils.pos2Point(area.getAreaRange().split(":")[1]);
            int headerCols = (area.getRowdims() == null ? 0 : area.getRowdims().size()) + getPropertyCount(area.getDimPropertys(), area.getRowdims());
            int valueColStart = dataPoint.x + headerCols;
            for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                Set<Integer> lockCols = new HashSet<>(8);
                for (int r = floatInfo.getRow_offset(); r >= 0 && r <= floatInfo.getRowEnd_offset(); r++) {
                    Map<Integer, JSONObject> row = dataTable.get(dataPoint.y + r);
                    if (row == null) {
                        continue;
                    }
                    for (int c = valueColStart; c <= end.x; c++) {
                        JSONObject cell = row.get(c);
                        JSONObject style = cell == null ? null : cell.getJSONObject("style");
                        if (style != null && Boolean.TRUE.equals(style.getBoolean("locked"))) {
                            lockCols.add(c - valueColStart);
                        }
                    }
                }
                floatInfo.setLockCols(lockCols.isEmpty() ? null : lockCols);
            }
        }
    }

    /**
     * Moves the dimension views bound to an area ("dim_B3") to the new start of the area when areas
     * moved; originToAdjustedRanges maps old to new area ranges.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void adjustDimensionViews(ITemplateModel templateModel, Map originToAdjustedRanges) {
        if (templateModel == null || templateModel.getDimemsionViews() == null || originToAdjustedRanges == null || originToAdjustedRanges.isEmpty()) {
            return;
        }
        Map<String, String> startMoves = new HashMap<>(8);
        for (Map.Entry<String, String> entry : ((Map<String, String>) originToAdjustedRanges).entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            String oldStart = entry.getKey().split(":")[0].toUpperCase();
            String newStart = entry.getValue().split(":")[0].toUpperCase();
            if (!oldStart.equals(newStart)) {
                startMoves.put(oldStart, newStart);
            }
        }
        if (startMoves.isEmpty()) {
            return;
        }
        Map<String, Long> views = templateModel.getDimemsionViews();
        // collected first, so that a view moved onto the start of another moved area is not moved twice
        Map<String, Long> moved = new LinkedHashMap<>(8);
        for (String key : new ArrayList<>(views.keySet())) {
            String partition = partitionOf(key);
            if (partition != null && startMoves.containsKey(partition)) {
                String dim = key.substring(0, key.length() - partition.length() - 1);
                moved.put(dim + "_" + startMoves.get(partition), views.remove(key));
            }
        }
        views.putAll(moved);
    }

    /**
     * Style of hyperlink cells; clear gives the plain style that removes the hyperlink look.
     */
    public static CellStyleInfo getCellHyperLinkStyleInfo(boolean clear) {
        CellStyleInfo style = new CellStyleInfo();
        if (clear) {
            style.setFrc(TEXT_COLOR);
            style.setBkc(WHITE);
        } else {
            style.setFrc(HYPERLINK_COLOR);
            style.setBkc(WHITE);
            style.setHa(HorizontalAlignEnum.Center);
        }
        return style;
    }

    /**
     * Style of dimension setting cells, with another background for float member cells.
     */
    public static CellStyleInfo getDimensionCellStyleInfo(boolean isFloatCell) {
        CellStyleInfo style = new CellStyleInfo();
        style.setBkc(isFloatCell ? FLOAT_CELL_COLOR : DIM_CELL_COLOR);
        style.setFrc(TEXT_COLOR);
        return style;
    }

    /**
     * The area containing the cell, or null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static IMultiAreaSetting getAreaSettingOnRowCol(int r, int c, List areaRanges) {
        if (areaRanges == null) {
            return null;
        }
        for (IMultiAreaSetting area : (List<IMultiAreaSetting>) areaRanges) {
            RangeModel range = area == null ? null : range(area.getAreaRange());
            if (range != null && range.getY_start() <= r && r <= range.getY_end() && range.getX_start() <= c && c <= range.getX_end()) {
                return area;
            }
        }
        return null;
    }

    /**
     * Whether the cell lies in a float range of its area.
     */
    @SuppressWarnings("rawtypes")
    public static boolean hasFloatSettingOnRowCol(int row, int col, List areaRanges) {
        IMultiAreaSetting area = getAreaSettingOnRowCol(row, col, areaRanges);
        if (area == null || area.getFloatInfos() == null || area.getFloatInfos().isEmpty()) {
            return false;
        }
        Point dataPoint = getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        if (dataPoint == null) {
            return false;
        }
        int relRow = row - dataPoint.y;
        int relCol = col - dataPoint.x;
        for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
            boolean inRows = floatInfo.getRow_offset() < 0 || (relRow >= floatInfo.getRow_offset() && relRow <= floatInfo.getRowEnd_offset());
            boolean inCols = floatInfo.getCol_offset() < 0 || (relCol >= floatInfo.getCol_offset() && relCol <= floatInfo.getColEnd_offset());
            if (inRows && inCols) {
                return true;
            }
        }
        return false;
    }

    /**
     * The spread JSON of a stored spread serial: the serial itself when it is JSON, else its Base64
     * decoding when that is JSON; null otherwise.
     */
    public static String parseSpreadSerial(String spreadSerial) {
        if (spreadSerial == null) {
            return null;
        }
        String text = spreadSerial.trim();
        if (text.startsWith("{")) {
            return text;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8).trim();
            return decoded.startsWith("{") ? decoded : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static CellStyleInfo getPropertyCellStyleInfo() {
        CellStyleInfo style = new CellStyleInfo();
        style.setBkc(PROPERTY_CELL_COLOR);
        style.setFrc(TEXT_COLOR);
        return style;
    }

    /**
     * Applies the style to the value cells of the area with the given range.
     */
    public static void setStylesOnDataCellArea(String selectedArea, ITemplateModel templateModel, ISpreadContainer spreadContainer, CellStyleInfo cellStyleInfo) {
        if (spreadContainer == null || cellStyleInfo == null) {
            return;
        }
        CellArea dataArea = getDataCellArea(selectedArea, templateModel);
        if (dataArea == null) {
            return;
        }
        spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(Collections.singletonList(dataArea), cellStyleInfo)));
    }

    /**
     * The area range grown by rowCount rows and colCount columns at its end.
     */
    public static String getExpendedAreaRange(String areaRange, int rowCount, int colCount) {
        if (areaRange == null) {
            return null;
        }
        String[] parts = areaRange.split(":");
        if (parts.length != 2) {
            return areaRange;
        }
        Point end = ExcelUtils.pos2Point(parts[1]);
        return parts[0] + ":" + kd.epm.eb.common.ebcommon.common.util.ExcelUtils.xy2Pos(end.x + colCount, end.y + rowCount);
    }

    /**
     * Moves the ranges of the areas after rows or columns were inserted (isDelete false; indexes
     * in ascending order) or deleted (isDelete true; indexes in descending order).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void rePositionAreaRanges(List rowindexs, List colindexs, List otherRanges, boolean isDelete) {
        if (otherRanges == null) {
            return;
        }
        for (IMultiAreaSetting area : (List<IMultiAreaSetting>) otherRanges) {
            String newRange = shiftRange(area.getAreaRange(), (List<Integer>) rowindexs, (List<Integer>) colindexs, isDelete);
            if (newRange != null) {
                area.setAreaRange(newRange);
            }
        }
    }

    /**
     * The area sheet cell at a sheet position, or null.
     */
    @SuppressWarnings("rawtypes")
    public static ECell getECellOnRowCol(int row, int col, List areaRanges) {
        IMultiAreaSetting area = getAreaSettingOnRowCol(row, col, areaRanges);
        if (area == null || area.getAreaSheet() == null) {
            return null;
        }
        Point dataPoint = getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        if (dataPoint == null || row < dataPoint.y || col < dataPoint.x) {
            return null;
        }
        return area.getAreaSheet().getECellNotAdd(row - dataPoint.y, col - dataPoint.x);
    }

    /**
     * The value cells of the area with the given range: below the column header band and right of
     * the row header band, to the end of the area; null when there are none.
     */
    public static CellArea getDataCellArea(String areaRage, ITemplateModel templateModel) {
        if (areaRage == null || templateModel == null || templateModel.getAreaRanges() == null) {
            return null;
        }
        IMultiAreaSetting area = null;
        for (IMultiAreaSetting a : templateModel.getAreaRanges()) {
            if (a != null && areaRage.equalsIgnoreCase(a.getAreaRange())) {
                area = a;
                break;
            }
        }
        if (area == null) {
            return null;
        }
        Point dataPoint = getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        if (dataPoint == null) {
            return null;
        }
        Point end = ExcelUtils.pos2Point(area.getAreaRange().split(":")[1]);
        int headerRows = (area.getColdims() == null ? 0 : area.getColdims().size()) + getPropertyCount(area.getDimPropertys(), area.getColdims());
        int headerCols = (area.getRowdims() == null ? 0 : area.getRowdims().size()) + getPropertyCount(area.getDimPropertys(), area.getRowdims());
        int r = dataPoint.y + headerRows;
        int c = dataPoint.x + headerCols;
        if (r > end.y || c > end.x) {
            return null;
        }
        return new CellArea(r, c, end.y - r + 1, end.x - c + 1);
    }

    /**
     * Inserts (isInsert true) or deletes rows (insertRow true) or columns at the indexes on the sheet
     * and moves the areas accordingly; returns the changed area ranges, old to new.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map<String, String> insertDelRowCol(ISpreadContainer spreadContainer, List indexes, boolean insertRow, boolean isInsert, List areaRanges) {
        Map<String, String> originToAdjusted = new LinkedHashMap<>(8);
        if (indexes == null || indexes.isEmpty()) {
            return originToAdjusted;
        }
        List<Integer> ordered = new ArrayList<>(indexes.size());
        for (Object index : indexes) {
            if (index != null) {
                ordered.add(Integer.valueOf(index.toString()));
            }
        }
        if (isInsert) {
            Collections.sort(ordered);
        } else {
            ordered.sort(Comparator.reverseOrder());
        }
        List<Integer> rows = insertRow ? ordered : Collections.emptyList();
        List<Integer> cols = insertRow ? Collections.emptyList() : ordered;
        if (spreadContainer != null) {
            if (isInsert) {
                spreadContainer.insertRowCol(rows, cols);
            } else {
                spreadContainer.deleteRowCol(rows, cols);
            }
        }
        if (areaRanges != null) {
            for (IMultiAreaSetting area : (List<IMultiAreaSetting>) areaRanges) {
                String oldRange = area.getAreaRange();
                String newRange = shiftRange(oldRange, rows, cols, !isInsert);
                if (newRange != null && !newRange.equals(oldRange)) {
                    area.setAreaRange(newRange);
                    originToAdjusted.put(oldRange, newRange);
                }
            }
        }
        return originToAdjusted;
    }

    /**
     * The range after inserting or deleting the rows and columns one by one; null for an invalid
     * range. An insert at or before the start moves the range, one inside it widens it; a delete
     * before the start moves it back, one inside it narrows it.
     */
    private static String shiftRange(String areaRange, List<Integer> rows, List<Integer> cols, boolean isDelete) {
        RangeModel range = range(areaRange);
        if (range == null) {
            return null;
        }
        int rowStart = range.getY_start();
        int rowEnd = range.getY_end();
        int colStart = range.getX_start();
        int colEnd = range.getX_end();
        if (rows != null) {
            for (Integer idx : rows) {
                if (idx == null) {
                    continue;
                }
                int[] shifted = shift(rowStart, rowEnd, idx, isDelete);
                rowStart = shifted[0];
                rowEnd = shifted[1];
            }
        }
        if (cols != null) {
            for (Integer idx : cols) {
                if (idx == null) {
                    continue;
                }
                int[] shifted = shift(colStart, colEnd, idx, isDelete);
                colStart = shifted[0];
                colEnd = shifted[1];
            }
        }
        return kd.epm.eb.common.ebcommon.common.util.ExcelUtils.xy2Pos(colStart, rowStart) + ":"
                + kd.epm.eb.common.ebcommon.common.util.ExcelUtils.xy2Pos(colEnd, Math.max(rowEnd, rowStart));
    }

    private static int[] shift(int start, int end, int idx, boolean isDelete) {
        if (isDelete) {
            if (idx < start) {
                return new int[]{start - 1, end - 1};
            }
            if (idx <= end) {
                return new int[]{start, Math.max(start, end - 1)};
            }
            return new int[]{start, end};
        }
        if (idx <= start) {
            return new int[]{start + 1, end + 1};
        }
        if (idx <= end) {
            return new int[]{start, end + 1};
        }
        return new int[]{start, end};
    }

    private static RangeModel range(String area) {
        if (area == null || area.trim().isEmpty()) {
            return null;
        }
        try {
            String text = area.trim().toUpperCase();
            return new RangeModel(text.contains(":") ? text : text + ":" + text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Point startOf(IMultiAreaSetting area) {
        RangeModel range = area == null ? null : range(area.getAreaRange());
        return range == null ? new Point(Integer.MAX_VALUE, Integer.MAX_VALUE) : new Point(range.getX_start(), range.getY_start());
    }

    private static boolean rowsOverlap(RangeModel a, RangeModel b) {
        return Math.max(a.getY_start(), b.getY_start()) <= Math.min(a.getY_end(), b.getY_end());
    }

    private static boolean colsOverlap(RangeModel a, RangeModel b) {
        return Math.max(a.getX_start(), b.getX_start()) <= Math.min(a.getX_end(), b.getX_end());
    }

    private static String toOverlapType(boolean row, boolean col) {
        if (row && col) {
            return OVERLAP_ROWCOL;
        }
        if (row) {
            return OVERLAP_ROW;
        }
        if (col) {
            return OVERLAP_COL;
        }
        return null;
    }

    /**
     * The area start a dimension view key is bound to ("Entity_B3" gives "B3"), or null for a key
     * of the whole template.
     */
    private static String partitionOf(String key) {
        if (key == null) {
            return null;
        }
        int pos = key.lastIndexOf('_');
        if (pos <= 0 || pos == key.length() - 1) {
            return null;
        }
        String suffix = key.substring(pos + 1).toUpperCase();
        return CELL_PATTERN.matcher(suffix).matches() ? suffix : null;
    }

    /**
     * Cells of the first sheet of a spread JSON: row -> column -> cell JSON (with its "style").
     */
    private static Map<Integer, Map<Integer, JSONObject>> readDataTable(String spreadSerial) {
        Map<Integer, Map<Integer, JSONObject>> table = new HashMap<>(16);
        String json = parseSpreadSerial(spreadSerial);
        if (json == null) {
            return table;
        }
        try {
            JSONObject root = JSON.parseObject(json);
            JSONObject sheets = root == null ? null : root.getJSONObject("sheets");
            if (sheets == null || sheets.isEmpty()) {
                return table;
            }
            Object first = sheets.values().iterator().next();
            if (!(first instanceof JSONObject)) {
                return table;
            }
            JSONObject data = ((JSONObject) first).getJSONObject("data");
            JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
            if (dataTable == null) {
                return table;
            }
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                if (!(rowEntry.getValue() instanceof JSONObject)) {
                    continue;
                }
                Map<Integer, JSONObject> row = new HashMap<>(16);
                for (Map.Entry<String, Object> colEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                    if (colEntry.getValue() instanceof JSONObject) {
                        row.put(Integer.valueOf(colEntry.getKey()), (JSONObject) colEntry.getValue());
                    }
                }
                table.put(Integer.valueOf(rowEntry.getKey()), row);
            }
        } catch (RuntimeException e) {
            table.clear();
        }
        return table;
    }
}
