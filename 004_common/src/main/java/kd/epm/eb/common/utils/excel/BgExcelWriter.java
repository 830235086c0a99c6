package kd.epm.eb.common.utils.excel;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

public class BgExcelWriter {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }

    public String getDownloadUrl(String fileName) {
        // GAP: body to write
        return null;
    }

    public void setStarPosition(int value, int value2) {
        // GAP: body to write
    }

    public Workbook getWorkbook() {
        // GAP: body to write
        return null;
    }

    public void createRow(String viewNumber, String viewName, String entityNumber, String entityName, Object value, Object value2) {
        // GAP: body to write
    }

    public void createRow(CellStyle style, Object value) {
        // GAP: body to write
    }

    public void createRow(Object value, String value2, String value3, String value4) {
        // GAP: body to write
    }

    public void createRow(String srcmembernumber, String tarmembernumber, Object value) {
        // GAP: body to write
    }

    public void createRow(String scrMember, String scrMemberName, String tarMember, String tarMemberName, String subDimensionNumber, String subDimensionName, String subMember, String subMemberName) {
        // GAP: body to write
    }

    public void createRow(Object[] values) {
        // GAP: body to write
    }
}
