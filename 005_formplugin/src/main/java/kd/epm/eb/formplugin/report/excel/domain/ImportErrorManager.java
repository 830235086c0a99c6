package kd.epm.eb.formplugin.report.excel.domain;

import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.Workbook;

public class ImportErrorManager {

    public void addErrorInfo(String errorInfo) {
        // GAP: body to write
    }

    public void addSheetErrorInfo(int currentWorkBookIndex, String errorInfo, String sheetName) {
        // GAP: body to write
    }

    public void buildErrorWorkBook(String fileName, int currentWorkBookIndex) {
        // GAP: body to write
    }

    public boolean hasErrorInfo() {
        // GAP: body to write
        return false;
    }

    public Object getImportDataErrorInfos() {
        // GAP: body to write
        return null;
    }

    public Map<String, Workbook> getErrorWorkBookMap() {
        // GAP: body to write
        return null;
    }

    public boolean hasSheetErrorInfo(int currentWorkBookIndex, String sheetName) {
        // GAP: body to write
        return false;
    }

    public void addCellErrorInfo(int currentWorkBookIndex, String value, String sheetName, int excelY, int value2) {
        // GAP: body to write
    }

    public void writeTableData2ErrorWorkBook(int currentWorkBookIndex, String fileName, String sheetName, List tableData) {
        // GAP: body to write
    }
}
