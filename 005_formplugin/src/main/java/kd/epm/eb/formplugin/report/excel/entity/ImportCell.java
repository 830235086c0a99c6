/*
 * Holds one read cell: its zero-based row and column and its display text. ExcelXlsxReader also
 * creates instances with a null value to pad skipped columns, and ImportErrorManager writes only
 * non-null values back out.
 */
package kd.epm.eb.formplugin.report.excel.entity;

/**
 * 导入时读到的一个 Excel 单元格：行列位置（从 0 开始）和显示文本。
 */
public class ImportCell {

    private int row;

    private int col;

    private String value;

    public ImportCell() {
    }

    public ImportCell(int row, int col, String value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
