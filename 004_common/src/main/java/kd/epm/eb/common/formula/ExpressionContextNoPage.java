package kd.epm.eb.common.formula;

import java.util.HashMap;
import java.util.Map;

/**
 * Context for evaluating formulas over rows that are not on a page: each row is an array of values
 * and columnIndex gives the position of each column key in it.
 */
public class ExpressionContextNoPage extends ExpressionContext {

    /**
     * 当前行数据
     */
    private Object[] rowData;

    /**
     * 列标识 -> 在行数据中的位置
     */
    private Map<String, Integer> columnIndex = new HashMap<>(16);

    public Object[] getRowData() {
        return rowData;
    }

    public void setRowData(Object[] rowData) {
        this.rowData = rowData;
    }

    public Map<String, Integer> getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Map<String, Integer> columnIndex) {
        this.columnIndex = columnIndex;
    }
}
