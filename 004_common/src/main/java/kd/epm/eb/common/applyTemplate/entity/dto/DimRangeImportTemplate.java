package kd.epm.eb.common.applyTemplate.entity.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Layout of the dimension range import workbook: file and sheet name, title, the last column and
 * the header cells (each a map of rowIndex, colIndex and value).
 */
public class DimRangeImportTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;

    private String sheetName;

    private String title;

    private int maxCol;

    private List<Map<String, String>> headerMapList;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public List<Map<String, String>> getHeaderMapList() {
        return headerMapList;
    }

    public void setHeaderMapList(List<Map<String, String>> headerMapList) {
        this.headerMapList = headerMapList;
    }
}
