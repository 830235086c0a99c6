package kd.epm.eb.formplugin.report.excel;

import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.control.POISpreadContainer;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POIDynamicReportProcess {

    public POIDynamicReportProcess() {
        // GAP: body to write
    }

    public POIDynamicReportProcess(Long exportLogId, POISpreadContainer spreadContainer, String sheetName, boolean isRefreshData, int maxExportSize) {
        // GAP: body to write
    }

    public POIDynamicReportProcess(POISpreadContainer poiSpreadContainer, String value, boolean value2) {
        // GAP: body to write
    }

    public void setWorkbook(Object workbook) {
        // GAP: body to write
    }

    public Object getspreadContainer() {
        // GAP: body to write
        return null;
    }

    public void setSpreadContainer(Object spreadContainer) {
        // GAP: body to write
    }

    public void hideShowEmptyRows(boolean showEmptyRow) {
        // GAP: body to write
    }

    public void hideShowEmptyCols(boolean showEmptyCol) {
        // GAP: body to write
    }

    public void buildSpreadRowColDimension(int index, Object value) {
        // GAP: body to write
    }

    public void setImportData(boolean importData) {
        // GAP: body to write
    }

    public void spreadF7LookUpData(LookUpDataArgs lookUpDataArgs) {
        // GAP: body to write
    }

    public Member getCurrentCellMetricMember() {
        // GAP: body to write
        return null;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        // GAP: body to write
    }
}
