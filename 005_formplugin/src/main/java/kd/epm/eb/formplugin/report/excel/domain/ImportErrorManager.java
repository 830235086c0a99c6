/*
 * Collects import errors at three levels and turns the sheet and cell errors into one error
 * workbook per imported file. Callers add errors keyed by workbook index and sheet name. After
 * reading each sheet, they call writeTableData2ErrorWorkBook, which copies that sheet's data into
 * the workbook being built for the index, but only if the sheet has errors. After each file,
 * buildErrorWorkBook moves that workbook into the file-name map. hasErrorInfo looks at general
 * errors only.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataErrorInfo;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导入数据的错误信息：
 * 一般错误（如文件无法读取）中止导入并直接提示；
 * 页签、单元格错误写进错误工作簿（原数据加一列错误信息，出错单元格标红），每个导入文件一个。
 */
public class ImportErrorManager {

    /** 一般错误 */
    private final List<ReportImportDataErrorInfo> importDataErrorInfos = new ArrayList<>(16);

    /** 工作簿序号#页签名 -> 页签错误 */
    private final Map<String, List<String>> sheetErrorInfos = new HashMap<>(16);

    /** 工作簿序号#页签名 -> 行 -> 列 -> 单元格错误 */
    private final Map<String, Map<Integer, Map<Integer, String>>> cellErrorInfos = new HashMap<>(16);

    /** 工作簿序号 -> 正在生成的错误工作簿 */
    private final Map<Integer, Workbook> buildingWorkBooks = new HashMap<>(16);

    /** 文件名 -> 错误工作簿 */
    private final Map<String, Workbook> errorWorkBookMap = new LinkedHashMap<>(16);

    /**
     * Joins the index and the name so that same-named sheets in different files stay apart, e.g.
     * workbook 2 and sheet "Data" give "2#Data".
     */
    private static String sheetKey(int workBookIndex, String sheetName) {
        return workBookIndex + "#" + sheetName;
    }

    public void addErrorInfo(String errorInfo) {
        importDataErrorInfos.add(new ReportImportDataErrorInfo(errorInfo));
    }

    public void addSheetErrorInfo(int currentWorkBookIndex, String errorInfo, String sheetName) {
        sheetErrorInfos.computeIfAbsent(sheetKey(currentWorkBookIndex, sheetName), k -> new ArrayList<>(16)).add(errorInfo);
    }

    /**
     * @param excelY 行（从 0 开始）
     * @param excelX 列（从 0 开始，与 ExcelUtils.xy2Pos 一致）
     */
    public void addCellErrorInfo(int currentWorkBookIndex, String errorInfo, String sheetName, int excelY, int excelX) {
        // Creates the sheet map and the row map on demand; a second error on the same cell is
        // appended with a semicolon, e.g. "A" then "B" becomes "A;B".
        Map<Integer, String> rowErrors = cellErrorInfos
                .computeIfAbsent(sheetKey(currentWorkBookIndex, sheetName), k -> new HashMap<>(16))
                .computeIfAbsent(excelY, k -> new HashMap<>(16));
        String old = rowErrors.get(excelX);
        rowErrors.put(excelX, old == null ? errorInfo : old + ";" + errorInfo);
    }

    /**
     * Sheet and cell errors do not count here; they are checked per sheet with hasSheetErrorInfo.
     */
    public boolean hasErrorInfo() {
        return !importDataErrorInfos.isEmpty();
    }

    public List<ReportImportDataErrorInfo> getImportDataErrorInfos() {
        return importDataErrorInfos;
    }

    public boolean hasSheetErrorInfo(int currentWorkBookIndex, String sheetName) {
        String key = sheetKey(currentWorkBookIndex, sheetName);
        List<String> sheetErrors = sheetErrorInfos.get(key);
        Map<Integer, Map<Integer, String>> cellErrors = cellErrorInfos.get(key);
        // True when either map has entries for the key, so a sheet with only cell errors still
        // gets written.
        return (sheetErrors != null && !sheetErrors.isEmpty()) || (cellErrors != null && !cellErrors.isEmpty());
    }

    public Map<String, Workbook> getErrorWorkBookMap() {
        return errorWorkBookMap;
    }

    /**
     * 把一个页签读到的数据和它的错误写入该工作簿的错误工作簿；页签没有错误时不写
     */
    public void writeTableData2ErrorWorkBook(int currentWorkBookIndex, String fileName, String sheetName, List<List<ImportCell>> tableData) {
        if (!hasSheetErrorInfo(currentWorkBookIndex, sheetName)) {
            return;
        }
        String key = sheetKey(currentWorkBookIndex, sheetName);
        // One workbook per file index is reused across that file's sheets and is created only when
        // the first sheet with errors arrives.
        Workbook workbook = buildingWorkBooks.computeIfAbsent(currentWorkBookIndex, k -> new XSSFWorkbook());
        // createSafeSheetName replaces characters Excel does not allow and cuts the name to 31
        // characters.
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
        // A new solid red fill style is created on each call, one per sheet written.
        CellStyle errorStyle = workbook.createCellStyle();
        errorStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
        errorStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Map<Integer, Map<Integer, String>> cellErrors = cellErrorInfos.getOrDefault(key, new HashMap<>(0));
        int maxCol = 0;
        int rowCount = tableData == null ? 0 : tableData.size();
        for (int i = 0; i < rowCount; i++) {
            List<ImportCell> rowData = tableData.get(i);
            if (rowData != null) {
                maxCol = Math.max(maxCol, rowData.size());
            }
        }
        // The message column sits right after the widest row; e.g. rows of 3 and 5 cells put the
        // messages at column index 5.
        int errorCol = maxCol;
        for (int i = 0; i < rowCount; i++) {
            List<ImportCell> rowData = tableData.get(i);
            Row row = sheet.createRow(i);
            if (rowData != null) {
                for (int j = 0; j < rowData.size(); j++) {
                    ImportCell importCell = rowData.get(j);
                    if (importCell != null && importCell.getValue() != null) {
                        // Null cells or null values leave no cell, so the red marking below may
                        // create an empty one.
                        row.createCell(j).setCellValue(importCell.getValue());
                    }
                }
            }
            Map<Integer, String> rowErrors = cellErrors.get(i);
            if (rowErrors != null && !rowErrors.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                for (Map.Entry<Integer, String> error : rowErrors.entrySet()) {
                    int col = error.getKey();
                    // A negative column index gets no marking, but its message still goes into the
                    // row's error column.
                    if (col >= 0) {
                        Cell cell = row.getCell(col);
                        if (cell == null) {
                            cell = row.createCell(col);
                        }
                        cell.setCellStyle(errorStyle);
                    }
                    if (msg.length() > 0) {
                        msg.append(';');
                    }
                    msg.append(error.getValue());
                }
                // A row's messages are joined by semicolons in the HashMap's iteration order,
                // which is not guaranteed to follow column order.
                row.createCell(errorCol).setCellValue(msg.toString());
            }
        }
        // Errors of rows the sheet did not read and sheet level errors go below the data.
        int nextRow = rowCount;
        for (Map.Entry<Integer, Map<Integer, String>> rowError : cellErrors.entrySet()) {
            // Row indexes at or beyond rowCount have no data row to mark, so they are listed
            // instead.
            if (rowError.getKey() >= rowCount) {
                for (Map.Entry<Integer, String> error : rowError.getValue().entrySet()) {
                    Row row = sheet.createRow(nextRow++);
                    // Each such error takes its own row: the cell position from ExcelUtils.xy2Pos
                    // (column first, then row) in the first cell and the message in the second.
                    row.createCell(0).setCellValue(ExcelUtils.xy2Pos(error.getKey(), rowError.getKey()));
                    row.createCell(1).setCellValue(error.getValue());
                }
            }
        }
        List<String> sheetErrors = sheetErrorInfos.get(key);
        if (sheetErrors != null) {
            for (String sheetError : sheetErrors) {
                sheet.createRow(nextRow++).createCell(0).setCellValue(sheetError);
            }
        }
        // Row 0 doubles as the header. The label is written only when the error column there is
        // still empty, so an error message already in row 0 keeps its place and the label is
        // dropped.
        Row headRow = sheet.getRow(0) == null ? sheet.createRow(0) : sheet.getRow(0);
        if (headRow.getCell(errorCol) == null) {
            headRow.createCell(errorCol).setCellValue(ResManager.loadKDString("错误信息", "ImportErrorManager_0", "epm-eb-formplugin"));
        }
    }

    /**
     * 一个导入文件处理完后，把它的错误工作簿登记到 errorWorkBookMap（以文件名为键）
     */
    public void buildErrorWorkBook(String fileName, int currentWorkBookIndex) {
        // Removed whether or not it is kept, so a later file with the same index starts a fresh
        // workbook.
        Workbook workbook = buildingWorkBooks.remove(currentWorkBookIndex);
        // Files with no sheet errors add no entry. The LinkedHashMap keeps files in the order they
        // finished, and a repeated file name replaces the earlier workbook.
        if (workbook != null && workbook.getNumberOfSheets() > 0) {
            errorWorkBookMap.put(fileName, workbook);
        }
    }
}
