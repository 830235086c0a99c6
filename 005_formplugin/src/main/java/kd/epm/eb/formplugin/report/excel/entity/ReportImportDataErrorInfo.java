/*
 * Describes one import error by file, sheet, cell position and text. The one-argument constructor,
 * which ImportErrorManager.addErrorInfo uses for general errors, sets only the description and
 * leaves file, sheet and cell null until setters fill them.
 */
package kd.epm.eb.formplugin.report.excel.entity;

/**
 * 导入数据的一条错误：所在文件、页签、单元格（可为空）和描述。
 */
public class ReportImportDataErrorInfo {

    private String fileName;

    private String sheetName;

    private String cellPos;

    private String errorDesc;

    public ReportImportDataErrorInfo() {
    }

    public ReportImportDataErrorInfo(String errorDesc) {
        this.errorDesc = errorDesc;
    }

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

    public String getCellPos() {
        return cellPos;
    }

    public void setCellPos(String cellPos) {
        this.cellPos = cellPos;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }
}
