/*
 * Carries what a column-configuration copy between two templates needs: the source and target
 * template ids, the target template's number, the column lists of both templates, and a
 * string-to-string map of column keys. It only holds state; getters return the stored references
 * and setters replace them, so any caller holding a list or the map sees later changes made
 * through it.
 */
package kd.epm.eb.common.applyTemplate.entity.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

public class ColCfgCopyDto {

    private Long sourceTemplateId;
    private Long copyTemplateId;
    private String copyTemplateNumber;
    private List<BaseColumn> sourceBaseColumnList;
    private List<BaseColumn> copyBaseColumnList;

    /**
     * Starts as an empty HashMap so entries can be added without a null check; setColumnKeyMap can
     * replace it with another map, including null.
     */
    private Map<String, String> columnKeyMap = new HashMap<>();

    public Map<String, String> getColumnKeyMap() {
        return columnKeyMap;
    }

    public void setColumnKeyMap(Map<String, String> columnKeyMap) {
        this.columnKeyMap = columnKeyMap;
    }

    public Long getSourceTemplateId() {
        return sourceTemplateId;
    }

    public void setSourceTemplateId(Long sourceTemplateId) {
        this.sourceTemplateId = sourceTemplateId;
    }

    public Long getCopyTemplateId() {
        return copyTemplateId;
    }

    public void setCopyTemplateId(Long copyTemplateId) {
        this.copyTemplateId = copyTemplateId;
    }

    public String getCopyTemplateNumber() {
        return copyTemplateNumber;
    }

    public void setCopyTemplateNumber(String copyTemplateNumber) {
        this.copyTemplateNumber = copyTemplateNumber;
    }

    public List<BaseColumn> getSourceBaseColumnList() {
        return sourceBaseColumnList;
    }

    public void setSourceBaseColumnList(List<BaseColumn> sourceBaseColumnList) {
        this.sourceBaseColumnList = sourceBaseColumnList;
    }

    public List<BaseColumn> getCopyBaseColumnList() {
        return copyBaseColumnList;
    }

    public void setCopyBaseColumnList(List<BaseColumn> copyBaseColumnList) {
        this.copyBaseColumnList = copyBaseColumnList;
    }
}
