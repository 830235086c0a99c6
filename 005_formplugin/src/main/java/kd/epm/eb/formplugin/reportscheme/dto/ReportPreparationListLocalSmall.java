/*
 * A serializable pair holding the selected left-side entity id set and the list's total row count,
 * exposed through plain accessors.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;
import java.util.Set;

/**
 * 报表编制列表的小缓存：左侧当前选中的组织范围和列表总行数。
 */
public class ReportPreparationListLocalSmall implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> currentLeftEntityIds;

    /**
     * Stays 0 until it is set; as a primitive int it can never be null, unlike the id set.
     */
    private int totalRowCount;

    public Set<Long> getCurrentLeftEntityIds() {
        return currentLeftEntityIds;
    }

    public void setCurrentLeftEntityIds(Set<Long> currentLeftEntityIds) {
        this.currentLeftEntityIds = currentLeftEntityIds;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
