/*
 * Builds one xlsx workbook in memory and sends it to the browser as a download. A caller gets a
 * fresh instance, optionally names the sheet, appends rows with createRow and fills them with
 * setCellValue. Merges are recorded with mergeRegion and applied together by initMergeRegion.
 * downloadExcel writes and then closes the workbook, so the instance is finished after it. Styles
 * are created lazily and cached in styleMap by purpose, so repeated calls share one CellStyle
 * instead of creating one per cell.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 分析画布导出 Excel：一个工作簿一个工作表，行依次追加；合并区域先记下，写完后统一合并；
 * 样式按用途创建一次后复用（有颜色的数据单元格按颜色复用）。
 */
public class AnalysisCanvasExcelHelper {

    private final XSSFWorkbook workbook = new XSSFWorkbook();

    private Sheet sheet;

    /**
     * Index of the row that createRow makes next; createSheet resets it to 0.
     */
    private int nextRowNum = 0;

    private final List<CellRangeAddress> mergeRegions = new ArrayList<>(16);

    /**
     * Cache of created styles keyed by "row", "col", "title", "unit", or "color" followed by the
     * color text.
     */
    private final Map<String, CellStyle> styleMap = new HashMap<>(16);

    private AnalysisCanvasExcelHelper() {
    }

    /**
     * 每次导出一个新的实例
     */
    public static AnalysisCanvasExcelHelper getInstance() {
        // Returns a new object on each call, because the workbook, sheet, row counter and caches
        // belong to one export.
        return new AnalysisCanvasExcelHelper();
    }

    public void createSheet(String sheetName) {
        // A blank name falls back to Sheet1. Calling again adds another sheet, makes it current
        // and restarts rows at 0, but keeps the pending merges, which are then applied to the new
        // sheet.
        sheet = workbook.createSheet(StringUtils.isBlank(sheetName) ? "Sheet1" : sheetName);
        sheet.setDefaultColumnWidth(18);
        nextRowNum = 0;
    }

    private Sheet getSheet() {
        // Lets rows be created without an explicit createSheet; the first use makes a default
        // sheet.
        if (sheet == null) {
            createSheet(null);
        }
        return sheet;
    }

    /**
     * 把记下的合并区域应用到工作表（只有一个单元格的区域跳过）
     */
    public void initMergeRegion() {
        for (CellRangeAddress region : mergeRegions) {
            // A one-cell region such as (2, 2, 3, 3) is skipped.
            if (region.getNumberOfCells() > 1) {
                getSheet().addMergedRegion(region);
            }
        }
        // Cleared so that a second call does not add the same regions again.
        mergeRegions.clear();
    }

    /**
     * 生成文件并让浏览器下载，文件名为标题
     */
    public void downloadExcel(String title, IFormView view) throws IOException {
        byte[] bytes;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            bytes = out.toByteArray();
        } finally {
            // The workbook is closed even if writing fails, so it cannot be written again after
            // this call.
            workbook.close();
        }
        String fileName = (StringUtils.isBlank(title) ? "export" : title) + ".xlsx";
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            // The bytes go to the temporary file cache, which returns a URL. The download action
            // is sent only when a URL came back and the view offers a client proxy.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 10000);
            if (StringUtils.isNotEmpty(url) && view != null) {
                IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
                if (clientViewProxy != null) {
                    clientViewProxy.addAction("download", url);
                }
            }
        }
    }

    /**
     * 在最后追加一行
     */
    public Row createRow() {
        // Post-increment: the first call makes row 0 and leaves nextRowNum at 1.
        return getSheet().createRow(nextRowNum++);
    }

    public void setCellValue(Row row, int col, CellStyle style, Object value) {
        Cell cell = row.getCell(col);
        if (cell == null) {
            cell = row.createCell(col);
        }
        if (style != null) {
            cell.setCellStyle(style);
        }
        // Null becomes an empty string. Any Number is stored as a numeric double, so Integer 5
        // becomes 5.0. Any other value is stored as its text.
        if (value == null) {
            cell.setCellValue("");
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    /**
     * 记下一个合并区域（首行、末行、首列、末列），在 {@link #initMergeRegion()} 时合并
     */
    public void mergeRegion(int firstRow, int lastRow, int firstCol, int lastCol) {
        if (lastRow < firstRow || lastCol < firstCol) {
            return;
        }
        mergeRegions.add(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
    }

    private CellStyle newBorderStyle() {
        // Thin borders on all four sides plus vertical centering form the shared base of the row,
        // column and color styles.
        CellStyle style = workbook.createCellStyle();
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    /**
     * 行标题（首列）样式：左对齐
     */
    public CellStyle getRowStyle() {
        return styleMap.computeIfAbsent("row", k -> {
            CellStyle style = newBorderStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            return style;
        });
    }

    /**
     * 列标题样式：居中、加粗、浅灰底
     */
    public CellStyle getColStyle() {
        return styleMap.computeIfAbsent("col", k -> {
            CellStyle style = newBorderStyle();
            style.setAlignment(HorizontalAlignment.CENTER);
            Font font = workbook.createFont();
            font.setBold(true);
            style.setFont(font);
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            return style;
        });
    }

    /**
     * 数据单元格样式：右对齐，文字为给定颜色（如 #FF0000；为空时黑色）
     */
    public CellStyle getColorStyle(Object color) {
        String colorText = color == null ? "" : String.valueOf(color).trim();
        // The key uses the trimmed color text, so "#ff0000" and "#FF0000" create two separate
        // styles with the same color.
        return styleMap.computeIfAbsent("color" + colorText, k -> {
            XSSFCellStyle style = (XSSFCellStyle) newBorderStyle();
            style.setAlignment(HorizontalAlignment.RIGHT);
            byte[] rgb = toRgb(colorText);
            // An empty or unparseable color creates no font, so the default font color stays.
            if (rgb != null) {
                XSSFFont font = workbook.createFont();
                font.setColor(new XSSFColor(rgb, null));
                style.setFont(font);
            }
            return style;
        });
    }

    private static byte[] toRgb(String color) {
        String hex = color.startsWith("#") ? color.substring(1) : color;
        // Accepts only six hex digits with an optional leading #, so a short form such as #F00
        // gives no color.
        if (hex.length() != 6) {
            return null;
        }
        try {
            int value = Integer.parseInt(hex, 16);
            // Example: "#FF8000" parses to 0xFF8000, giving the bytes FF, 80 and 00. Each cast
            // keeps only the low 8 bits of its shift.
            return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 区域标题样式：加粗、较大字号
     */
    public CellStyle getTitleStyle() {
        return styleMap.computeIfAbsent("title", k -> {
            CellStyle style = workbook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            Font font = workbook.createFont();
            font.setBold(true);
            font.setFontHeightInPoints((short) 12);
            style.setFont(font);
            return style;
        });
    }

    /**
     * 单位样式：右对齐
     */
    public CellStyle getUnitStyle() {
        return styleMap.computeIfAbsent("unit", k -> {
            CellStyle style = workbook.createCellStyle();
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            return style;
        });
    }
}
