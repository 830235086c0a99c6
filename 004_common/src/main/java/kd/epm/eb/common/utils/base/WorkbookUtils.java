/*
 * Builds XSSF workbooks for download and reads uploaded Excel files back into plain objects. One
 * builder turns a header map and row maps into a simple grid. The other lays out a SheetPojo in
 * four passes: cells, merged ranges, background colours, then column widths and row heights. Each
 * pass only looks up rows the first pass created. getXssfCellStyle turns a style object into a new
 * cell style for both merging and per-cell styling, and getExcelCellPojoRowList reads a sheet from
 * getWorkbook back into ExcelCellPojo rows.
 */
package kd.epm.eb.common.utils.base;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.pojo.CellRangeAddressPojo;
import kd.epm.eb.common.pojo.CellRangePojo;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ExcelRowPojo;
import kd.epm.eb.common.pojo.ExcelStylePojo;
import kd.epm.eb.common.pojo.SheetPojo;
import kd.epm.eb.common.utils.UploadUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * excel常用方法
 **/
public class WorkbookUtils {

    /**
     * Name of the only sheet either builder creates.
     */
    public static final String Sheet1 = "Sheet1";
    /**
     * Type keys compared with CellRangePojo.getTypeString after grouping; a range whose type
     * matches none of these three is grouped but never applied.
     */
    public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
    public static final String COLUMN_WIDTH = "COLUMN_WIDTH";
    public static final String ROW_HEIGHT = "ROW_HEIGHT";

    /**
     * 获取excel文件
     *
     * @param headerMap  字段编码,字段名,字段编码,字段名,字段编码,字段名
     * @param rowMapList 行映射字段编码对应上面的字段编码
     *
     * @return org.apache.poi.xssf.usermodel.XSSFWorkbook
     **/
    public static XSSFWorkbook getXssfWorkbook(Map<String, String> headerMap,
            List<Map<String, String>> rowMapList) {
        // Each call starts from an empty workbook, so nothing is shared between calls.
        final XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        final XSSFSheet xssfSheet = xssfWorkbook.createSheet(Sheet1);
        // The header size fixes the column count for every data row too; keys in a row map that
        // are not header keys are ignored.
        final int headerSizeInt = headerMap.size();
        // 获取所有的值
        final List<Map.Entry<String, String>> headerMapEntryList = CollUtils.getMapEntryList(headerMap);
        LambdaUtils.run(() -> {
            // 创建行和列
            final XSSFRow xssfRow = xssfSheet.createRow(0);
            for (int i = 0; i < headerSizeInt; i++) {
                final XSSFCell xssfCell = xssfRow.createCell(i);
                xssfCell.setCellValue(ObjUtils.getString(headerMapEntryList.get(i).getValue()));
            }
        });
        LambdaUtils.run(() -> {
            if (CollectionUtils.isEmpty(rowMapList)) {
                return;
            }
            // Data rows start at index 1 because row 0 holds the header.
            for (int i = 0; i < rowMapList.size(); i++) {
                final Map<String, String> rowMap = rowMapList.get(i);
                final XSSFRow xssfRow = xssfSheet.createRow(i + 1);
                for (int j = 0; j < headerSizeInt; j++) {
                    final XSSFCell xssfCell = xssfRow.createCell(j);
                    final String keyString = headerMapEntryList.get(j).getKey();
                    final String valueString = rowMap.get(keyString);
                    // Blank or missing values still get a created cell, just with no value set.
                    if (!StringUtils.isBlank(valueString)) {
                        xssfCell.setCellValue(valueString);
                    }
                }
            }
        });
        return xssfWorkbook;
    }

    /**
     * 获取xssf单元格格式
     *
     * @param xssfWorkbook   xssf工作簿
     * @param excelStylePojo 格式
     *
     * @return org.apache.poi.xssf.usermodel.XSSFCellStyle
     **/
    public static XSSFCellStyle getXssfCellStyle(XSSFWorkbook xssfWorkbook,
            ExcelStylePojo excelStylePojo) {
        // A null style gives a null result. Callers in this class only call with a non-null style
        // object.
        if (excelStylePojo == null) {
            return null;
        }
        // A new style is created on every call, so each styled cell owns its own style object and
        // the workbook's style count grows with every styled cell.
        final XSSFCellStyle xssfCellStyle = xssfWorkbook.createCellStyle();
        if (Boolean.TRUE.equals(excelStylePojo.getWrapTextBoolean())) {
            // 自动换行
            xssfCellStyle.setWrapText(true);
        }
        // Each string is mapped to a POI enum through EnumUtils, and the result is null-checked
        // before use. Where no constant is found, that property keeps the new style's default.
        final HorizontalAlignment horizontalAlignment = EnumUtils.getEnum(HorizontalAlignment.class,
                excelStylePojo.getHorizontalAlignment());
        if (horizontalAlignment != null) {
            // 水平对齐
            xssfCellStyle.setAlignment(horizontalAlignment);
        }
        final VerticalAlignment verticalAlignment = EnumUtils.getEnum(VerticalAlignment.class,
                excelStylePojo.getVerticalAlignment());
        if (verticalAlignment != null) {
            // 垂直对齐
            xssfCellStyle.setVerticalAlignment(verticalAlignment);
        }
        final BorderStyle leftBorderStyle = EnumUtils.getEnum(BorderStyle.class,
                excelStylePojo.getBorderLeftString());
        if (leftBorderStyle != null) {
            xssfCellStyle.setBorderLeft(leftBorderStyle);
        }
        final BorderStyle rightBorderStyle = EnumUtils.getEnum(BorderStyle.class,
                excelStylePojo.getBorderRightString());
        if (rightBorderStyle != null) {
            xssfCellStyle.setBorderRight(rightBorderStyle);
        }
        final BorderStyle topBorderStyle = EnumUtils.getEnum(BorderStyle.class,
                excelStylePojo.getBorderTopString());
        if (topBorderStyle != null) {
            xssfCellStyle.setBorderTop(topBorderStyle);
        }
        final BorderStyle bottomBorderStyle = EnumUtils.getEnum(BorderStyle.class,
                excelStylePojo.getBorderBottomString());
        if (bottomBorderStyle != null) {
            xssfCellStyle.setBorderBottom(bottomBorderStyle);
        }
        return xssfCellStyle;
    }

    /**
     * 获取excel文件
     *
     * @param sheetPojo sheet对象,通过sheet生成xssf工作簿
     *
     * @return org.apache.poi.xssf.usermodel.XSSFWorkbook
     **/
    public static XSSFWorkbook getXssfWorkbook(SheetPojo sheetPojo) {
        final XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        final XSSFSheet xssfSheet = xssfWorkbook.createSheet(Sheet1);
        // Rows are indexed by their row number; Collectors.toMap throws IllegalStateException if
        // two row objects carry the same row number.
        final Map<Integer, ExcelRowPojo> excelRowPojoMap = sheetPojo.getExcelRowPojoList().stream()
                .collect(Collectors.toMap(ExcelRowPojo::getRowInteger, item -> item));
        // Every row from 0 to getMaxRowInteger minus one is created, even with no data. Later
        // passes call getRow and rely on this, so every range and row-height index must be below
        // getMaxRowInteger.
        for (int i = 0; i < sheetPojo.getMaxRowInteger(); i++) {
            // 创建行，并且创建列
            final XSSFRow xssfRow = xssfSheet.createRow(i);
            final ExcelRowPojo excelRowPojo = excelRowPojoMap.get(i);
            if (excelRowPojo == null) {
                continue;
            }
            final List<ExcelCellPojo> excelCellPojoList = excelRowPojo.getExcelCellPojoList();
            // A row with no cell objects stays an empty row with no cells, so later passes find
            // null for its cells.
            if (CollectionUtils.isEmpty(excelCellPojoList)) {
                continue;
            }
            // Same duplicate rule as for rows: two cells with the same column number in one row
            // make toMap throw.
            final Map<Integer, ExcelCellPojo> excelCellPojoMap = excelCellPojoList.stream()
                            .collect(Collectors.toMap(ExcelCellPojo::getColInteger, item -> item));
            // Cells are created for all columns up to getMaxColInteger, so cell objects with a
            // larger column number are silently dropped.
            for (int j = 0; j < sheetPojo.getMaxColInteger(); j++) {
                // 列创建需要指定行的list创建
                final XSSFCell xssfCell = xssfRow.createCell(j);
                xssfCell.setCellType(CellType.STRING);
                final ExcelCellPojo excelCellPojo = excelCellPojoMap.get(j);
                if (excelCellPojo == null) {
                    // 当前对象是没有数据的
                    continue;
                }
                // The cell style is set before the blank check, so a styled cell with no value
                // still shows its borders and alignment.
                if (excelCellPojo.getExcelStylePojo() != null) {
                    xssfCell.setCellStyle(getXssfCellStyle(xssfWorkbook, excelCellPojo.getExcelStylePojo()));
                }
                if (StringUtils.isBlank(excelCellPojo.getValueString())) {
                    continue;
                }
                xssfCell.setCellValue(excelCellPojo.getValueString());
            }
        }
        // 单元格合并和格式设置
        LambdaUtils.run(() -> {
            final List<CellRangeAddressPojo> cellRangeAddressPojoList = sheetPojo.getCellRangeAddressPojoList();
            if (CollectionUtils.isEmpty(cellRangeAddressPojoList)) {
                return;
            }
            // A range's style is copied to each existing cell inside it. Cells of rows that had no
            // cell objects are null and skipped. The merge is added whether or not a style is
            // given.
            for (CellRangeAddressPojo cellRangeAddressPojo : cellRangeAddressPojoList) {
                if (cellRangeAddressPojo.getExcelStylePojo() != null) {
                    for (int i = cellRangeAddressPojo.getFirstRowInteger(); i <= cellRangeAddressPojo.getLastRowInteger(); i++) {
                        for (int j = cellRangeAddressPojo.getFirstColInteger(); j <= cellRangeAddressPojo.getLastColInteger(); j++) {
                            // getRow is dereferenced directly, so a range row at or beyond
                            // getMaxRowInteger ends in a NullPointerException.
                            final XSSFCell xssfCell = xssfSheet.getRow(i).getCell(j);
                            if (xssfCell == null) {
                                continue;
                            }
                            // A fresh style per cell, so a later background-colour change on one
                            // cell does not spread to the others.
                            xssfCell.setCellStyle(getXssfCellStyle(xssfWorkbook, cellRangeAddressPojo.getExcelStylePojo()));
                        }
                    }
                }
                xssfSheet.addMergedRegion(new CellRangeAddress(cellRangeAddressPojo.getFirstRowInteger(), cellRangeAddressPojo.getLastRowInteger(),
                        cellRangeAddressPojo.getFirstColInteger(), cellRangeAddressPojo.getLastColInteger()));
            }
        });
        // 单元格的样式
        LambdaUtils.run(() -> {
            final List<CellRangePojo> cellRangePojoList = sheetPojo.getCellRangePojoList();
            if (CollectionUtils.isEmpty(cellRangePojoList)) {
                return;
            }
            // 按照类型分组放到map
            final Map<String, List<CellRangePojo>> cellRangPojoListMap = cellRangePojoList.stream()
                    .collect(Collectors.groupingBy(CellRangePojo::getTypeString));
            // 类型为BACKGROUND_COLOR的时候处理背景色
            LambdaUtils.run(() -> {
                final List<CellRangePojo> groupCellRangePojoList = cellRangPojoListMap.get(BACKGROUND_COLOR);
                if (CollectionUtils.isEmpty(groupCellRangePojoList)) {
                    return;
                }
                for (CellRangePojo cellRangePojo : groupCellRangePojoList) {
                    // Background colours run after merging, so they change the styles set above
                    // rather than being replaced by them.
                    for (int i = cellRangePojo.getFirstRowInteger(); i <= cellRangePojo.getLastRowInteger(); i++) {
                        final XSSFRow xssfRow = xssfSheet.getRow(i);
                        for (int j = cellRangePojo.getFirstColInteger(); j <= cellRangePojo.getLastColInteger(); j++) {
                            // The style object is changed in place. A cell that never had a style
                            // set has the workbook default style (index 0), which every such cell
                            // shares, so it gets a style of its own first.
                            XSSFCellStyle xssfCellStyle = xssfRow.getCell(j, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getCellStyle();
                            if (xssfCellStyle == null || xssfCellStyle.getIndex() == 0) {
                                xssfCellStyle = xssfWorkbook.createCellStyle();
                                xssfRow.getCell(j).setCellStyle(xssfCellStyle);
                            }
                            final XSSFColor xssfColor = new XSSFColor();
                            // The colour is taken as an ARGB hex string, as XSSFColor.setARGBHex
                            // expects.
                            xssfColor.setARGBHex(cellRangePojo.getBackgroundColorString());
                            xssfCellStyle.setFillForegroundColor(xssfColor);
                            // 设置填充类型，一个实心效果
                            xssfCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                            xssfRow.getCell(j).setCellStyle(xssfCellStyle);
                        }
                    }
                }
            });
            // 类型为COLUMN_WIDTH的时候处理列宽
            LambdaUtils.run(() -> {
                final List<CellRangePojo> groupCellRangePojoList = cellRangPojoListMap.get(COLUMN_WIDTH);
                if (CollectionUtils.isEmpty(groupCellRangePojoList)) {
                    return;
                }
                for (CellRangePojo cellRangePojo : groupCellRangePojoList) {
                    // POI measures column width in 1/256ths of a character width, so a width of
                    // 5120 is about 20 characters.
                    xssfSheet.setColumnWidth(cellRangePojo.getColumnIndexInteger(), cellRangePojo.getWidthInteger());
                }
            });
            // 类型为ROW_HEIGHT的时候处理行高
            LambdaUtils.run(() -> {
                final List<CellRangePojo> groupCellRangePojoList = cellRangPojoListMap.get(ROW_HEIGHT);
                if (CollectionUtils.isEmpty(groupCellRangePojoList)) {
                    return;
                }
                // The sheet default row height is only set when at least one ROW_HEIGHT range
                // exists, and getDefaultRowHeight must then be non-null. Both calls set the same
                // default, and the points call runs last, so the value ends up read as points.
                xssfSheet.setDefaultRowHeight(sheetPojo.getDefaultRowHeight().shortValue());
                xssfSheet.setDefaultRowHeightInPoints(sheetPojo.getDefaultRowHeight().intValue());
                for (CellRangePojo cellRangePojo : groupCellRangePojoList) {
                    // getRowIndexInteger must name a row below getMaxRowInteger; otherwise getRow
                    // returns null.
                    final XSSFRow xssfRow = xssfSheet.getRow(cellRangePojo.getRowIndexInteger());
                    // As with the default, setHeightInPoints runs last, so the height value is
                    // taken as points (15 gives a 15-point row).
                    xssfRow.setHeight(cellRangePojo.getHeightInteger().shortValue());
                    xssfRow.setHeightInPoints(cellRangePojo.getHeightInteger().intValue());
                }
            });
        });
        return xssfWorkbook;
    }

    /**
     * 根据url获取excel文件
     *
     * @param fileUrlString 文件的路径url,通过kd.epm.eb.common.utils.UploadUtil.getFileInputStream(java.lang.String)获取流文件
     *
     * @return org.apache.poi.ss.usermodel.Workbook
     **/
    public static Workbook getWorkbook(String fileUrlString) {
        // A blank path fails fast with a localized business error before any stream is opened.
        if (StringUtils.isBlank(fileUrlString)) {
            throw new KDBizException(ResManager.loadKDString("文件路径为空", "WorkbookUtils_1", "epm-eb-common", new Object[0]));
        }
        // Try-with-resources closes the upload stream once WorkbookFactory has read it. The
        // factory picks the XLS or XLSX reader from the content.
        try (final InputStream fileInputStream =  UploadUtil.getFileInputStream(fileUrlString);) {
            final Workbook workbook = WorkbookFactory.create(fileInputStream);
            return workbook;
        } catch (Throwable throwable) {
            throw new KDBizException(ResManager.loadKDString("读取文件失败，请传入正确的Excel格式的文件", "WorkbookUtils_2", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * 获取{@link ExcelCellPojo}类型的数据
     *
     * @param sheet             表格
     * @param maxColInteger 最大列,该列之前的列都正常解析,之外的不解析
     *
     * @return java.util.List<java.util.List<kd.epm.eb.common.pojo.ExcelCellPojo>>
     **/
    public static List<List<ExcelCellPojo>> getExcelCellPojoRowList(Sheet sheet, Integer maxColInteger) {
        final int lastRowNumInt = sheet.getLastRowNum();
        // The outer list has one entry per sheet row index, so list position equals Excel row
        // number.
        final List<List<ExcelCellPojo>> excelCellPojoRowList = new ArrayList<>(lastRowNumInt + 1);
        for (int i = 0; i <= lastRowNumInt; i++) {
            final Row row = sheet.getRow(i);
            // 初始化行数据
            final List<ExcelCellPojo> excelCellPojoList = new ArrayList<>(maxColInteger);
            // The row list is added before the null check, so a missing row still takes its slot
            // as an empty list. Example: rows 0 and 2 present with maxColInteger 3 give three
            // lists sized 3, 0 and 3.
            excelCellPojoRowList.add(excelCellPojoList);
            if (row == null) {
                // excel里面可能中间有空行,继续
                continue;
            }
            for (int j = 0; j < maxColInteger; j++) {
                final Cell cell = row.getCell(j);
                // A pojo is added for each column of a present row, even for a missing cell, so
                // each present row's list has exactly maxColInteger entries holding their row and
                // column numbers.
                final ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                // 添加单元格数据到行
                excelCellPojoList.add(excelCellPojo);
                excelCellPojo.setRowInteger(i);
                excelCellPojo.setColInteger(j);
                if (cell == null) {
                    // excel里面可能中间是空单元格,继续
                    continue;
                }
                if (CellType.STRING == cell.getCellType()) {
                    // 直接存单元格里面的值即可
                    excelCellPojo.setValueString(cell.getStringCellValue());
                } else {
                    // 将单元格设置为文本格式，以文本获取值
                    cell.setCellType(CellType.STRING);
                    excelCellPojo.setValueString(cell.getStringCellValue());
                }
            }
        }
        return excelCellPojoRowList;
    }

}
