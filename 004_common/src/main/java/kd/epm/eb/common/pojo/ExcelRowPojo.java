/*
 * Groups a row index with the list of cells in that row; setters return void.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

/**
 * excel的行对象
 */
public class ExcelRowPojo {

    /**
     * 行索引
     */
    private Integer rowInteger;

    /**
     * 行单元格数据
     */
    private List<ExcelCellPojo> excelCellPojoList;

    public Integer getRowInteger() {
        return rowInteger;
    }

    public void setRowInteger(Integer rowInteger) {
        this.rowInteger = rowInteger;
    }

    /**
     * Each cell also carries its own row index, and nothing here keeps it equal to rowInteger.
     */
    public List<ExcelCellPojo> getExcelCellPojoList() {
        return excelCellPojoList;
    }

    public void setExcelCellPojoList(List<ExcelCellPojo> excelCellPojoList) {
        this.excelCellPojoList = excelCellPojoList;
    }
}
