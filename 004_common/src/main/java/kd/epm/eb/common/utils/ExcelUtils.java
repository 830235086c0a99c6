/*
 * Adds overloads for this package's Point and RangeModel, and a converter that copies an xlsx
 * workbook into an xls one cell by cell. xlsx2xls walks every sheet, row and cell of the source
 * and writes each value into a new cell at the same position. Styles are cloned once per source
 * style index through a map held for the whole call and shared by all sheets. After a sheet's
 * cells, it sets column widths up to the last column seen and copies the merged regions that fit
 * within the xls limits.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 表格坐标工具，与 {@link kd.epm.eb.common.ebcommon.common.util.ExcelUtils} 相同，另有本包的 Point 与 RangeModel
 * 的重载，以及 xlsx 转 xls。
 */
public class ExcelUtils extends kd.epm.eb.common.ebcommon.common.util.ExcelUtils {

    /**
     * xls 单个工作表的最大行数与列数
     */
    private static final int XLS_MAX_ROWS = 65536;
    private static final int XLS_MAX_COLS = 256;

    /**
     * A1 形式的坐标转为 Point，如 "B3" 得到 x 1、y 2
     */
    public static Point pos2Point(String pos) {
        int[] xy = pos2XY(pos);
        return new Point(xy[0], xy[1]);
    }

    /**
     * 两个区域是否有交集
     */
    public static boolean isOverlap(RangeModel range1, RangeModel range2) {
        // Bounds are inclusive, so ranges that share an edge overlap: x 0..2 and 2..4 give max 2 ≤
        // min 2, true, while 0..1 and 2..4 give 2 ≤ 1, false; each range must have start ≤ end.
        return Math.max(range1.getX_start(), range2.getX_start()) <= Math.min(range1.getX_end(), range2.getX_end())
                && Math.max(range1.getY_start(), range2.getY_start()) <= Math.min(range1.getY_end(), range2.getY_end());
    }

    /**
     * 把 xlsx 工作簿（XSSF 或 SXSSF）的内容复制到 xls 工作簿：工作表、单元格的值与公式、样式、合并区域、列宽与行高。
     * 超出 xls 行列上限的部分被舍弃；xls 不能表示的样式细节按 POI 的转换结果保留。
     */
    public static void xlsx2xls(Workbook source, HSSFWorkbook target) {
        // Keyed by source style index; a null value records a style that failed, so it is not
        // tried again.
        Map<Short, CellStyle> styleMap = new HashMap<>(64);
        for (int s = 0; s < source.getNumberOfSheets(); s++) {
            Sheet sourceSheet = source.getSheetAt(s);
            // POI refuses a sheet name already present in the target, so the target should hold no
            // sheet of the same name.
            Sheet targetSheet = target.createSheet(sourceSheet.getSheetName());
            // Starts at 0, so column 0 gets a width even on an empty sheet.
            int maxCol = 0;
            for (Row sourceRow : sourceSheet) {
                // break relies on rows arriving in ascending row number, so every later row is
                // past the limit too.
                if (sourceRow.getRowNum() >= XLS_MAX_ROWS) {
                    break;
                }
                Row targetRow = targetSheet.createRow(sourceRow.getRowNum());
                targetRow.setHeight(sourceRow.getHeight());
                for (Cell sourceCell : sourceRow) {
                    int col = sourceCell.getColumnIndex();
                    // continue, not break, because later cells of the same row can still be within
                    // the limit.
                    if (col >= XLS_MAX_COLS) {
                        continue;
                    }
                    maxCol = Math.max(maxCol, col);
                    Cell targetCell = targetRow.createCell(col);
                    copyCellValue(sourceCell, targetCell);
                    CellStyle style = copyStyle(sourceCell.getCellStyle(), target, styleMap);
                    if (style != null) {
                        targetCell.setCellStyle(style);
                    }
                }
            }
            for (int col = 0; col <= maxCol; col++) {
                // An xls column holds at most 255 characters, that is 255 * 256 units, and POI
                // throws above it, hence the cap.
                targetSheet.setColumnWidth(col, Math.min(sourceSheet.getColumnWidth(col), 255 * 256));
            }
            for (CellRangeAddress region : sourceSheet.getMergedRegions()) {
                // A region partly past either limit is dropped whole rather than cut down.
                if (region.getLastRow() < XLS_MAX_ROWS && region.getLastColumn() < XLS_MAX_COLS) {
                    targetSheet.addMergedRegion(region.copy());
                }
            }
        }
    }

    private static void copyCellValue(Cell source, Cell target) {
        switch (source.getCellType()) {
            case STRING:
                target.setCellValue(source.getStringCellValue());
                break;
            case NUMERIC:
                target.setCellValue(source.getNumericCellValue());
                break;
            case BOOLEAN:
                target.setCellValue(source.getBooleanCellValue());
                break;
            case FORMULA:
                try {
                    // The formula text is parsed again for xls; when that fails, the cached result
                    // is copied instead.
                    target.setCellFormula(source.getCellFormula());
                } catch (RuntimeException e) {
                    // a formula xls cannot express keeps its last value
                    copyCachedValue(source, target);
                }
                break;
            case ERROR:
                target.setCellErrorValue(source.getErrorCellValue());
                break;
            default:
                target.setBlank();
                break;
        }
    }

    private static void copyCachedValue(Cell source, Cell target) {
        // On a formula cell these getters return the cached result; a cached error falls to blank.
        switch (source.getCachedFormulaResultType()) {
            case NUMERIC:
                target.setCellValue(source.getNumericCellValue());
                break;
            case BOOLEAN:
                target.setCellValue(source.getBooleanCellValue());
                break;
            case STRING:
                target.setCellValue(source.getStringCellValue());
                break;
            default:
                target.setBlank();
                break;
        }
    }

    private static CellStyle copyStyle(CellStyle sourceStyle, HSSFWorkbook target, Map<Short, CellStyle> styleMap) {
        if (sourceStyle == null) {
            return null;
        }
        CellStyle style = styleMap.get(sourceStyle.getIndex());
        // containsKey separates a style never seen from one stored as null after a failure; a
        // second cell with the same index reuses the first clone.
        if (style == null && !styleMap.containsKey(sourceStyle.getIndex())) {
            // createCellStyle throws once the xls workbook reaches its style limit, leaving later
            // new styles at the default.
            try {
                style = target.createCellStyle();
                copyStyleAttributes(sourceStyle, style, target);
            } catch (RuntimeException e) {
                // styles that cannot be carried over leave the cell with the default style
                style = null;
            }
            styleMap.put(sourceStyle.getIndex(), style);
        }
        return style;
    }

    private static void copyStyleAttributes(CellStyle from, CellStyle to, HSSFWorkbook target) {
        to.setAlignment(from.getAlignment());
        to.setVerticalAlignment(from.getVerticalAlignment());
        to.setWrapText(from.getWrapText());
        to.setIndention(from.getIndention());
        to.setBorderTop(from.getBorderTop());
        to.setBorderBottom(from.getBorderBottom());
        to.setBorderLeft(from.getBorderLeft());
        to.setBorderRight(from.getBorderRight());
        to.setTopBorderColor(from.getTopBorderColor());
        to.setBottomBorderColor(from.getBottomBorderColor());
        to.setLeftBorderColor(from.getLeftBorderColor());
        to.setRightBorderColor(from.getRightBorderColor());
        to.setFillPattern(from.getFillPattern());
        to.setFillForegroundColor(from.getFillForegroundColor());
        to.setFillBackgroundColor(from.getFillBackgroundColor());
        to.setHidden(from.getHidden());
        to.setLocked(from.getLocked());
        to.setShrinkToFit(from.getShrinkToFit());
        // Format indexes differ between workbooks, so the format string is looked up, or added, in
        // the target.
        to.setDataFormat(target.createDataFormat().getFormat(from.getDataFormatString()));
        if (from instanceof XSSFCellStyle) {
            Font f = ((XSSFCellStyle) from).getFont();
            // An existing matching font is reused, so many styles sharing one font do not add
            // duplicate fonts.
            Font font = target.findFont(f.getBold(), f.getColor(), f.getFontHeight(), f.getFontName(),
                    f.getItalic(), f.getStrikeout(), f.getTypeOffset(), f.getUnderline());
            if (font == null) {
                font = target.createFont();
                font.setBold(f.getBold());
                font.setColor(f.getColor());
                font.setFontHeight(f.getFontHeight());
                font.setFontName(f.getFontName());
                font.setItalic(f.getItalic());
                font.setStrikeout(f.getStrikeout());
                font.setTypeOffset(f.getTypeOffset());
                font.setUnderline(f.getUnderline());
            }
            to.setFont(font);
        }
    }
}
