/*
 * A serializable holder for two id sets, one of templates and one of entities. The setters store
 * the given references with no copying or null checks.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;
import java.util.Set;

/**
 * 报表编制列表的缓存：方案范围内的模板和组织。
 */
public class ReportPreparationListLocal implements Serializable {

    /**
     * Fixed serialization version; changing it stops earlier serialized instances from being read
     * back.
     */
    private static final long serialVersionUID = 1L;

    private Set<Long> templateIdSet;

    private Set<Long> entityIdSet;

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public void setTemplateIdSet(Set<Long> templateIdSet) {
        this.templateIdSet = templateIdSet;
    }

    public Set<Long> getEntityIdSet() {
        return entityIdSet;
    }

    public void setEntityIdSet(Set<Long> entityIdSet) {
        this.entityIdSet = entityIdSet;
    }
}
