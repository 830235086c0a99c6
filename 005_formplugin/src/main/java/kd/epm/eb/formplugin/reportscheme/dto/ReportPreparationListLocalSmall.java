package kd.epm.eb.formplugin.reportscheme.dto;

import java.util.Set;

public class ReportPreparationListLocalSmall {

    public void setCurrentLeftEntityIds(Set currentLeftEntityIds) {
        // GAP: body to write
    }

    public int getTotalRowCount() {
        // GAP: body to write
        return 0;
    }

    public Set<Long> getCurrentLeftEntityIds() {
        // GAP: body to write
        return null;
    }

    public void setTotalRowCount(int totalRowCount) {
        // GAP: body to write
    }
}
