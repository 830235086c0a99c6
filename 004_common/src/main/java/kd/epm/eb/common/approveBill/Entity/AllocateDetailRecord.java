/*
 * Plain holder for one allocation record: its id, name and version, plus the templates, entities
 * and ranges it covers. It has getters and setters only, with no checks. It carries both a
 * collection form (templates, entityRangeMap) and a single-value form (template, entity, range);
 * nothing here keeps the two in step, so callers decide which to fill.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.List;
import java.util.Map;

public class AllocateDetailRecord {
    private Long recordId;
    private String recordName;
    private Long recordVersion;
    private List<Long> templates;
    /**
     * The setter stores the caller's map itself, so later changes made by the caller show through
     * the record.
     */
    private Map<Long, Integer> entityRangeMap;
    private Long template;
    private Long entity;
    private Integer range;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public List<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Long> templates) {
        this.templates = templates;
    }

    public Map<Long, Integer> getEntityRangeMap() {
        return entityRangeMap;
    }

    public void setEntityRangeMap(Map<Long, Integer> entityRangeMap) {
        this.entityRangeMap = entityRangeMap;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

    public Integer getRange() {
        return range;
    }

    public void setRange(Integer range) {
        this.range = range;
    }

    public Long getRecordVersion() {
        return recordVersion;
    }

    public void setRecordVersion(Long recordVersion) {
        this.recordVersion = recordVersion;
    }
}
