package kd.epm.eb.common.applyTemplate.entity.dto;

import java.util.List;
import java.util.Map;

public class DimRangeImportTemplate {

    public void setFileName(Object fileName) {
        // GAP: body to write
    }

    public void setSheetName(String sheetName) {
        // GAP: body to write
    }

    public void setTitle(Object title) {
        // GAP: body to write
    }

    public void setHeaderMapList(List headers) {
        // GAP: body to write
    }

    public void setMaxCol(int i) {
        // GAP: body to write
    }

    public String getSheetName() {
        // GAP: body to write
        return null;
    }

    public int getMaxCol() {
        // GAP: body to write
        return 0;
    }

    public String getTitle() {
        // GAP: body to write
        return null;
    }

    public List<Map<String, String>> getHeaderMapList() {
        // GAP: body to write
        return null;
    }
}
