/*
 * Copies cell values, styles and comments with POI. copyCell, copyRow and copyCol copy inside one
 * sheet and record each created style in a caller-owned map from source style index to new index,
 * so a style is cloned once. mergeWorkBook copies the first sheet of another workbook into a new
 * streaming sheet, deduplicating styles across calls through styleKey. Both paths share
 * copyCellValue, which needs streaming (SXSSF) target cells.
 */
package kd.epm.eb.budget.formplugin.report.export;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTXf;

/**
 * 主要处理poi合并表格时样式、值、批注的复制
 */
public class POISheetMergeHelper {


    /**
     * Looks the source style index up in the styles map. When getCellStyleAt gives null, a clone
     * of the source style is created in wb and its index recorded, so later cells with the same
     * source style reuse it. The style is set, then the comment, then the value.
     */
    public static void copyCell(Workbook wb, Cell fromCell, Cell toCell, Map<Short, Short> styles) {
        short index = fromCell.getCellStyle().getIndex();
        // -32768 is the index used when the source style index has no entry yet.
        Short stylesOrDefault = styles.getOrDefault(index, (short) -32768);
        CellStyle newstyle = wb.getCellStyleAt(stylesOrDefault);

        if (newstyle == null) {
            newstyle = wb.createCellStyle();
            copyCellStyle(fromCell.getCellStyle(), newstyle);
            styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
        }

        toCell.setCellStyle(newstyle);
        //对于单元格内容包含批注信息的,要把批注信息也拷贝过去.
        if (fromCell.getCellComment() != null) {
            // The same Comment object from the source cell is attached; no new comment is built.
            toCell.setCellComment(fromCell.getCellComment());
        }
        copyCellValue(toCell, fromCell);
    }

    public static void copyCellStyle(CellStyle fromStyle, CellStyle toStyle) {
        toStyle.cloneStyleFrom(fromStyle);
    }

    /**
     * The target must be an SXSSFCell, or the cast throws ClassCastException.
     */
    public static void copyCellValue(Cell cell, Cell fromCell) {
        CellType cellType = fromCell.getCellType();
        SXSSFCell toCell = (SXSSFCell) cell;
        //非公式单元格先确定类型
        if (cellType != CellType.FORMULA) {
            toCell.setCellType(cellType);
        }
        switch (cellType) {
            case STRING:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case FORMULA:
                copyCtCellFormulaValue(fromCell, toCell);
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case ERROR:
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;
            case BLANK:
                toCell.setBlank();
                break;
            default:
                break;
        }
    }

    private static void copyCtCellFormulaValue(Cell fromCell, Cell toCell) {
        String shiftedFmla = fromCell.getCellFormula();
        updateCtCellFormulaValue(toCell, shiftedFmla);
    }

    /**
     * The old formula is removed before the new one is set. Any exception from either call is
     * dropped, so copying goes on with the next cell.
     */
    private static void updateCtCellFormulaValue(Cell c, String shiftedFmla) {
        if (shiftedFmla != null) {
            try {
                c.removeFormula();
                c.setCellFormula(shiftedFmla);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies column oldCol to toCol in each row from startRowIndex through startRowIndex +
     * rowCount - 1. For example, start 2 and count 3 covers rows 2, 3 and 4. Missing rows and
     * source cells are skipped, and missing target cells are created.
     */
    public static void copyCol(Sheet sheetAt, int startRowIndex, int rowCount, int oldCol, int toCol, Map<Short, Short> styles) {
        for (int i = startRowIndex; i < startRowIndex + rowCount; ++i) {
            Row row = sheetAt.getRow(i);
            if (row == null) {
                continue;
            }
            Cell oldCell = row.getCell(oldCol);
            if (oldCell == null) {
                continue;
            }
            Cell toCell = row.getCell(toCol);
            if (toCell == null) {
                toCell = row.createCell(toCol);
            }
            copyCell(sheetAt.getWorkbook(), oldCell, toCell, styles);
        }
    }

    /**
     * Both rows must already exist; toRow is never created, so nothing is copied if either is
     * missing. The row style object is shared as it is, and cells cover startCol through startCol
     * + colCount - 1.
     */
    public static void copyRow(Sheet sheetAt, int oldRowIndex, int toRowIndex, int startCol, int colCount, Map<Short, Short> styles) {
        Row oldRow = sheetAt.getRow(oldRowIndex);
        Row toRow = sheetAt.getRow(toRowIndex);
        if (oldRow != null && toRow != null) {
            toRow.setRowStyle(oldRow.getRowStyle());

            for (int i = startCol; i < startCol + colCount; ++i) {
                Cell cell = oldRow.getCell(i);
                if (cell == null) {
                    continue;
                }
                Cell newCell = toRow.getCell(i);
                if (newCell == null) {
                    newCell = toRow.createCell(i);
                }
                copyCell(sheetAt.getWorkbook(), cell, newCell, styles);
            }
        }
    }

    /**
     * Copies only the first sheet of fromWorkBook into a new sheet. styleMap goes from the source
     * style's key (see styleKey) to a target index and is meant to be shared across calls, so equal
     * styles reuse one target style.
     */
    public static void mergeWorkBook(Workbook baseWorkBook, Workbook fromWorkBook, Map<Integer, Short> styleMap) {
        // The base workbook must create SXSSFSheet instances, or the cast throws. The source must
        // be an XSSFWorkbook, because styleKey casts to it.
        Sheet fromSheet = fromWorkBook.getSheetAt(0);
        SXSSFSheet sheet = (SXSSFSheet)baseWorkBook.createSheet(fromSheet.getSheetName());
        //设置默认列宽度
        int defaultColumnWidth = fromSheet.getDefaultColumnWidth();
        sheet.setDefaultColumnWidth(defaultColumnWidth);

        //设置默认行高
        short defaultRowHeight = fromSheet.getDefaultRowHeight();
        float defaultRowHeightInPoints = fromSheet.getDefaultRowHeightInPoints();
        sheet.setDefaultRowHeight(defaultRowHeight);
        sheet.setDefaultRowHeightInPoints(defaultRowHeightInPoints);

        //合并单元格
        List<CellRangeAddress> mergedRegions = fromSheet.getMergedRegions();
        for (CellRangeAddress mergedRegion : mergedRegions) {
            try {
                // A region that POI rejects, for example one overlapping an earlier region, is
                // skipped and the rest are still added.
                sheet.addMergedRegion(mergedRegion);
            }catch (Exception ignored){
                //合并区域添加失败时忽略异常
            }
        }
        //冻结位置，根据页面是否有固定行列来导出
        PaneInformation paneInformation = fromSheet.getPaneInformation();
        if (paneInformation != null) {
            boolean freezePane = paneInformation.isFreezePane();
            if (freezePane) {
                short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
                short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
                short horizontalSplitTopRow = paneInformation.getHorizontalSplitTopRow();
                short verticalSplitLeftColumn = paneInformation.getVerticalSplitLeftColumn();
                // createFreezePane takes the column split, row split, leftmost column and top row
                // in that order. This is why the vertical values, which are column positions, come
                // first.
                sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition,verticalSplitLeftColumn,horizontalSplitTopRow);
            }
        }

        Iterator<Row> rowIterator = fromSheet.rowIterator();
        int i = 0;
        while (rowIterator.hasNext()) {
            Row fromRow = rowIterator.next();
            if (fromRow == null) {
                continue;
            }
            // Rows are written at their source row numbers, so gaps between source rows are kept
            // and merged regions keep their source addresses.
            i = fromRow.getRowNum();
            Row row = sheet.createRow(i);
            CellStyle fromRowStyle = fromRow.getRowStyle();
            if (fromRowStyle != null) {
                // Row, column and cell styles all share styleMap, so a key created for one kind is
                // reused by the others.
                int fromHashCode = styleKey(fromWorkBook, fromRowStyle);
                Short index = styleMap.get(fromHashCode);
                if (index == null) {
                    //缓存中没有样式，创建新的放进去,需要重新获取index值
                    CellStyle rowStyle = baseWorkBook.createCellStyle();
                    rowStyle.cloneStyleFrom(fromRowStyle);
                    row.setRowStyle(rowStyle);
                    styleMap.put(fromHashCode, rowStyle.getIndex());
                } else {
                    CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                    // A cached row style is reused as it is.
                    row.setRowStyle(cellStyleAt);
                }
            }
            //设置行高
            short height = fromRow.getHeight();
            row.setHeight(height);

            Iterator<Cell> cellIterator = fromRow.cellIterator();
            int j = 0;
            while (cellIterator.hasNext()) {
                Cell fromCell = cellIterator.next();
                if (fromCell == null) {
                    continue;
                }
                j = fromCell.getColumnIndex();
                //列样式
                CellStyle fromColumnStyle = fromSheet.getColumnStyle(j);
                if (fromColumnStyle != null) {
                    Integer fromHashCode = styleKey(fromWorkBook, fromColumnStyle);
                    Short index = styleMap.get(fromHashCode);
                    if (index == null) {
                        //缓存中没有样式，创建新的放进去,需要重新获取index值
                        CellStyle cellStyle = baseWorkBook.createCellStyle();
                        cellStyle.cloneStyleFrom(fromColumnStyle);
                        sheet.setDefaultColumnStyle(j,cellStyle);
                        styleMap.put(fromHashCode, cellStyle.getIndex());
                    } else {
                        CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                        sheet.setDefaultColumnStyle(j,cellStyleAt);
                    }
                }

                //先创建内容，以内容为准
                Cell cell = row.createCell(j);
                copyCellValue(cell, fromCell);
                //单元格样式
                CellStyle fromCellStyle = fromCell.getCellStyle();
                if (fromCellStyle != null) {
                    int fromHashCode = styleKey(fromWorkBook, fromCellStyle);
                    Short index = styleMap.get(fromHashCode);
                    if (index == null) {
                        CellStyle cellStyle = baseWorkBook.createCellStyle();
                        cellStyle.cloneStyleFrom(fromCellStyle);
                        cell.setCellStyle(cellStyle);
                        styleMap.put(fromHashCode, cellStyle.getIndex());
                    } else {
                        CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                        cell.setCellStyle(cellStyleAt);
                    }
                }

                //列宽
                int columnWidth = fromSheet.getColumnWidth(j);
                // Width is in 1/256 of a character. A source width of 70000 is stored as 65280.
                // The width is set again for every cell of the column, with the same value each
                // time.
                if (columnWidth > 65280) {
                    //列宽超出最大限制
                    columnWidth = 65280;
                }

                sheet.setColumnWidth(j, columnWidth);

                //获取批注
                Comment fromCellComment = fromCell.getCellComment();
                if (fromCellComment != null) {
                    //原批注信息
                    ClientAnchor clientAnchor = fromCellComment.getClientAnchor();
                    //做转换
                    XSSFClientAnchor xssfClientAnchor = new XSSFClientAnchor();
                    xssfClientAnchor.setDx1(clientAnchor.getDx1());
                    xssfClientAnchor.setDx2(clientAnchor.getDx2());
                    xssfClientAnchor.setDy1(clientAnchor.getDy1());
                    xssfClientAnchor.setDy2(clientAnchor.getDy2());
                    xssfClientAnchor.setCol1(clientAnchor.getCol1());
                    xssfClientAnchor.setCol2(clientAnchor.getCol2());
                    xssfClientAnchor.setRow1(clientAnchor.getRow1());
                    xssfClientAnchor.setRow2(clientAnchor.getRow2());
                    //文字内容
                    RichTextString text = fromCellComment.getString();
                    // A new comment is created in the target sheet's drawing, and only the text is
                    // copied over.
                    SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
                    Comment cellComment = drawingPatriarch.createCellComment(xssfClientAnchor);
                    cellComment.setString(text);
                    cell.setCellComment(cellComment);
                }
                j++;
            }
            i++;
        }

        //将内存中的行刷出
        try {
            // Writes all rows in memory to the streaming sheet's temporary storage. After this,
            // those rows can no longer be read or changed through the sheet. An IOException is
            // ignored.
            sheet.flushRows();
        } catch (IOException ignored) {

        }
    }

    /**
     * Key of a source style: the style with the font, fill, border and number format it points to,
     * as the indices it holds are those of its own workbook.
     */
    public static int styleKey(Workbook fromWorkBook, CellStyle style) {
        // Both casts require XSSF objects. The font, fill and border ids in the style's core
        // record are resolved through the source workbook's styles table.
        StylesTable styles = ((XSSFWorkbook) fromWorkBook).getStylesSource();
        CTXf xf = ((XSSFCellStyle) style).getCoreXf();
        return Objects.hash(style.hashCode(), styles.getFontAt((int) xf.getFontId()).hashCode(),
                styles.getFillAt((int) xf.getFillId()).hashCode(), styles.getBorderAt((int) xf.getBorderId()).hashCode(),
                style.getDataFormatString());
    }
}
