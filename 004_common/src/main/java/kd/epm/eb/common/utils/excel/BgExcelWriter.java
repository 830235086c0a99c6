/*
 * Fills a template or blank xlsx workbook row by row on its first sheet, then hands it to
 * WriteExcelUtil for a download address. A write cursor (rowIndex, colIndex) is shared by every
 * createRow call. Each call writes its values into consecutive cells starting at colIndex and then
 * moves down one row, while colIndex stays fixed. readTemplateByClasspath and setStarPosition
 * should come before the first createRow, since rows already written are not moved.
 */
package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel 写入：读入模板后，从 setStarPosition 给定的位置起逐行写入，最后保存为临时文件并得到下载地址。
 * <pre>
 * BgExcelWriter writer = BgExcelWriter.getInstance().readTemplateByClasspath("xx/template.xlsx");
 * writer.setStarPosition(2, 0);
 * writer.createRow("a", "b");
 * String url = writer.getDownloadUrl("xx.xlsx");
 * </pre>
 */
public class BgExcelWriter {

    /**
     * Null until a template is read or getWorkbook creates an empty workbook on first use.
     */
    private Workbook workbook;

    /**
     * 下一行写入的行号与起始列号（从 0 开始）
     */
    private int rowIndex = 0;

    private int colIndex = 0;

    private BgExcelWriter() {
    }

    public static BgExcelWriter getInstance() {
        return new BgExcelWriter();
    }

    /**
     * 从类路径读入模板工作簿
     */
    public BgExcelWriter readTemplateByClasspath(String path) {
        // The context class loader is tried first, and the class's own loader is the fallback when
        // a thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = BgExcelWriter.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("excel template not found: " + path);
            }
            // XSSFWorkbook reads only the xlsx format, so a template must be xlsx.
            this.workbook = new XSSFWorkbook(in);
        } catch (IOException e) {
            throw new IllegalStateException("read excel template failed: " + path, e);
        }
        return this;
    }

    public Workbook getWorkbook() {
        if (workbook == null) {
            workbook = new XSSFWorkbook();
        }
        return workbook;
    }

    /**
     * 设置下一行写入的行号与起始列号（从 0 开始）
     */
    public void setStarPosition(int row, int col) {
        this.rowIndex = row;
        this.colIndex = col;
    }

    /**
     * 在第一个工作表写入一行，各值依次写入相邻单元格
     */
    public void createRow(Object... values) {
        writeRow(null, values);
    }

    /**
     * 写入一行并给各单元格设置样式
     */
    public void createRow(CellStyle style, Object... values) {
        writeRow(style, values);
    }

    /**
     * 写入一行，集合中的各值依次写入相邻单元格并设置样式
     */
    public void createRow(CellStyle style, Collection<?> values) {
        // A null collection writes an empty row, which still advances the cursor by one line.
        writeRow(style, values == null ? new Object[0] : values.toArray());
    }

    /**
     * 把工作簿保存为临时文件，返回下载地址
     */
    public String getDownloadUrl(String fileName) {
        return WriteExcelUtil.writeFile(getWorkbook(), fileName);
    }

    private void writeRow(CellStyle style, Object[] values) {
        Workbook wb = getWorkbook();
        // A blank workbook has no sheet yet, so one is created on first write; otherwise the first
        // sheet is always the target.
        Sheet sheet = wb.getNumberOfSheets() == 0 ? wb.createSheet() : wb.getSheetAt(0);
        // Existing rows and cells of the template are reused, so their formatting stays unless a
        // style is passed.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        for (int i = 0; values != null && i < values.length; i++) {
            Cell cell = row.getCell(colIndex + i);
            if (cell == null) {
                cell = row.createCell(colIndex + i);
            }
            setValue(cell, values[i]);
            if (style != null) {
                cell.setCellStyle(style);
            }
        }
        // Only the row advances: after setStarPosition(2, 0), two createRow calls fill rows 2 and
        // 3 from column 0.
        rowIndex++;
    }

    private static void setValue(Cell cell, Object value) {
        if (value == null) {
            // null clears the cell's value but keeps the cell and its style.
            cell.setBlank();
        } else if (value instanceof Number) {
            // Every Number is written as a double, the only numeric type a cell stores.
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof java.util.Date) {
            // A Date is stored as a numeric date value and shows as a date only if the cell's
            // style has a date format.
            cell.setCellValue((java.util.Date) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
