/*
 * Static and instance helpers that edit Apache POI sheets, mostly the XSSF kind: they clear cells,
 * copy cells, rows, columns and whole sheets, shift rows and columns, and move merged regions and
 * formula references so they follow the cells. Formula references are rewritten the same way
 * throughout. The formula text is parsed into Ptg tokens through an XSSFEvaluationWorkbook from
 * getFpb, copies of the tokens get new row or column indexes, and FormulaRenderer turns them back
 * into text that replaces the cell's formula. Two kinds of state cross calls: the
 * POISpreadContainer's map of formula text keyed by "row:col", which the row-shift methods read
 * and may rebuild, and a caller's styles map from source to target style index, which the copy
 * methods fill and reuse. shiftRow and shiftColumn keep a fixed order: take out the affected
 * merged regions, clear cells and drop array formulas, shift, rewrite formulas, then add the
 * adjusted regions back.
 */
package kd.epm.eb.spread.report.excel.helper;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.POISpreadContainer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.AreaPtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 用来处理POI相关逻辑
 */
public class POIHelper {

    /**
     * Shared logger; several methods below log a failure here and carry on instead of throwing.
     */
    private static final Log log = LogFactory.getLog(POIHelper.class);

    /**
     * 移除一行中的公式
     * @param sheet sheet页
     * @param rowIndex 行索引
     */
    public static void removeRowFormula(Sheet sheet, Integer rowIndex){
        // Null arguments end the call quietly, and so does an absent row just below.
        if (sheet == null || rowIndex == null) {
            return;
        }
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            return;
        }
        // Only formula cells are touched; POI's removeFormula leaves a cell with a regular formula
        // holding its last cached result as a plain value.
        for (Cell cell : row) {
            if (cell == null || cell.getCellType() != CellType.FORMULA) {
                continue;
            }
            try {
                cell.removeFormula();
            } catch (IllegalStateException e) {
                // POI raises IllegalStateException here, for example for a cell in an array
                // formula group that spans other cells; it is logged and rethrown as
                // KDBizException whose message carries the zero-based row and column indexes.
                log.error(e);
                throw new KDBizException(ResManager.loadResFormat("单元格【%1:%2】上的公式存在错误，请检查。", "POISpreadContainer_001", "epm-eb-spread", cell.getRowIndex(), cell.getColumnIndex()));
            }
        }
    }

    /**
     * 获取xssf的行
     *
     * @param xssfSheet sheet
     * @param rowIndex  行索引
     * @return 行，不存在时为null
     */
    public static XSSFRow getRow(XSSFSheet xssfSheet, int rowIndex) {
        // Returns null when the row was never created; no row is made here.
        return xssfSheet.getRow(rowIndex);
    }

    /**
     * 移除sheet页中某一列的所有cell
     * @param sheet sheet页
     * @param column 列索引
     */
    public static void removeColumnCells(Sheet sheet, int column) {
        // Walks only rows that exist, and leaves alone a row with no cell at that column;
        // shiftColumn calls this once for each column it clears.
        for (Row row : sheet) {
            Cell cell = row.getCell(column);
            if (cell != null) {
                row.removeCell(cell);
            }
        }
    }

    /**
     * 删除一行中的单元格
     * @param sheet sheet页
     * @param rowIndex 行索引
     */
    public static void removeRowCells(Sheet sheet, int rowIndex){
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            return;
        }
        // getLastCellNum is one past the last cell's column index, or -1 for a row with no cells,
        // in which case the loop runs zero times; for cells at columns 0 and 4 it is 5, so columns
        // 0 to 4 are cleared.
        short lastCellNum = row.getLastCellNum();
        if (lastCellNum == 0) {
            return;
        }
        for (int i = 0; i < lastCellNum; i++) {
            Cell cell = row.getCell(i);
            if (cell != null) {
                row.removeCell(cell);
            }
        }
    }

    /**
     * 删除一行某个区域的单元格
     * @param sheet sheet页
     * @param rowIndex 行索引
     * @param startCol 开始列索引
     * @param colCount 列数
     */
    public static void removeRowCellsInArea(Sheet sheet, int rowIndex, int startCol ,int colCount){
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            return;
        }
        // endCol is exclusive: startCol 2 with colCount 3 clears columns 2, 3 and 4, and a
        // colCount of zero or less clears nothing.
        int endCol = startCol + colCount;
        for (int i = startCol; i < endCol; i++) {
            Cell cell = row.getCell(i);
            if (cell != null) {
                row.removeCell(cell);
            }
        }
    }

    /**
     * 复制行的样式
     * @param createRow 目标行
     * @param styleRow 样式来源行
     */
    public static void copyRowStyle(Row createRow, Row styleRow) {
        if (createRow == null || styleRow == null){
            return;
        }
        // Only value copying is switched off and the other options keep CellCopyPolicy defaults,
        // so the source row's styling lands on the target row while the target's values stay. The
        // cast requires an XSSF sheet, and the source index is read on createRow's sheet, so
        // styleRow is expected to belong to that sheet; equal start and end copy just the one row.
        CellCopyPolicy cellCopyPolicy = new CellCopyPolicy();
        cellCopyPolicy.setCopyCellValue(false);
        ((XSSFSheet)(createRow.getSheet())).copyRows(styleRow.getRowNum(),styleRow.getRowNum(),createRow.getRowNum(),cellCopyPolicy);
    }

    /**
     * 删除一列某个区域的单元格
     * @param sheet sheet页
     * @param colIndex 列索引
     * @param startRow 开始行索引
     * @param rowCount 行数
     */
    public static void removeColCellsInArea(Sheet sheet, int colIndex, int startRow ,int rowCount){
        // Rows run from startRow up to but not including startRow + rowCount; absent rows and
        // cells are skipped and no row is created.
        int endRow = startRow + rowCount;
        for (int i = startRow; i < endRow; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell cell = row.getCell(colIndex);
                if (cell != null) {
                    row.removeCell(cell);
                }
            }
        }
    }

    /**
     * 获取sheet页最后的一个有数据的列索引
     * @param sheet sheet页
     * @return
     */
    public static int getLastFilledColumn(Sheet sheet) {
        // The result is the largest getLastCellNum over existing rows, which is one past the last
        // used column index rather than the index itself: a sheet whose widest row ends at column
        // 7 gives 8. An empty sheet gives 0.
        int lastCellNum = 0;
        for (Row row : sheet) {
            if (row.getLastCellNum() > lastCellNum) {
                lastCellNum = row.getLastCellNum();
            }
        }
        return lastCellNum;
    }

    /**
     * 设置某个单元格的值
     *
     * @param xssfSheet 单元格所在的sheet
     * @param rowIndex  行索引
     * @param colIndex  列索引
     * @param value     单元格的值
     */
    public static void setCellValue(XSSFSheet xssfSheet, int rowIndex, int colIndex, Object value) {
        // A null value is ignored, and so is an absent row, because only the cell is created on
        // demand, not the row.
        if (value == null) {
            return;
        }
        XSSFRow xssfSheetRow = xssfSheet.getRow(rowIndex);
        if (xssfSheetRow == null) {
            return;
        }
        XSSFCell cell = xssfSheetRow.getCell(colIndex);
        if (cell == null) {
            cell = xssfSheetRow.createCell(colIndex);
        }
        // Concatenation with an empty string stores every value as text, so the Integer 12 becomes
        // the string "12", not a number.
        cell.setCellValue(value + "");
    }

    /**
     * 通过16进制的色值创建xssf的颜色
     *
     * @param color           十六进制颜色
     * @param indexedColorMap
     * @return xssf颜色类型
     */
    public static XSSFColor createXssfColor(String color, IndexedColorMap indexedColorMap) {
        // hexToRgb drops any leading alpha pair, so the colour is built fully opaque from red,
        // green and blue.
        int[] rgbColor = hexToRgb(color);
        return new XSSFColor(new Color(rgbColor[0], rgbColor[1], rgbColor[2]), indexedColorMap);
    }

    /**
     * 将16进制的颜色转成红绿蓝颜色
     *
     * @param hex
     * @return
     */
    public static int[] hexToRgb(String hex) {
        // Accepts "#RRGGBB", "RRGGBB" or an eight-digit form; a leading "#" is cut first, and a
        // null input fails on startsWith.
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }

        // With eight digits the first pair is dropped, so "#80FF8000" becomes "FF8000" and yields
        // 255, 128, 0. Fewer than six digits after trimming make substring throw
        // StringIndexOutOfBoundsException, and non-hex characters make parseInt throw
        // NumberFormatException.
        if (StringUtils.length(hex) == 8) {
            hex = hex.substring(2);
        }

        int r = Integer.parseInt(hex.substring(0, 2), 16); // Red
        int g = Integer.parseInt(hex.substring(2, 4), 16); // Green
        int b = Integer.parseInt(hex.substring(4, 6), 16); // Blue
        return new int[]{r, g, b};
    }

    /**
     * 获取当前单元格引用的单元格
     *
     * @param fpb
     * @param cell
     * @return
     */
    public static Set<String> getCellFormula(XSSFEvaluationWorkbook fpb, Cell cell) {
        // Returns zero-based "row:col" keys for the cells the formula points at; the parse uses
        // the cell's sheet index and row as context.
        Set<String> result = new HashSet<>(16);
        String cellFormula = cell.getCellFormula();
        int sheetIndex = cell.getSheet().getWorkbook().getSheetIndex(cell.getSheet());
        Ptg[] ptgs = FormulaParser.parse(cellFormula, fpb, FormulaType.CELL, sheetIndex, cell.getRowIndex());
        // A single reference gives one key, but an AreaPtg gives only its two corner keys, not the
        // cells between, so =SUM(A1:B3) yields "0:0" and "2:1". Token kinds other than RefPtgBase
        // and AreaPtg add nothing, and the keys carry no sheet name.
        for (Ptg ptg : ptgs) {
            if (ptg instanceof RefPtgBase) {
                RefPtgBase ref = (RefPtgBase) ptg;
                result.add(ref.getRow() + ":" + ref.getColumn());
            } else if (ptg instanceof AreaPtg) {
                AreaPtg ref = (AreaPtg) ptg;
                int firstRow = ref.getFirstRow();
                int lastRow = ref.getLastRow();
                int firstColumn = ref.getFirstColumn();
                int lastColumn = ref.getLastColumn();
                result.add(firstRow + ":" + firstColumn);
                result.add(lastRow + ":" + lastColumn);
            }
        }
        return result;
    }

    /**
     * 更新公式
     *
     * @param cell
     * @param shiftCell
     * @param shiftCount
     * @param isRow
     */
    private static void updateFormulaPtg(Cell cell, Cell shiftCell, int shiftCount, boolean isRow) {
        // Only references landing exactly on shiftCell move, by shiftCount rows or, when isRow is
        // false, columns; an area that merely contains shiftCell keeps its ends. A blank formula
        // leaves the cell untouched.
        final String cellFormula = cell.getCellFormula();

        if (kd.bos.util.StringUtils.isBlank(cellFormula)) {
            return;
        }
        // A new evaluation workbook wrapper is made on each call; the parser needs it with the
        // sheet index and row to build tokens, and the renderer needs it to turn them back into
        // text.
        XSSFEvaluationWorkbook fpb = getFpb((XSSFWorkbook) cell.getSheet().getWorkbook());
        int rowIndex = cell.getRowIndex();
        final Ptg[] basePtg = FormulaParser.parse(cellFormula, fpb, FormulaType.CELL, cell.getSheet().getWorkbook().getSheetIndex(cell.getSheet()), rowIndex);

        // The edits are made on copies of the parsed tokens, and the renderer at the end reads
        // those copies.
        Ptg[] ptgs = new Ptg[basePtg.length];
        for (int i = 0; i < basePtg.length; i++) {
            ptgs[i] = basePtg[i].copy();
        }

        //要移动的单元格的索引
        int shiftCellRowIndex = shiftCell.getRowIndex();
        int shiftCellColumnIndex = shiftCell.getColumnIndex();
        // Example: shiftCell at C5 (row 4, column 2), formula =C5*2, isRow true and shiftCount 3
        // gives =C8*2; a shiftCount of -10 gives =C1*2 because Math.max holds the index at 0.
        for (Ptg ptg : ptgs) {
            if (ptg instanceof RefPtgBase) {
                RefPtgBase ref = (RefPtgBase) ptg;
                int column = ref.getColumn();
                int row = ref.getRow();
                if (column == shiftCellColumnIndex && row == shiftCellRowIndex) {
                    if (isRow) {
                        ref.setRow(Math.max(0, ref.getRow() + shiftCount));
                    } else {
                        ref.setColumn(Math.max(0, ref.getColumn() + shiftCount));
                    }
                }
            } else if (ptg instanceof AreaPtg) {
                AreaPtg ref = (AreaPtg) ptg;
                int firstColumn = ref.getFirstColumn();
                int firstRow = ref.getFirstRow();
                int lastColumn = ref.getLastColumn();
                int lastRow = ref.getLastRow();

                // Each end of an area moves on its own, and only when it sits exactly on
                // shiftCell: for A1:C5 with shiftCell C5, a row shift of 2 gives A1:C7 and the
                // first corner stays.
                if (firstColumn == shiftCellColumnIndex && firstRow == shiftCellRowIndex) {
                    if (isRow) {
                        ref.setFirstRow(Math.max(0, ref.getFirstRow() + shiftCount));
                    } else {
                        ref.setFirstColumn(Math.max(0, ref.getFirstColumn() + shiftCount));
                    }
                }
                if (lastColumn == shiftCellColumnIndex && lastRow == shiftCellRowIndex) {
                    if (isRow) {
                        ref.setLastRow(Math.max(0, ref.getLastRow() + shiftCount));
                    } else {
                        ref.setLastColumn(Math.max(0, ref.getLastColumn() + shiftCount));
                    }
                }
            }
        }

        String shiftedFormula = FormulaRenderer.toFormulaString(fpb, ptgs);
        // updateCtCellFormulaValue swallows a failed write, so a formula that cannot be set again
        // shows only in the log.
        updateCtCellFormulaValue((XSSFCell) cell, shiftedFormula);

    }

    /**
     * The formula text is copied unchanged, with no reference adjustment: copying =A1 from B1 into
     * B2 still gives =A1.
     */
    private static void copyCtCellFormulaValue(XSSFCell fromCell, XSSFCell toCell) {
        updateCtCellFormulaValue(toCell, fromCell.getCellFormula());
    }

    private static void updateCtCellFormulaValue(XSSFCell cell, String shiftedFormula) {
        // A null formula is skipped. The old formula is removed before the new one is set, and an
        // exception from either step is logged, not rethrown; if setCellFormula is the step that
        // fails, the cell keeps the value removeFormula left.
        if (shiftedFormula != null) {
            try {
                cell.removeFormula();
                cell.setCellFormula(shiftedFormula);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    public static void shiftRows(Integer startShiftRowIndex, Integer endShiftRowIndex, Integer shiftCount, Sheet sheet, POISpreadContainer poiSpreadContainer,
            Boolean resetFormulaCell) {
        // Nothing happens unless the container, the sheet, both row bounds and shiftCount are all
        // given.
        if (poiSpreadContainer == null || sheet == null || startShiftRowIndex == null || endShiftRowIndex == null || shiftCount == null) {
            return;
        }
        //移动行
        sheet.shiftRows(startShiftRowIndex, endShiftRowIndex, shiftCount);
        // After POI moves rows startShiftRowIndex to endShiftRowIndex by shiftCount, the formulas
        // the container recorded beforehand are rewritten from their stored text, so their row
        // references follow the move.
        shiftRowsUpdateFormulaCell(sheet, startShiftRowIndex, shiftCount, poiSpreadContainer, resetFormulaCell);
    }

    public static void shiftRowsUpdateFormulaCell(Sheet sheet, Integer startShiftRowIndex, Integer shiftCount, POISpreadContainer poiSpreadContainer,
            Boolean resetFormulaCell) {
        if (poiSpreadContainer == null || sheet == null || startShiftRowIndex == null || shiftCount == null) {
            return;
        }
        // For each tracked formula cell, the container's map holds its position before the shift
        // as "row:col" and its formula text from before the shift; an empty or null map leaves
        // nothing to rewrite.
        Map<String, String> formulaCellsMap = poiSpreadContainer.getFormulaCellsMap();
        if (formulaCellsMap == null || formulaCellsMap.size() == 0){
            return;
        }
        XSSFEvaluationWorkbook fpb = getFpb((XSSFWorkbook) sheet.getWorkbook());
        int sheetIndex = sheet.getWorkbook().getSheetIndex(sheet);
        sheet.getLastRowNum();
        for (Map.Entry<String, String> entry : formulaCellsMap.entrySet()) {
            String rowAndColStr = entry.getKey();
            String formulaStr = entry.getValue();
            // Keys must be two integers joined by ":"; anything else makes parseInt throw. Entries
            // above startShiftRowIndex are skipped just below and are not rewritten here.
            int formulaRowIndex = Integer.parseInt(rowAndColStr.split(":")[0]);
            int formulaColIndex = Integer.parseInt(rowAndColStr.split(":")[1]);
            if (startShiftRowIndex > formulaRowIndex) {
                continue;
            }
            // The moved cell is expected at formulaRowIndex + shiftCount; when that row or cell is
            // absent, the entry is left as it is.
            Row row = sheet.getRow(formulaRowIndex + shiftCount);
            if (row == null){
                continue;
            }
            Cell cell = row.getCell(formulaColIndex);
            if (cell == null){
                continue;
            }
            // The stored text from before the shift is parsed, not the cell's current formula, so
            // the index arithmetic below starts from the values before the move.
            final Ptg[] basePtg = FormulaParser.parse(formulaStr, fpb, FormulaType.CELL, sheetIndex, formulaRowIndex);
            Ptg[] ptgs = new Ptg[basePtg.length];
            for (int i = 0; i < basePtg.length; i++) {
                ptgs[i] = basePtg[i].copy();
            }
            // Every reference at or below startShiftRowIndex moves by shiftCount whatever its
            // column, and references above it stay. Example: start 5, shift 2, entry "7:1" holding
            // =A6+A3 is written to row 9, column 1 as =A8+A3.
            for (Ptg ptg : ptgs) {
                if (ptg instanceof RefPtgBase) {
                    RefPtgBase ref = (RefPtgBase) ptg;
                    if (ref.getRow() >= startShiftRowIndex) {
                        ref.setRow(ref.getRow() + shiftCount);
                    }
                } else if (ptg instanceof AreaPtg) {
                    AreaPtg ref = (AreaPtg) ptg;
                    if (ref.getFirstRow() >= startShiftRowIndex) {
                        ref.setFirstRow(ref.getFirstRow() + shiftCount);
                    }
                    if (ref.getLastRow() >= startShiftRowIndex) {
                        ref.setLastRow(ref.getLastRow() + shiftCount);
                    }
                }
            }
            String shiftedFormula = FormulaRenderer.toFormulaString(fpb, ptgs);
            // Unlike updateCtCellFormulaValue, these two calls are not wrapped, so a formula POI
            // rejects stops the loop with an exception.
            cell.removeFormula();
            cell.setCellFormula(shiftedFormula);
        }
        // With resetFormulaCell true, the map is rebuilt from the sheet. Each entry is read at its
        // current position, moved by shiftCount when it was at or below the start row, and kept
        // under its new key with its current text only if that cell still holds a non-empty
        // formula.
        if (resetFormulaCell) {
            Map<String, String> formulaCellsMapTemp = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : formulaCellsMap.entrySet()) {
                String rowAndColStr = entry.getKey();
                int formulaRowIndex = Integer.parseInt(rowAndColStr.split(":")[0]);
                int formulaColIndex = Integer.parseInt(rowAndColStr.split(":")[1]);
                Row row = sheet.getRow(formulaRowIndex);
                if (startShiftRowIndex <= formulaRowIndex){
                    row = sheet.getRow(formulaRowIndex+shiftCount);
                }
                if (row == null) {
                    continue;
                }
                Cell cell = row.getCell(formulaColIndex);
                if (cell == null) {
                    continue;
                }
                if (cell.getCellType() == CellType.FORMULA && StringUtils.isNotEmpty(cell.getCellFormula())) {
                    formulaCellsMapTemp.put(cell.getRowIndex() + ":" + cell.getColumnIndex(), cell.getCellFormula());
                }
            }
            // A size difference means some tracked cell was not found or no longer holds a
            // formula; both maps are logged for diagnosis and the rebuilt map is used anyway.
            if(formulaCellsMap.size() != formulaCellsMapTemp.size()) {
                log.error("shiftrows update formula has exception.");
                log.error("formulaCellsMap:" + SerializationUtils.toJsonString(formulaCellsMap));
                log.error("formulaCellsMapTemp:" + SerializationUtils.toJsonString(formulaCellsMapTemp));
            }
            // The container's own map object is cleared and refilled rather than replaced, so any
            // holder of that reference sees the new keys.
            formulaCellsMap.clear();
            formulaCellsMap.putAll(formulaCellsMapTemp);
        }
    }

    public static void shiftColumn(XSSFSheet sheet, int colIndex, int shiftCount) {
        // Removes shiftCount columns ending at colIndex, that is colIndex down to colIndex -
        // shiftCount + 1, and pulls every column to the right of colIndex left by shiftCount.
        // Example: colIndex 5 with shiftCount 2 clears columns 5 and 4, and column 6 becomes
        // column 4.
        int lastFilledColumn = getLastFilledColumn(sheet);
        // getLastFilledColumn is one past the last used index; raising it to at least colIndex + 2
        // keeps the shift range from colIndex + 1 to lastFilledColumn non-empty even on a narrow
        // sheet.
        if (lastFilledColumn <= colIndex + 1) {
            lastFilledColumn = colIndex + 2;
        }
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        Set<Integer> toDeleteAreaIndex = new HashSet<>(16);
        List<CellRangeAddress> toAddAddress = new ArrayList<>(16);
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // A region covering colIndex is narrowed at its right end by shiftCount and kept only
            // while it still spans more than one column: 3 to 8 with a shift of 2 becomes 3 to 6,
            // while 5 to 6 would end at 4 and is dropped.
            if (cellAddresses.containsColumn(colIndex)) {
                toDeleteAreaIndex.add(i);
                CellRangeAddress copy = cellAddresses.copy();
                int lastCol = copy.getLastColumn() - shiftCount;
                if (lastCol > copy.getFirstColumn()) {
                    copy.setLastColumn(Math.max(copy.getFirstColumn() + 1, lastCol));
                    toAddAddress.add(copy);
                }
            } else if (cellAddresses.getFirstColumn() > colIndex) {
                //进行一个复制 便于后面对合并区域的重新赋值
                toDeleteAreaIndex.add(i);
                final CellRangeAddress copy = cellAddresses.copy();
                // Regions to the right move left by shiftCount; a region from 6 to 9 with a shift
                // of 2 becomes 4 to 7.
                copy.setFirstColumn(copy.getFirstColumn() - shiftCount);
                // The same width test applies to moved regions, so a region one column wide, such
                // as a vertical merge, is removed and not added back. Regions wholly left of
                // colIndex are not touched.
                if (copy.getLastColumn() - shiftCount > copy.getFirstColumn()) {
                    copy.setLastColumn(Math.max(copy.getFirstColumn() + 1, copy.getLastColumn() - shiftCount));
                    toAddAddress.add(copy);
                }
            }
        }
        //删除合并的单元格区域
        sheet.removeMergedRegions(toDeleteAreaIndex);

        //重置shiftCount 个位置的单元格
        for (int i = 0; i < shiftCount; i++) {
            // Regions are taken out before any cells move, and their adjusted copies go back only
            // after the shift, so they land at final coordinates. The columns cleared here run
            // from colIndex down to colIndex - shiftCount + 1.
            removeColumnCells(sheet, colIndex - i);
        }

        //删除数组公式直接不管, 判断单元格位置如果在其中，进行删除
        Map<String, List<Cell>> cellFormulaListMap = new POIHelper().getCellFormulaListMap(sheet);
        for (Map.Entry<String, List<Cell>> entry : cellFormulaListMap.entrySet()) {
            List<Cell> value = entry.getValue();
            for (Cell cell : value) {
                if (cell == null) {
                    continue;
                }
                final int countColumnIndex = cell.getColumnIndex();
                // An array formula group with a cell to the right of colIndex is removed before
                // the shift, so the shift never has to move part of such a group.
                if (colIndex < countColumnIndex && cell.isPartOfArrayFormulaGroup()) {
                    sheet.removeArrayFormula(cell);
                }
            }
        }

        try {
            // A failed shift is logged, and the method goes on to the formula and merged-region
            // steps with the sheet as POI left it.
            sheet.shiftColumns(colIndex + 1, lastFilledColumn, -shiftCount);
        } catch (Exception exception) {
            log.error("reportexport shiftColumns error:");
            log.error(exception);
        }

        //公式发生了变化 需要重新计算
        Map<String, List<Cell>> updatedFormulaListMap = new POIHelper().getCellFormulaListMap(sheet);

        // The rewrite runs only when the set of formula texts differs after the shift; if every
        // text is unchanged, the formulas are left as they are.
        final Set<String> keys = cellFormulaListMap.keySet();
        final Set<String> updatedKeys = updatedFormulaListMap.keySet();
        //如果key值发生了变化 其实也就是发生了公式的更改
        if (!keys.equals(updatedKeys)) {
            //移动的时候 要重新计算单元格的位置
            final int sheetIndex = sheet.getWorkbook().getSheetIndex(sheet);
            //公式对象
            final XSSFEvaluationWorkbook fpb = getFpb(sheet.getWorkbook());
            // Each formula is rebuilt from its text before the shift and parsed at the row its
            // cell reports now; a cell whose row index cannot be read is skipped.
            for (Map.Entry<String, List<Cell>> entry : cellFormulaListMap.entrySet()) {
                String key = entry.getKey();
                List<Cell> value = entry.getValue();

                for (Cell cell : value) {
                    int rowIndex = -1;
                    try {
                        rowIndex = cell.getRowIndex();
                    } catch (final Exception exception) {
                        continue;
                    }
                    if (rowIndex == -1) {
                        continue;
                    }

                    Ptg[] basePtg = FormulaParser.parse(key, fpb, FormulaType.CELL, sheetIndex, rowIndex);
                    Ptg[] ptgs = new Ptg[basePtg.length];
                    for (int i = 0; i < basePtg.length; i++) {
                        ptgs[i] = basePtg[i].copy();
                    }
                    // Column references right of colIndex move left by shiftCount, and others
                    // stay: with colIndex 5 and shiftCount 2, =H2 becomes =F2, while =E2 is
                    // unchanged although column 4 was cleared.
                    for (Ptg ptg : ptgs) {
                        if (ptg instanceof RefPtgBase) {
                            RefPtgBase ref = (RefPtgBase) ptg;
                            if (ref.getColumn() > colIndex) {
                                ref.setColumn(ref.getColumn() - shiftCount);
                            }
                        } else if (ptg instanceof AreaPtg) {
                            AreaPtg ref = (AreaPtg) ptg;
                            final int firstColumn = ref.getFirstColumn();
                            final int lastColumn = ref.getLastColumn();

                            if (firstColumn > colIndex) {
                                ref.setFirstColumn(ref.getFirstColumn() - shiftCount);
                            }
                            if (lastColumn > colIndex) {
                                ref.setLastColumn(ref.getLastColumn() - shiftCount);
                            }
                        }
                    }
                    String shiftedFormula = FormulaRenderer.toFormulaString(fpb, ptgs);
                    updateCtCellFormulaValue((XSSFCell) cell, shiftedFormula);
                }
            }
        }
        // 添加被覆盖掉的合并的单元格
        for (CellRangeAddress addAddress : toAddAddress) {
            // Each adjusted region is added on its own; one that POI rejects, for example for
            // overlapping another region, is logged and the remaining regions still go in.
            try {
                sheet.addMergedRegion(addAddress);
            } catch (final Exception exception) {
                log.error(exception);
            }
        }
    }

    public static void shiftRow(XSSFSheet sheet, int rowIndex, int shiftCount) {
        // Pulls every row below rowIndex up by shiftCount: rowIndex 4 with shiftCount 2 moves rows
        // 5 onward to start at row 3, onto rows 3 and 4. Unlike shiftColumn, no cells are cleared
        // first.
        int lastRowNum = sheet.getLastRowNum();
        // getLastRowNum is already a zero-based index; raising it to at least rowIndex + 2 keeps
        // the range from rowIndex + 1 to lastRowNum non-empty.
        if (lastRowNum <= rowIndex + 1) {
            lastRowNum = rowIndex + 2;
        }
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        Set<Integer> toDeleteAreaIndex = new HashSet<>(16);
        List<CellRangeAddress> toAddAddress = new ArrayList<>(16);
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // Only regions covering rowIndex are adjusted: the last row drops by shiftCount but
            // never below firstRow + 1, and the copy is always added back. Rows 2 to 9 with a
            // shift of 3 become 2 to 6, and rows 4 to 5 stay 4 to 5. Regions wholly below rowIndex
            // are not touched here.
            if (cellAddresses.containsRow(rowIndex)) {
                toDeleteAreaIndex.add(i);
                CellRangeAddress copy = cellAddresses.copy();
                copy.setLastRow(Math.max(copy.getFirstRow() + 1, copy.getLastRow() - shiftCount));
                toAddAddress.add(copy);
            }
        }
        //删除合并的单元格区域
        sheet.removeMergedRegions(toDeleteAreaIndex);
        //删除数组公式直接不管, 判断单元格位置如果在其中，进行删除
        Map<String, List<Cell>> cellFormulaListMap = new POIHelper().getCellFormulaListMap(sheet);
        // The snapshot is keyed by formula text and taken before the shift; array formula groups
        // with a cell below rowIndex are removed, so the shift does not move part of one.
        for (Map.Entry<String, List<Cell>> entry : cellFormulaListMap.entrySet()) {
            List<Cell> value = entry.getValue();
            for (Cell cell : value) {
                if (cell == null) {
                    continue;
                }
                final int cellRowIndex = cell.getRowIndex();
                if (rowIndex < cellRowIndex && cell.isPartOfArrayFormulaGroup()) {
                    sheet.removeArrayFormula(cell);
                }
            }
        }
        try {
            sheet.shiftRows(rowIndex + 1, lastRowNum, -shiftCount);
        } catch (Exception exception) {
            log.error("reportexport shiftRows error:");
            log.error(exception);
        }
        //公式发生了变化 需要重新计算
        Map<String, List<Cell>> updatedFormulaListMap = new POIHelper().getCellFormulaListMap(sheet);
        // As in shiftColumn, formulas are rewritten only when the set of formula texts changed
        // across the shift.
        final Set<String> keys = cellFormulaListMap.keySet();
        final Set<String> updatedKeys = updatedFormulaListMap.keySet();
        final int sheetIndex = sheet.getWorkbook().getSheetIndex(sheet);
        //如果key值发生了变化 其实也就是发生了公式的更改
        if (!keys.equals(updatedKeys)) {
            //移动的时候 要重新计算单元格的位置

            //公式对象
            final XSSFEvaluationWorkbook fpb = getFpb(sheet.getWorkbook());
            for (Map.Entry<String, List<Cell>> entry : cellFormulaListMap.entrySet()) {
                String key = entry.getKey();
                List<Cell> value = entry.getValue();

                for (Cell cell : value) {
                    int rowIndex1 = -1;
                    try {
                        rowIndex1 = cell.getRowIndex();
                    } catch (final Exception exception) {
                        continue;
                    }
                    if (rowIndex1 == -1) {
                        continue;
                    }

                    Ptg[] basePtg = FormulaParser.parse(key, fpb, FormulaType.CELL, sheetIndex, rowIndex1);
                    Ptg[] ptgs = new Ptg[basePtg.length];
                    for (int i = 0; i < basePtg.length; i++) {
                        ptgs[i] = basePtg[i].copy();
                    }
                    // Row references below rowIndex move up by shiftCount: with rowIndex 4 and
                    // shiftCount 2, =B10 becomes =B8, while =B4 stays.
                    for (Ptg ptg : ptgs) {
                        if (ptg instanceof RefPtgBase) {
                            RefPtgBase ref = (RefPtgBase) ptg;
                            if (ref.getRow() > rowIndex) {
                                ref.setRow(ref.getRow() - shiftCount);
                            }
                        } else if (ptg instanceof AreaPtg) {
                            AreaPtg ref = (AreaPtg) ptg;
                            final int firstRow = ref.getFirstRow();
                            final int lastRow = ref.getLastRow();

                            if (firstRow > rowIndex) {
                                ref.setFirstRow(ref.getFirstRow() - shiftCount);
                            }
                            if (lastRow > rowIndex) {
                                ref.setLastRow(ref.getLastRow() - shiftCount);
                            }
                        }
                    }
                    String shiftedFormula = FormulaRenderer.toFormulaString(fpb, ptgs);
                    updateCtCellFormulaValue((XSSFCell) cell, shiftedFormula);

                }
            }
        }
        // 添加被覆盖掉的合并的单元格
        for (CellRangeAddress addAddress : toAddAddress) {
            // Regions are added one at a time, so a rejected one is logged without stopping the
            // rest.
            try {
                sheet.addMergedRegion(addAddress);
            } catch (final Exception exception) {
                log.error(exception);
            }
        }
    }

    /**
     * 复制单元格的样式
     *
     * @param fromStyle
     * @param toStyle
     */
    public static void copyCellStyle(CellStyle fromStyle, CellStyle toStyle) {
        // cloneStyleFrom copies every attribute of fromStyle into toStyle, so every cell that uses
        // toStyle changes with it.
        toStyle.cloneStyleFrom(fromStyle);
    }

    /**
     * 合并sheet中的所有区域
     *
     * @param fromSheet
     * @param toSheet
     */
    public static void mergeSheetAllRegion(XSSFSheet fromSheet, XSSFSheet toSheet) {
        //合并区域处理
        int num = fromSheet.getNumMergedRegions();
        // Each source region of two or more cells goes to toSheet through addMergedRegionUnsafe,
        // which skips POI's overlap validation, so regions already on toSheet are not checked
        // against the new ones; one-cell regions are left out.
        CellRangeAddress cellR = null;
        for (int i = 0; i < num; i++) {
            cellR = fromSheet.getMergedRegion(i);
            if (cellR.getNumberOfCells() >= 2) {
                toSheet.addMergedRegionUnsafe(cellR);
            }
        }
    }

    public static void copyCell(XSSFWorkbook wb, Cell fromCell, Cell toCell, Map<Short, Short> styles) {
        //复制样式
        short index = fromCell.getCellStyle().getIndex();
        // styles maps a source style index to the target style made from it. An index not yet in
        // the map is looked up at -32768 instead; when that lookup gives null, a style is created,
        // cloned from the source and cached, so cells sharing source style 7 all get one new
        // target style. The map should serve a single pair of source and target workbooks.
        Short stylesOrDefault = styles.getOrDefault(index, (short) -32768);
        XSSFCellStyle newstyle = wb.getCellStyleAt(stylesOrDefault);
        if (newstyle == null) {
            newstyle = wb.createCellStyle();
            copyCellStyle(fromCell.getCellStyle(), newstyle);
            styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
        }
        toCell.setCellStyle(newstyle);
        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
        //内容
        copyCellValue(toCell, fromCell);
    }

    /**
     * 获取单元格的值
     *
     * @param cell
     * @return
     */
    public static Object getCellValue(Cell cell) {
        // A null cell gives an empty string. Text comes back as a String, booleans as a Boolean,
        // plain numbers as plain decimal strings, and dates through ConvertUtils.convertToOADate.
        if (cell == null) {
            return "";
        }
        CellType cellType = cell.getCellType();
        // Formula cells are read from their cached result type, so no evaluation runs except in
        // the default branch below.
        if (cellType == CellType.FORMULA) {
            CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
            switch (cachedFormulaResultType) {
                case NUMERIC:
                    // A date is recognised only by the cell's number format, and such values go
                    // through ConvertUtils.convertToOADate.
                    if (DateUtil.isCellDateFormatted(cell)) {
                        Date dateCellValue = cell.getDateCellValue();
                        return ConvertUtils.convertToOADate(dateCellValue);
                    } else {
                        // BigDecimal.valueOf goes through Double.toString, and the format shows up
                        // to 16 fraction digits with grouping off: 1234.5 gives "1234.5", 3.0
                        // gives "3", and 0.1 gives "0.1".
                        NumberFormat instance = NumberFormat.getInstance(Locale.ROOT);
                        instance.setMaximumFractionDigits(16);
                        instance.setGroupingUsed(false);
                        String result = instance.format(BigDecimal.valueOf(cell.getNumericCellValue())); // 格式化设置
                        // Grouping is off and the root locale uses "." as the decimal mark, so the
                        // result carries no comma.
                        if (result.contains(",") && !result.contains(".")) {
                            return result.replace(",", "") + ".0";
                        }
                        return result.replace(",", "");
                    }
                case STRING:
                    return cell.getStringCellValue();
                case BOOLEAN:
                    return cell.getBooleanCellValue();
                case BLANK:
                    return "";
                default:
                    // Any other cached type, such as an error, is evaluated with a newly created
                    // FormulaEvaluator, and its string value is returned.
                    FormulaEvaluator formulaEvaluator = cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
                    return formulaEvaluator.evaluate(cell).getStringValue();
            }
        } else if (cellType == CellType.NUMERIC) {
            // Plain numeric cells use the same date test and number formatting as cached formula
            // results above.
            if (DateUtil.isCellDateFormatted(cell)) {
                Date dateCellValue = cell.getDateCellValue();
                return ConvertUtils.convertToOADate(dateCellValue);
            } else {
                NumberFormat instance = NumberFormat.getInstance(Locale.ROOT);
                instance.setMaximumFractionDigits(16);
                instance.setGroupingUsed(false);
                String result = instance.format(BigDecimal.valueOf(cell.getNumericCellValue())); // 格式化设置
                if (result.contains(",") && !result.contains(".")) {
                    return result.replace(",", "") + ".0";
                }
                return result.replace(",", "");
            }
        } else if (cellType == CellType.BOOLEAN) {
            boolean booleanCellValue = cell.getBooleanCellValue();
            return booleanCellValue;
        } else if (cellType == CellType.STRING) {
            String stringCellValue = cell.getStringCellValue();
            return stringCellValue;
        } else if (cellType == CellType.BLANK) {
            return "";
        }
        // Other types, such as error cells, give an empty string.
        return "";
    }

    public static void copyCellValue(Cell toCell, Cell fromCell) {
        // For non-formula types the type is set on toCell first, and then the value matching the
        // source type is written; the casts mean both cells are expected to be XSSF cells.
        CellType cellType = fromCell.getCellType();
        if (cellType != CellType.FORMULA) {
            ((XSSFCell) toCell).setCellType(cellType);
        }
        switch (cellType) {
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            // Strings are copied as rich text, so formatting runs inside the text come along.
            case STRING:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case BLANK:
                toCell.setBlank();
                break;
            // The formula text is copied without adjusting its references.
            case FORMULA:
                copyCtCellFormulaValue((XSSFCell) fromCell, (XSSFCell) toCell);
                break;
            case ERROR:
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;
            default:
        }
    }

    /**
     * 复制列
     *
     * @param sheetAt
     * @param startRowIndex
     * @param rowCount
     * @param oldCol
     * @param toCol
     */
    public void copyCol(XSSFSheet sheetAt, int startRowIndex, int rowCount, int oldCol, int toCol, Map<Short, Short> styles) {
        // For each row from startRowIndex up to but not including startRowIndex + rowCount, the
        // cell at oldCol is copied into toCol of the same row; absent rows or source cells are
        // skipped, and an absent target cell is created.
        for (int i = startRowIndex; i < startRowIndex + rowCount; i++) {
            XSSFRow row = sheetAt.getRow(i);
            if (row == null) {
                continue;
            }
            XSSFCell oldCell = row.getCell(oldCol);

            if (oldCell == null) {
                continue;
            }
            XSSFCell toCell = row.getCell(toCol);
            if (toCell == null) {
                toCell = row.createCell(toCol);
            }
            // With XSSF-typed arguments this resolves to the copyCell overload that clones the
            // source style on every call and records it in styles.
            copyCell(sheetAt.getWorkbook(), oldCell, toCell, styles);
        }
    }

    public static XSSFEvaluationWorkbook getFpb(XSSFWorkbook xssfWorkbook) {
        // A new wrapper is made on each call; FormulaParser and FormulaRenderer use it to convert
        // between formula text and tokens.
        return XSSFEvaluationWorkbook.create(xssfWorkbook);
    }

    /**
     * 获取sheet中所有的公式单元格
     *
     * @param xssfSheet sheet页
     * @return 以被引用单元格的"行:列"为键，引用它的公式单元格列表为值的map
     */
    public Map<String, List<Cell>> getAllFormulaCells(final XSSFSheet xssfSheet) {
        // Builds a reverse index from each referenced "row:col" to the formula cells that refer to
        // it, as updateFormulaRowAndCol expects. Example: C1 =A1+B2 and D1 =A1 give "0:0" mapped
        // to [C1, D1] and "1:1" mapped to [C1].
        Map<String, List<Cell>> result = new HashMap<>(16);
        XSSFEvaluationWorkbook fpb = getFpb(xssfSheet.getWorkbook());
        for (Row row : xssfSheet) {
            short lastCellNum = row.getLastCellNum();
            for (int i = 0; i < lastCellNum; i++) {
                Cell cell = row.getCell(i);
                if (cell == null || cell.getCellType() != CellType.FORMULA) {
                    continue;
                }
                String cellFormula = null;
                try {
                    // A cell whose formula text cannot be read is skipped instead of failing the
                    // whole scan.
                    cellFormula = cell.getCellFormula();
                } catch (final Exception exception) {
                    continue;
                }
                if (kd.bos.util.StringUtils.isBlank(cellFormula)) {
                    continue;
                }
                Set<String> formulaCells = getCellFormula(fpb, cell);
                for (String formulaCell : formulaCells) {
                    // A cell is listed once per distinct key, since getCellFormula returns a set,
                    // and an area contributes only its two corners.
                    List<Cell> xssfCells = result.computeIfAbsent(formulaCell, t -> new ArrayList<>(16));
                    xssfCells.add(cell);
                }

            }
        }
        return result;
    }

    /**
     * 返回公式和公式所在单元格的map
     *
     * @param xssfSheet
     * @return
     */
    public Map<String, List<Cell>> getCellFormulaListMap(final XSSFSheet xssfSheet) {
        // Groups formula cells by formula text, and cells with identical text share one list, so
        // the keys tell which texts exist, not where. shiftRow and shiftColumn compare this map's
        // keys before and after a shift.
        Map<String, List<Cell>> result = new HashMap<>(16);
        for (Row row : xssfSheet) {
            short lastCellNum = row.getLastCellNum();
            for (int i = 0; i < lastCellNum; i++) {
                Cell cell = row.getCell(i);
                // 判断是否为公式
                if (cell == null) {
                    continue;
                }
                if (cell.getCellType() != CellType.FORMULA) {
                    continue;
                }
                String cellFormula = null;
                try {
                    cellFormula = cell.getCellFormula();
                } catch (final Exception exception) {
                    continue;
                }
                if (kd.bos.util.StringUtils.isBlank(cellFormula)) {
                    continue;
                }
                List<Cell> xssfCells = result.computeIfAbsent(cellFormula, t -> new ArrayList<>(16));
                xssfCells.add(cell);
            }
        }
        return result;
    }

    /**
     * @param sheetAt       sheet页
     * @param oldRowIndex   原先行索引
     * @param toRowIndex    目标行索引
     * @param startCol      开始列索引
     * @param colCount      列数
     * @param styles
     */
    public void copyRow(XSSFSheet sheetAt, int oldRowIndex, int toRowIndex, int startCol, int colCount, Map<Short, Short> styles) {
        // Both rows must already exist; neither is created, and if either is absent the call does
        // nothing.
        XSSFRow oldRow = sheetAt.getRow(oldRowIndex);
        XSSFRow toRow = sheetAt.getRow(toRowIndex);
        if (oldRow == null || toRow == null) {
            return;
        }
        // The row style is copied first, then the cells in columns startCol up to but not
        // including startCol + colCount, each through the copyCell overload that clones the style
        // on every call.
        toRow.setRowStyle(oldRow.getRowStyle());
        for (int i = startCol; i < startCol + colCount; i++) {
            XSSFCell cell = oldRow.getCell(i);
            if (cell == null) {
                continue;
            }
            XSSFCell newCell = toRow.getCell(i);
            if (newCell == null) {
                newCell = toRow.createCell(i);
            }
            copyCell(sheetAt.getWorkbook(), cell, newCell, styles);
        }
    }

    /**
     * 更新公式的行列索引
     *
     * @param formulaCellMap 公式与公式所在单元格的索引
     * @param oldCell        被移动的单元格
     * @param shiftCount     移动的次数 往下移正数 往上移负数
     * @param isRow          是否为行移动
     */
    public static void updateFormulaRowAndCol(Map<String, List<Cell>> formulaCellMap, Cell oldCell, int shiftCount, boolean isRow) {
        // The map must come from getAllFormulaCells on the same sheet, keyed by referenced
        // position; a null or empty map does nothing.
        if (formulaCellMap == null || formulaCellMap.size() == 0){
            return;
        }
        // oldCell's row and column are read at this point, so the call must run while oldCell
        // still reports the position recorded in the map's keys.
        int rowIndex = oldCell.getRowIndex();
        int columnIndex = oldCell.getColumnIndex();
        //此处主要进行一些公式计算， 如果有公式内的内容进行了移动操作，则为公式重新设置值
        String mapKey = rowIndex + ":" + columnIndex;
        List<Cell> cells = formulaCellMap.get(mapKey);
        if (CollectionUtils.isEmpty(cells)) {
            return;
        }
        // In each formula cell that refers to that position, only the exact references and area
        // corners on it move by shiftCount along the chosen axis.
        for (Cell cell : cells) {
            updateFormulaPtg(cell, oldCell, shiftCount, isRow);
        }
    }

    /**
     * True only when the region's first and last columns both lie between c and c + cc, and its
     * first and last rows both lie between r and r + rc, bounds included: with c 2 and cc 3, a
     * region over columns 2 to 5 passes and one over 2 to 6 does not.
     */
    public static boolean mergedAddressIsInRange(CellArea range, CellRangeAddress cellAddresses) {
        int c = range.getC();
        int cc = range.getCc();
        int r = range.getR();
        int rc = range.getRc();
        int firstRow = cellAddresses.getFirstRow();
        int lastRow = cellAddresses.getLastRow();
        int firstColumn = cellAddresses.getFirstColumn();
        int lastColumn = cellAddresses.getLastColumn();
        boolean colResult = firstColumn >= c && firstColumn <= c + cc && lastColumn >= c && lastColumn <= c + cc;
        boolean rowResult = firstRow >= r && firstRow <= r + rc && lastRow >= r && lastRow <= r + rc;
        return colResult && rowResult;
    }

    /**
     * 处理合并的单元格区域 单元格如果发生了移动 合并的单元格也要移动
     *
     * @param index          移动的那一列的索引
     * @param count          移动的列数
     * @param xssfSheet      当前的sheet
     * @param toModifyRegions 需要移动的合并单元格的区域索引
     * @param range          区域
     */
    public static void copyColMergedRegion(int index, int count, XSSFSheet xssfSheet, Set<Integer> toModifyRegions, CellArea range) {
        // Three passes over the merged regions. First, regions inside range that cover any column
        // from index to index + count - 1 are marked for removal and not added back. Next, each
        // region whose index is in toModifyRegions is copied, moved left by count with both ends
        // stopping at column 0, and its source region is marked for removal.
        List<CellRangeAddress> mergedRegions = xssfSheet.getMergedRegions();
        Set<Integer> toDeleteArea = new HashSet<>(16);
        for (int i = index; i < index + count; i++) {
            for (int j = 0; j < mergedRegions.size(); j++) {
                CellRangeAddress cellAddresses = mergedRegions.get(j);
                if (mergedAddressIsInRange(range, cellAddresses) && cellAddresses.containsColumn(i)) {
                    toDeleteArea.add(j);
                }
            }
        }
        List<CellRangeAddress> toAddArea = new ArrayList<>(16);
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            if (toModifyRegions.contains(i)) {
                toDeleteArea.add(i);
                CellRangeAddress copy = cellAddresses.copy();
                // Example: count 2 turns a region over columns 6 to 8 into 4 to 6, and a region
                // over columns 1 to 3 into 0 to 1.
                int colOffset = -count;
                copy.setFirstColumn(Math.max(copy.getFirstColumn() + colOffset, 0));
                copy.setLastColumn(Math.max(copy.getLastColumn() + colOffset, 0));
                toAddArea.add(copy);
            }
        }
        // The region indexes in toModifyRegions refer to the list read before this call; the list
        // is read again after removal, so later index lookups refer to the current positions.
        xssfSheet.removeMergedRegions(toDeleteArea);
        toDeleteArea.clear();
        mergedRegions = xssfSheet.getMergedRegions();

        for (CellRangeAddress cellAddresses : toAddArea) {
            boolean intersects = false;
            for (int i = 0; i < mergedRegions.size(); i++) {
                CellRangeAddress mergedRegion = mergedRegions.get(i);
                // The indexes of existing regions that overlap a moved region are taken from the
                // list read after the removal, so they match the sheet's current order.
                intersects = mergedRegion.intersects(cellAddresses);
                if (intersects) {
                    toDeleteArea.add(i);
                }
            }
        }
        // Every current region that overlaps a moved copy is removed before the copies go in.
        // addMergedRegion validates overlaps and is not wrapped here, so a copy that still
        // clashes, for example with another moved copy, throws out of this method.
        xssfSheet.removeMergedRegions(toDeleteArea);
        for (CellRangeAddress cellAddresses : toAddArea) {
            xssfSheet.addMergedRegion(cellAddresses);
        }
    }

    /**
     * 处理合并的单元格区域 单元格如果发生了移动 合并的单元格也要移动
     *
     * @param index           移动的那一行的索引
     * @param count           移动的行数
     * @param xssfSheet       当前的sheet
     * @param toModifyRegions 需要移动的合并单元格的区域索引
     * @param range           区域
     */
    public static void copyRowMergedRegion(int index, int count, XSSFSheet xssfSheet, Set<Integer> toModifyRegions, CellArea range) {
        // Row counterpart of copyColMergedRegion with the same passes. Regions in range covering
        // rows index to index + count - 1 are removed, regions listed in toModifyRegions move up
        // by count with both ends stopping at row 0, and current regions overlapping a moved copy
        // are removed before the copies are added.
        List<CellRangeAddress> mergedRegions = xssfSheet.getMergedRegions();
        Set<Integer> toDeleteArea = new HashSet<>(16);

        for (int i = index; i < index + count; i++) {
            for (int j = 0; j < mergedRegions.size(); j++) {
                CellRangeAddress cellAddresses = mergedRegions.get(j);
                if (mergedAddressIsInRange(range, cellAddresses) && cellAddresses.containsRow(i)) {
                    toDeleteArea.add(j);
                }
            }
        }
        List<CellRangeAddress> toAddArea = new ArrayList<>(16);
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // toModifyRegions holds indexes into the region list read at the start of this call;
            // for example, count 1 turns rows 10 to 11 into rows 9 to 10.
            if (toModifyRegions.contains(i)) {
                toDeleteArea.add(i);
                CellRangeAddress copy = cellAddresses.copy();
                int rowOffset = -count;
                copy.setFirstRow(Math.max(copy.getFirstRow() + rowOffset, 0));
                copy.setLastRow(Math.max(copy.getLastRow() + rowOffset, 0));
                toAddArea.add(copy);
            }
        }
        xssfSheet.removeMergedRegions(toDeleteArea);
        toDeleteArea.clear();
        mergedRegions = xssfSheet.getMergedRegions();

        boolean intersects = false;

        for (CellRangeAddress cellAddresses : toAddArea) {
            for (int i = 0; i < mergedRegions.size(); i++) {
                CellRangeAddress mergedRegion = mergedRegions.get(i);
                intersects = mergedRegion.intersects(cellAddresses);
                if (intersects) {
                    toDeleteArea.add(i);
                }
            }
        }

        xssfSheet.removeMergedRegions(toDeleteArea);
        // The copies are added through the validating addMergedRegion without a guard, as in
        // copyColMergedRegion.
        for (CellRangeAddress cellAddresses : toAddArea) {
            xssfSheet.addMergedRegion(cellAddresses);
        }
    }

    /**
     * 复制行
     *
     * @param wb
     * @param oldRow
     * @param toRow
     * @param maxCol 最大的表格列
     * @param styles
     */
    public static void copyRow(XSSFWorkbook wb, XSSFRow oldRow, XSSFRow toRow, int maxCol, Map<Short, Short> styles) {
        // The row height is copied, then each existing source cell goes into a newly created cell
        // at the same column, which takes the place of any cell already there.
        toRow.setHeight(oldRow.getHeight());
        Iterator cellIt = oldRow.cellIterator();
        while (cellIt.hasNext()) {
            XSSFCell tmpCell = (XSSFCell) cellIt.next();
            // Blank cells whose style reports no font are skipped, so they get no target cell.
            if (tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) {
                continue;
            }
            XSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());
            copyCell(wb, tmpCell, newCell, styles);
        }
    }

    public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Short, Short> styles) {
        //复制样式
        short index = fromCell.getCellStyle().getIndex();
        // When the map already names a target style, that style is cloned again from the source
        // instead of being reused as it is; a new style is created only when there is none. The
        // map is updated either way, so a repeated source style keeps pointing at one target
        // style.
        XSSFCellStyle newstyle = wb.getCellStyleAt(styles.getOrDefault(index, (short) -32768));
        if (newstyle == null) {
            newstyle = wb.createCellStyle();
        }
        copyCellStyle(fromCell.getCellStyle(), newstyle);
        styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
        toCell.setCellStyle(newstyle);
        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
        //复制内容
        copyCellValue(toCell, fromCell);
    }

    /**
     * Chosen over the CellStyle overload when both arguments are statically XSSFCellStyle; the
     * effect is the same cloneStyleFrom.
     */
    public static void copyCellStyle(XSSFCellStyle fromStyle, XSSFCellStyle toStyle) {
        toStyle.cloneStyleFrom(fromStyle);
    }

    public static void copyCell(Workbook wb, Cell fromCell, Cell toCell) {
        //复制样式
        CellStyle cellStyle = fromCell.getCellStyle();
        if (cellStyle != null) {
            // The source style is attached to toCell as is, or cloned into a newly created style
            // when the source belongs to another workbook, so the target's previous style, which
            // other cells may share, is never changed.
            CellStyle cellStyle1 = cellStyle;
            if (fromCell.getSheet().getWorkbook() != wb) {
                cellStyle1 = wb.createCellStyle();
                cellStyle1.cloneStyleFrom(cellStyle);
            }
            toCell.setCellStyle(cellStyle1);
        }
        // No styles cache is used here, so copying many cells across workbooks creates one new
        // style per cell; the comment object is set on toCell unchanged.
        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
        //复制内容
        copyCellValue(toCell, fromCell);
    }

    /**
     * Copies fromSheet onto toSheet in a fixed order: merged regions, column widths, rows with
     * their cells, then the freeze pane. Both sheets must be XSSF sheets because of the casts.
     */
    public static void copySheet(Sheet fromSheet, Sheet toSheet) {
        // 合并单元格
        mergeSheetAllRegion((XSSFSheet) fromSheet, (XSSFSheet) toSheet);
        // 列宽
        int firstRowNum = fromSheet.getFirstRowNum();
        // Widths are taken for column 0 through the first row's getLastCellNum, inclusive, so only
        // columns that row reaches are sized: a first row ending at column 4 gives widths for
        // columns 0 to 5. The row at firstRowNum is expected to exist.
        if (firstRowNum >= 0) {
            for (int i = 0; i <= fromSheet.getRow(firstRowNum).getLastCellNum(); i++) {
                toSheet.setColumnWidth(i, fromSheet.getColumnWidth(i));
            }
        }
        // One styles map serves the whole copy, so cells that share a source style share one new
        // target style; the map is cleared at the end.
        Map<Short, Short> styles = new HashMap<>(16);
        // 内容
        Iterator rowIt = fromSheet.rowIterator();
        while (rowIt.hasNext()) {
            XSSFRow oldRow = (XSSFRow) rowIt.next();
            // Rows keep their indexes, and createRow replaces any row toSheet already has at that
            // index.
            Row newRow = toSheet.createRow(oldRow.getRowNum());
            copyRow(((XSSFSheet) toSheet).getWorkbook(), oldRow, (XSSFRow) newRow, getLastFilledColumn(toSheet), styles);
        }
        // 冻结窗格
        PaneInformation paneInformation = fromSheet.getPaneInformation();
        // The freeze pane is recreated from the source's split positions and its top row and left
        // column; without pane information, none is made.
        if (null != paneInformation) {
            toSheet.createFreezePane(paneInformation.getVerticalSplitPosition(), paneInformation.getHorizontalSplitPosition(),
                    paneInformation.getVerticalSplitLeftColumn(), paneInformation.getHorizontalSplitTopRow());
        }
        styles.clear();
    }
}
