/*
 * Carries what is needed to split a parent entry row: a map of total modified amounts keyed by
 * string, the selected row's rowId, and the row's position in the cached lookup list, which is not
 * its row index.
 */
package kd.epm.eb.common.applybill;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 父行分录数据拆分信息
 */
public class ParentRowSplitInfo {
    /**
     * 总修改数据
     */
    private Map<String, BigDecimal> totalModifiedData;

    /**
     * openlookup选中行索引下标(不是行索引)
     */
    private int rowIndexOnCache;

    /**
     * 选中行rowId
     */
    private Long rowId;


    /**
     * Returns the stored map reference itself, which is null until the setter is called.
     */
    public Map<String, BigDecimal> getTotalModifiedData() {
        return totalModifiedData;
    }

    public void setTotalModifiedData(Map<String, BigDecimal> totalModifiedData) {
        this.totalModifiedData = totalModifiedData;
    }

    public int getRowIndexOnCache() {
        return rowIndexOnCache;
    }

    public void setRowIndexOnCache(int rowIndexOnCache) {
        this.rowIndexOnCache = rowIndexOnCache;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }
}
