package kd.epm.eb.formplugin.reportscheme.dto;

import java.util.Set;

public class ReportPreparationListLocal {

    public Set<Long> getTemplateIdSet() {
        // GAP: body to write
        return null;
    }

    public Set<Long> getEntityIdSet() {
        // GAP: body to write
        return null;
    }

    public void setEntityIdSet(Set entityIdSet) {
        // GAP: body to write
    }

    public void setTemplateIdSet(Set templateIdSet) {
        // GAP: body to write
    }
}
