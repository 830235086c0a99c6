/*
 * Copies Apache POI workbooks sheet by sheet: column widths taken from the first row, merged
 * regions, rows, cell values and cell styles. It also reads typed cell values, builds red error
 * and text styles, and stores a workbook in the platform temp file cache so a download action can
 * be sent to a form view. The copy path runs copyBook, copySheet, copyRow, copyCell and
 * copyCellStyle in turn. Config objects at each level give row and column offsets and style
 * switches, and a null config falls back to a shared Default instance. Only an instance holds
 * state: a cache of cloned styles per target workbook, so one instance should serve a whole copy
 * for styles to be shared.
 */
package kd.epm.eb.common.utils.excelImport;

import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

public class POIUtils {

    private static final Log log = LogFactory.getLog(POIUtils.class);

    /**
     * Styles created for clone cells, by clone workbook and source style, so each source style is
     * copied once per workbook.
     */
    private final Map<Workbook, Map<CellStyle, CellStyle>> cloneStyleMap = new IdentityHashMap<>();

    /**
     * 创建一个新的实例
     */
    public static POIUtils get() {
        // Each call returns a fresh instance with an empty style cache, so styles cloned through
        // one instance are never reused by another.
        return new POIUtils();
    }

    /**
     * 复制一个工作簿
     */
    public void copyBook(Workbook book, Workbook cloneBook) {
        copyBook(book, cloneBook, null);
    }

    /**
     * 复制一个工作簿
     */
    public void copyBook(Workbook book, Workbook cloneBook, POIConfig config) {
        // A null source or target makes the whole copy a no-op.
        if (book == null || cloneBook == null) {
            return;
        }
        int sheetCount = book.getNumberOfSheets();
        if (config == null) {
            // The shared Default keeps every SheetConfig that getSheetConfig creates, so entries
            // added through it persist across calls.
            config = POIConfig.Default;
        }
        for (int sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++) {
            Sheet sheet = book.getSheetAt(sheetIndex);
            // POI rejects a duplicate sheet name with IllegalArgumentException, so the target must
            // not already contain a sheet with any of the source names.
            Sheet cloneSheet = cloneBook.createSheet(sheet.getSheetName());
            copySheet(sheet, cloneSheet, config.getSheetConfig(sheetIndex));
        }
    }

    /**
     * 复制一个工作表
     */
    public void copySheet(Sheet sheet, Sheet cloneSheet, SheetConfig sheetConfig) {
        if (sheet == null || cloneSheet == null) {
            return;
        }
        if (sheetConfig == null) {
            sheetConfig = SheetConfig.Default;
        }
        // At sheet level this switch controls only column widths; cell styles follow the
        // cell-level switch in CellConfig.
        if (sheetConfig.COPY_Style) {
            copySheetStyle(sheet, cloneSheet);
        }
        // Merged regions keep their source addresses and are not shifted by COPY_RowBeginIndex or
        // COPY_ColBeginIndex.
        copyMerger(sheet, cloneSheet);
        Iterator<Row> rows = sheet.rowIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            // Example: source row 3 with COPY_RowBeginIndex 2 becomes row 5 in the clone; rows
            // never created in the source are skipped by the iterator, so gaps are kept.
            Row cloneRow = cloneSheet.createRow(row.getRowNum() + sheetConfig.COPY_RowBeginIndex);
            copyRow(row, cloneRow, sheetConfig);
        }
    }

    /**
     * 复制工作表的样式
     */
    public void copySheetStyle(Sheet sheet, Sheet cloneSheet) {
        if (sheet == null || cloneSheet == null) {
            return;
        }
        // With no first row, no widths are copied at all.
        if (sheet.getRow(0) == null) {
            return;
        }
        // Only existing cells are counted: if row 0 has cells only in columns 0 and 5, the count
        // is 2, so widths of columns 0 and 1 are copied.
        int colCount = sheet.getRow(0).getPhysicalNumberOfCells();
        for (int colIndex = 0; colIndex < colCount; colIndex++) {
            cloneSheet.setColumnWidth(colIndex, sheet.getColumnWidth(colIndex));
        }
    }

    /**
     * 复制合并单元格
     */
    public void copyMerger(Sheet sheet, Sheet cloneSheet) {
        if (sheet == null || cloneSheet == null) {
            return;
        }
        int mergerCount = sheet.getNumMergedRegions();
        for (int mergerIndex = 0; mergerIndex < mergerCount; mergerIndex++) {
            CellRangeAddress range = sheet.getMergedRegion(mergerIndex);
            // The unsafe variant skips POI's overlap validation, which keeps the copy fast for
            // sheets with many regions.
            cloneSheet.addMergedRegionUnsafe(range);
        }
    }

    /**
     * 复制一行
     */
    public void copyRow(Row row, Row cloneRow, SheetConfig sheetConfig) {
        if (row == null || cloneRow == null) {
            return;
        }
        if (sheetConfig == null) {
            sheetConfig = SheetConfig.Default;
        }
        // rowConfig is a public field a caller may set to null, hence the fallback.
        RowConfig rowConfig = sheetConfig.rowConfig;
        if (rowConfig == null) {
            rowConfig = RowConfig.Default;
        }
        Iterator<Cell> cells = row.cellIterator();
        while (cells.hasNext()) {
            Cell cell = cells.next();
            // Example: a cell in column 2 with COPY_ColBeginIndex 1 is created in column 3, with
            // the source cell type.
            Cell cloneCell = cloneRow.createCell(cell.getColumnIndex() + sheetConfig.COPY_ColBeginIndex, cell.getCellType());
            copyCell(cell, cloneCell, rowConfig.cellConfig);
        }
    }

    /**
     * 复制一个单元格
     */
    public void copyCell(Cell cell, Cell cloneCell, CellConfig cellConfig) {
        if (cell == null || cloneCell == null) {
            return;
        }
        if (cellConfig == null) {
            cellConfig = CellConfig.Default;
        }
        CellType cellType = cell.getCellType();
        // BLANK and ERROR cells get no value copied; only their style is copied when
        // enabled.
        if (cellType == CellType.STRING) {
            cloneCell.setCellValue(cell.getStringCellValue());
        } else if (cellType == CellType.BOOLEAN) {
            cloneCell.setCellValue(cell.getBooleanCellValue());
        } else if (cellType == CellType.NUMERIC) {
            // A date is stored as its numeric serial value; it only displays as a date in the
            // clone when the style, and with it the data format, is copied too.
            if (DateUtil.isCellDateFormatted(cell)) {
                cloneCell.setCellValue(cell.getDateCellValue());
            } else {
                cloneCell.setCellValue(cell.getNumericCellValue());
            }
        } else if (cellType == CellType.FORMULA) {
            cloneCell.setCellValue(cell.getCellFormula());
        }
        if (cellConfig.COPY_Style) {
            // Attributes are written into a style object of the clone workbook made once for the
            // source style, so cells of other styles do not see the change.
            Workbook cloneBook = cloneCell.getSheet().getWorkbook();
            // The outer map is keyed by workbook identity, and the inner map by the source style.
            // Example: 1000 cells sharing one source style cause a single createCellStyle call,
            // which keeps the clone within the workbook's limit on style count.
            CellStyle cloneStyle = cloneStyleMap.computeIfAbsent(cloneBook, book -> Maps.newHashMap())
                    .computeIfAbsent(cell.getCellStyle(), style -> {
                        CellStyle newStyle = cloneBook.createCellStyle();
                        copyCellStyle(style, newStyle);
                        return newStyle;
                    });
            cloneCell.setCellStyle(cloneStyle);
        }
    }

    /**
     * 复制一个单元格样式
     */
    public void copyCellStyle(CellStyle style, CellStyle cloneStyle) {
        if (style == null || cloneStyle == null) {
            return;
        }
        // Alignment, borders, border colours, fills, data format, protection flags, indent,
        // rotation and wrapping are copied. The font is not set, so the clone uses its workbook's
        // default font.
        cloneStyle.setAlignment(style.getAlignment());
        cloneStyle.setBorderTop(style.getBorderTop());
        cloneStyle.setBorderBottom(style.getBorderBottom());
        cloneStyle.setBorderLeft(style.getBorderLeft());
        cloneStyle.setBorderRight(style.getBorderRight());
        cloneStyle.setTopBorderColor(style.getTopBorderColor());
        cloneStyle.setBottomBorderColor(style.getBottomBorderColor());
        cloneStyle.setLeftBorderColor(style.getLeftBorderColor());
        cloneStyle.setRightBorderColor(style.getRightBorderColor());
        cloneStyle.setFillBackgroundColor(style.getFillBackgroundColor());
        cloneStyle.setFillForegroundColor(style.getFillForegroundColor());
        // The format index is copied as a number, not looked up by its format string in the target
        // workbook.
        cloneStyle.setDataFormat(style.getDataFormat());
        cloneStyle.setFillPattern(style.getFillPattern());
        cloneStyle.setHidden(style.getHidden());
        cloneStyle.setIndention(style.getIndention());
        cloneStyle.setLocked(style.getLocked());
        cloneStyle.setRotation(style.getRotation());
        cloneStyle.setVerticalAlignment(style.getVerticalAlignment());
        cloneStyle.setWrapText(style.getWrapText());
    }

    /**
     * 复制工作簿配置
     */
    public static class POIConfig {

        public static final POIConfig Default = new POIConfig();

        /**
         * Keyed by zero-based sheet index, as passed by copyBook.
         */
        private final Map<Integer, SheetConfig> sheetConfigs = Maps.newLinkedHashMap();

        public SheetConfig getSheetConfig(int sheetIndex) {
            // A missing index gets a new default SheetConfig stored in the map, so later changes
            // to the returned object apply to that sheet.
            return sheetConfigs.computeIfAbsent(sheetIndex, f -> new SheetConfig());
        }
    }

    public static class SheetConfig {

        public static final SheetConfig Default = new SheetConfig();

        /**
         * Added to each source row index to get the target row index.
         */
        public int COPY_RowBeginIndex = 0;

        /**
         * Added to each source column index to get the target column index.
         */
        public int COPY_ColBeginIndex = 0;

        public boolean COPY_Style = true;

        public RowConfig rowConfig = new RowConfig();
    }

    public static class RowConfig {

        public static final RowConfig Default = new RowConfig();

        public CellConfig cellConfig = new CellConfig();
    }

    public static class CellConfig {

        public static final CellConfig Default = new CellConfig();

        /**
         * When true, each cloned cell gets a cached copy of its source style; when false, the cell
         * keeps the target workbook's default style.
         */
        public boolean COPY_Style = true;
    }

    /**
     * Missing rows and cells are created, so the result is non-null for any non-null sheet; even
     * reading through this helper adds rows and cells to the sheet.
     */
    public static Cell getCell(Sheet sheet, int rowIndex, int colIndex) {
        if (sheet == null) {
            return null;
        }
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        return cell;
    }

    /**
     * 用于编码转换，避免excel当中为数字类型的编码存在 -进行转换得到11位时候，由11E10问题
     */
    public static String getStringValue(Cell cell) {
        // Blank cells give null and strings come back trimmed. Numbers use Excel's own text form,
        // so 12345678901 gives "12345678901" and not "1.2345678901E10". Boolean, formula and error
        // cells give null.
        if (cell == null || CellType.BLANK == cell.getCellType()) {
            return null;
        }
        if (CellType.STRING == cell.getCellType()) {
            return cell.getStringCellValue().trim();
        }
        if (CellType.NUMERIC == cell.getCellType()) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        }
        return null;
    }
    

    public static Double getDoubleValue(Cell cell) {
        // POI throws IllegalStateException for a cell that holds a string; a blank cell reads as
        // 0.0.
        return cell == null ? null : cell.getNumericCellValue();
    }

    public static Date getDateValue(Cell cell) {
        return cell == null ? null : cell.getDateCellValue();
    }

    public static Boolean getBooleanValue(Cell cell) {
        return cell == null ? null : cell.getBooleanCellValue();
    }

    public static void setCellStyleOfRed(Cell cell) {
        if (cell == null) {
            return;
        }
        // Each call creates a new style and font in the workbook, so marking many cells adds one
        // style per call.
        CellStyle style = getErrorStyle(cell.getSheet().getWorkbook());
        cell.setCellStyle(style);
    }

    public static CellStyle getErrorStyle(Workbook book) {
        CellStyle style = book.createCellStyle();
        Font font = book.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(HorizontalAlignment.LEFT);
        return style;
    }

    public static void downloadFile(@NotNull IFormView view, @NotNull Workbook errorBook) {
        downloadFile(view, null, errorBook);
    }

    public static void downloadFile(@NotNull IFormView view, String filename, @NotNull Workbook errorBook) {
        if (filename == null) {
            // A null name is replaced by a localized default title; the extension is added later
            // by writeFile.
            filename = ResManager.loadKDString("数据导入出错详情", "WhiteSetListPlugin_15", "epm-eb-formplugin", new Object[0]);
        }
        try {
            String fileUrl = writeFile(errorBook, filename);
            // An empty URL means nothing was stored, and then no download action is sent.
            if (StringUtils.isNotEmpty(fileUrl)) {
                downloadFile(view, fileUrl);
            }
        } catch (IOException ex) {
            POIUtils.log.error(ex);
            // Write failures are logged and rethrown as a business exception carrying only the
            // message.
            throw new KDBizException(ex.getMessage());
        }
    }

    /* 下载文件 */
    public static void downloadFile(@NotNull IFormView view, @NotNull String url) {
        // The client receives a "download" action with the cache URL and fetches the file from
        // there.
        view.getService(IClientViewProxy.class).addAction("download", url);
    }

    public static String downloadFile(File file) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        InputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(file));
            // The buffer is sized from available() and filled with a single read call.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            outStream = new ByteArrayOutputStream();
            outStream.write(buffer);
            outStream.flush();
            // Closing a ByteArrayInputStream has no effect, so this stream can still be read by
            // saveAsUrl after the finally block closes it.
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        } finally {
            if (fis != null) safeClose(fis);
            if (inStream != null) safeClose(inStream);
            if (outStream != null) safeClose(outStream);
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), inStream, 10000);
    }

    /**
     * Close failures are logged and swallowed, so cleanup never hides the result or exception of
     * the caller.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                POIUtils.log.error(e);
            }
        }
    }

    public static String writeFile(@NotNull Workbook book, @NotNull String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String fileUrl;
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is serialized into memory before it is handed to the cache.
            book.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // XSSFWorkbook instances get the .xlsx extension; any other workbook type is saved as
            // .xls.
            if (book instanceof XSSFWorkbook) {
                fileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(fileName + ".xlsx", inStream, 10000);
            } else {
                fileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(fileName + ".xls", inStream, 10000);
            }
        } finally {
            // Both streams are closed even when write or saveAsUrl throws; close failures are only
            // logged.
            POIUtils.close(outStream, inStream);
        }
        return fileUrl;
    }


    /**
     * Each argument goes to the overload for its stream type; nulls and other types are ignored.
     */
    private static void close(Object... objs) {
        if (objs == null) {
            return;
        }
        for (Object obj : objs) {
            if (obj instanceof OutputStream) {
                close((OutputStream) obj);
            } else if (obj instanceof InputStream) {
                close((InputStream) obj);
            }
        }
    }

    private static void close(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                POIUtils.log.error("outputStream-close-error:", ex);
            }
        }
    }

    private static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                POIUtils.log.error("inputStream-close-error:", ex);
            }
        }
    }

    /**
     * 判断当前行是否存在除空白、null以外的值。
     */
    public static boolean isExistValueRow(Row row) {
        // The row must be non-null. The scan stops at the first cell whose string form is not
        // empty, so a row holding only boolean, formula or error cells counts as empty.
        boolean existValueRow = false;
        Iterator<Cell> iterator = row.cellIterator();
        while (iterator.hasNext()) {
            Cell curRowCell = iterator.next();
            String curRowCellValue = POIUtils.getStringValue(curRowCell);
            if (StringUtils.isNotEmpty(curRowCellValue)) {
                existValueRow = true;
                break;
            }
        }
        return existValueRow;
    }

    @NotNull
    public CellStyle getTextCellStyle(Workbook workbook) {
        CellStyle textStyle = workbook.createCellStyle();
        DataFormat dataFormat = workbook.createDataFormat();
        // "@" is Excel's built-in text format, so values typed into such cells stay text, for
        // example codes keeping their leading zeros.
        textStyle.setDataFormat(dataFormat.getFormat("@"));
        return textStyle;
    }

}
