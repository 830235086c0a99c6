/*
 * Table commands, each paired with the string name that getName returns.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

/**
 * 表格命令
 */
public enum TableCommandEnum {
    // 刷新表格控件
    REBUILD("rebuildTable"),
    // 更新单元格值
    UPDATE_CELL_VAL("updateCellValue"),
    // 行扩展的增量返回
    ROW_EXPAND("doRowExpand"),
    // 列追加
    COL_APPEND("doColAppend"),
    ;
    String name;

    TableCommandEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
