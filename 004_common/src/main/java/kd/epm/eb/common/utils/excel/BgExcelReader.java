/*
 * Holds one workbook per reader and returns rows of its first sheet as trimmed display text.
 * getInstance makes a new reader on each call, so callers never share the workbook field. One of
 * the two read methods must run before readString; otherwise readString returns an empty list.
 */
package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 读取：BgExcelReader.getInstance().readByInputstream(in).readString(起始行, 起始列, 结束列)
 */
public class BgExcelReader {

    private Workbook workbook;

    private BgExcelReader() {
    }

    public static BgExcelReader getInstance() {
        return new BgExcelReader();
    }

    /**
     * 读入工作簿（xls 或 xlsx），流在读完后关闭
     */
    public BgExcelReader readByInputstream(InputStream inputStream) {
        // try-with-resources closes the stream whether reading succeeds or not; IOException is
        // rethrown unchecked.
        try (InputStream in = inputStream) {
            this.workbook = WorkbookFactory.create(in);
        } catch (IOException e) {
            throw new IllegalStateException("read excel failed", e);
        }
        return this;
    }

    /**
     * 读取已读入的工作簿
     */
    public BgExcelReader readByWorkbook(Workbook workbook) {
        this.workbook = workbook;
        return this;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /**
     * 以文本读取第一个工作表从 startRow 起的各行，每行取 startCol 到 endCol（含）列；行列从 0 开始，
     * 空单元格为空串，整行为空的行略去。
     */
    public List<List<String>> readString(int startRow, int startCol, int endCol) {
        List<List<String>> result = new ArrayList<>(16);
        if (workbook == null || workbook.getNumberOfSheets() == 0) {
            return result;
        }
        Sheet sheet = workbook.getSheetAt(0);
        // No evaluator is passed, so formula cells come out as their formula text; other cells
        // come out as displayed with their number format.
        DataFormatter formatter = new DataFormatter();
        for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            // endCol must not be below startCol - 1, or the capacity is negative and ArrayList
            // throws.
            List<String> values = new ArrayList<>(endCol - startCol + 1);
            boolean empty = true;
            for (int c = startCol; c <= endCol; c++) {
                Cell cell = row.getCell(c);
                String value = cell == null ? "" : formatter.formatCellValue(cell).trim();
                if (!value.isEmpty()) {
                    empty = false;
                }
                values.add(value);
            }
            // Blank rows are dropped, so list positions do not match sheet rows: rows 2 and 4
            // filled with row 3 blank give two entries.
            if (!empty) {
                result.add(values);
            }
        }
        return result;
    }
}
