/*
 * Copies each sheet of one POI workbook into a base workbook. mergeWorkBook goes through the
 * source sheets in order, checks the export log for a cancel before each one, and skips any name
 * the base already has. mergeSheet creates the sheet and copies default sizes, merged regions, the
 * freeze pane, rows with their height, hidden flag and style, cell values and styles, and then
 * column widths and hidden flags. getStyle shares base styles through the caller's styleMap, so a
 * source style seen again in a later merge reuses the base style made the first time.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;

/**
 * 导出时把每张报表的工作簿合并进基础工作簿：每个页签复制为基础工作簿的一个新页签，
 * 带值、样式、合并区域、冻结、行高列宽。
 * styleMap 在多次合并间共用，键为 工作簿类型 + "_" + 源样式及其字体、填充、边框、格式的键，值为基础工作簿中的样式序号，相同样式只建一次。
 */
public class POISheetMergeHelper {

    /**
     * In 1/256 of a character, this is 255 characters (255 * 256), POI's widest column; wider
     * source widths are cut to it instead of failing.
     */
    private static final int MAX_COLUMN_WIDTH = 65280;

    public static void mergeWorkBook(Workbook baseWorkBook, Workbook workbook, String workbookType,
                                     Map<String, Short> styleMap, Long exportLogId) {
        // With either workbook null, nothing is merged and no error is raised.
        if (baseWorkBook == null || workbook == null) {
            return;
        }
        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
            if (exportLogId != null) {
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
            }
            Sheet fromSheet = workbook.getSheetAt(s);
            // A name already in the base wins: the source sheet of that name is not copied at all.
            if (baseWorkBook.getSheet(fromSheet.getSheetName()) != null) {
                continue;
            }
            mergeSheet(baseWorkBook, fromSheet, workbookType, styleMap);
        }
    }

    private static void mergeSheet(Workbook baseWorkBook, Sheet fromSheet, String workbookType, Map<String, Short> styleMap) {
        Sheet sheet = baseWorkBook.createSheet(fromSheet.getSheetName());
        sheet.setDefaultColumnWidth(fromSheet.getDefaultColumnWidth());
        sheet.setDefaultRowHeight(fromSheet.getDefaultRowHeight());
        // POI rejects regions that overlap ones already added; such a region is dropped and the
        // copy goes on without it.
        for (CellRangeAddress mergedRegion : fromSheet.getMergedRegions()) {
            try {
                sheet.addMergedRegion(mergedRegion);
            } catch (Exception ignored) {
                //合并区域添加失败时忽略
            }
        }
        PaneInformation paneInformation = fromSheet.getPaneInformation();
        if (paneInformation != null && paneInformation.isFreezePane()) {
            sheet.createFreezePane(paneInformation.getVerticalSplitPosition(), paneInformation.getHorizontalSplitPosition(),
                    paneInformation.getVerticalSplitLeftColumn(), paneInformation.getHorizontalSplitTopRow());
        }
        // The highest column index of any copied cell. Widths are copied only for columns
        // 0..maxCol, so columns to the right keep the default width; a sheet with no cells handles
        // only column 0.
        int maxCol = 0;
        Iterator<Row> rowIterator = fromSheet.rowIterator();
        while (rowIterator.hasNext()) {
            Row fromRow = rowIterator.next();
            // Rows keep their source row numbers, so empty rows between them stay empty.
            Row row = sheet.createRow(fromRow.getRowNum());
            row.setHeight(fromRow.getHeight());
            row.setZeroHeight(fromRow.getZeroHeight());
            if (fromRow.getRowStyle() != null) {
                row.setRowStyle(getStyle(baseWorkBook, fromSheet.getWorkbook(), fromRow.getRowStyle(), workbookType, styleMap));
            }
            Iterator<Cell> cellIterator = fromRow.cellIterator();
            while (cellIterator.hasNext()) {
                Cell fromCell = cellIterator.next();
                Cell cell = row.createCell(fromCell.getColumnIndex());
                kd.epm.eb.budget.formplugin.report.export.POISheetMergeHelper.copyCellValue(cell, fromCell);
                if (fromCell.getCellStyle() != null) {
                    cell.setCellStyle(getStyle(baseWorkBook, fromSheet.getWorkbook(), fromCell.getCellStyle(), workbookType, styleMap));
                }
                maxCol = Math.max(maxCol, fromCell.getColumnIndex());
            }
        }
        for (int j = 0; j <= maxCol; j++) {
            sheet.setColumnWidth(j, Math.min(fromSheet.getColumnWidth(j), MAX_COLUMN_WIDTH));
            sheet.setColumnHidden(j, fromSheet.isColumnHidden(j));
        }
    }

    /**
     * The key starts with workbookType, so equal styles from different workbook types are not
     * shared, for example "xlsx_" followed by the style key. On a hit, the base style at the
     * stored index is returned. On a miss, a new base style is cloned from the source and its
     * index is recorded. The map is only valid for one base workbook, since its indexes point into
     * that workbook.
     */
    private static CellStyle getStyle(Workbook baseWorkBook, Workbook fromSheetWorkbook, CellStyle fromStyle, String workbookType, Map<String, Short> styleMap) {
        String key = workbookType + "_" + kd.epm.eb.budget.formplugin.report.export.POISheetMergeHelper.styleKey(fromSheetWorkbook, fromStyle);
        Short index = styleMap.get(key);
        if (index != null) {
            return baseWorkBook.getCellStyleAt(index);
        }
        CellStyle cellStyle = baseWorkBook.createCellStyle();
        cellStyle.cloneStyleFrom(fromStyle);
        styleMap.put(key, cellStyle.getIndex());
        return cellStyle;
    }
}
