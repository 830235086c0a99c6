package kd.epm.eb.formplugin.analysiscanvas.helper;

import kd.bos.form.IFormView;
import org.apache.poi.ss.usermodel.Row;

public class AnalysisCanvasExcelHelper {

    public static AnalysisCanvasExcelHelper getInstance() {
        // GAP: body to write
        return null;
    }

    public void createSheet(String value) {
        // GAP: body to write
    }

    public void initMergeRegion() {
        // GAP: body to write
    }

    public void downloadExcel(String title, IFormView view) {
        // GAP: body to write
    }

    public Row createRow() {
        // GAP: body to write
        return null;
    }

    public void setCellValue(Row row, int value, Object rowStyle, Object name) {
        // GAP: body to write
    }

    public Object getRowStyle() {
        // GAP: body to write
        return null;
    }

    public Object getColStyle() {
        // GAP: body to write
        return null;
    }

    public void mergeRegion(int rowNum, int value, int value2, int value3) {
        // GAP: body to write
    }

    public Object getColorStyle(Object color) {
        // GAP: body to write
        return null;
    }

    public Object getTitleStyle() {
        // GAP: body to write
        return null;
    }

    public Object getUnitStyle() {
        // GAP: body to write
        return null;
    }
}
