/*
 * Table-shaped function result whose rows are string arrays, with the first row serving as the
 * header.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表返回格式，渲染为列表
 * 第一行为表头
 * */
public class FunctionTableResult extends FunctionResult{
    private List<String[]>tableRows;

    public List<String[]> getTableRows() {
        // Lazily creates the list, so callers can add rows without setting it first.
        if(tableRows == null){
            tableRows = new ArrayList<>(16);
        }
        return tableRows;
    }

    public void setTableRows(List<String[]> tableRows) {
        this.tableRows = tableRows;
    }

    public String[] getTableHead() {
        return tableRows.get(0);
    }


}
