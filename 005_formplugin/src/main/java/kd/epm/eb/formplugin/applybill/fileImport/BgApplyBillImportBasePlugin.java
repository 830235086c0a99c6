package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.cache.IModelCacheHelper;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BgApplyBillImportBasePlugin {
    public Object errorBook;

    public void downLoadTemplate() {
        // GAP: body to write
    }

    public void importFileData(InputStream inputStream) {
        // GAP: body to write
    }

    protected boolean showAddBtn() {
        // GAP: body to write
        return false;
    }

    protected Pair<Integer, Integer> getTitleRow() {
        // GAP: body to write
        return null;
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public Object getView() {
        // GAP: body to write
        return null;
    }

    public SchemeAssignDimGroup getReportSchemeAssignGroup() {
        // GAP: body to write
        return null;
    }

    public XSSFWorkbook getWorkBook(InputStream inputStream) {
        // GAP: body to write
        return null;
    }

    public void initErrorBookStyle() {
        // GAP: body to write
    }

    public void initCellStyle() {
        // GAP: body to write
    }

    public Boolean dealRowInfos(XSSFSheet sheet, List colList, IModelCacheHelper modelCacheHelper, Map rowInfos, Object p2) {
        // GAP: body to write
        return null;
    }

    public void recordErrorInfo(XSSFSheet sheet, Object startRow, int endRow, String value, boolean value2) {
        // GAP: body to write
    }

    public List<Map<String, Object>> getImportData(XSSFSheet sheet, Map rowInfos, List colList, List limitInputCols, IModelCacheHelper modelCacheHelper, Long dataSetId, Object p2, int endTitleIndex) {
        // GAP: body to write
        return null;
    }

    public void downLoadFailFile(String errFileName, boolean value) {
        // GAP: body to write
    }

    public boolean isRowEmpty(XSSFRow row) {
        // GAP: body to write
        return false;
    }

    public String getCellValue(XSSFCell cell, Integer value) {
        // GAP: body to write
        return null;
    }

    public void recordErrorInfo(XSSFSheet sheet, XSSFRow row, String value) {
        // GAP: body to write
    }

    public boolean existValueInRow(XSSFRow row, int value) {
        // GAP: body to write
        return false;
    }

    public XSSFSheet getErrBookSheet(XSSFSheet sheet) {
        // GAP: body to write
        return null;
    }

    public void addTitleRows(XSSFSheet sheet, int value, int endTitleNum) {
        // GAP: body to write
    }

    public boolean isAddAndUpdate() {
        // GAP: body to write
        return false;
    }

    public String getBizAppId() {
        // GAP: body to write
        return null;
    }
}
