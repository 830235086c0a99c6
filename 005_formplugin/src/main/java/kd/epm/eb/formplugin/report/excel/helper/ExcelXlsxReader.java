package kd.epm.eb.formplugin.report.excel.helper;

import java.util.List;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;

public class ExcelXlsxReader {

    public void setStylesTable(StylesTable stylesTable) {
        // GAP: body to write
    }

    public void setSst(SharedStrings sharedStringsTable) {
        // GAP: body to write
    }

    public void setCurCol(int curCol) {
        // GAP: body to write
    }

    public void setCurRow(int curRow) {
        // GAP: body to write
    }

    public void setTElement(boolean tElement) {
        // GAP: body to write
    }

    public void setTotalCellSize(int totalCellSize) {
        // GAP: body to write
    }

    public void setMaxReadCellCount(int maxCellCount) {
        // GAP: body to write
    }

    public List<List<ImportCell>> getCurrentSheetTableData() {
        // GAP: body to write
        return null;
    }
}
