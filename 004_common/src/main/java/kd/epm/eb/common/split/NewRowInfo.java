/*
 * Records a split row that is new, edited or deleted: the level-one split row it refers to, the
 * preceding split row, the template number, a NewRowStatusEnum status and a member id for each
 * string key. It implements Serializable, so all its fields, the map included, go into its
 * serialized form, and the map set here must itself be serializable.
 */
package kd.epm.eb.common.split;

import java.io.Serializable;
import java.util.Map;

public class NewRowInfo implements Serializable {
    private Long refLevelOneSplitRowId;

    private Long preSplitRowId;

    private NewRowStatusEnum status;

    private String templateNumber;

    private Map<String, Long> rowDimMembIds;

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    /**
     * rowDimMembIds is not set here and stays null until setRowDimMembIds is called; the parameter
     * order puts templateNumber before status.
     */
    public NewRowInfo(Long refLevelOneSplitRowId, Long preSplitRowId, String templateNumber, NewRowStatusEnum status) {
        this.refLevelOneSplitRowId = refLevelOneSplitRowId;
        this.preSplitRowId = preSplitRowId;
        this.status = status;
        this.templateNumber = templateNumber;
    }

    public Long getRefLevelOneSplitRowId() {
        return refLevelOneSplitRowId;
    }

    public Long getPreSplitRowId() {
        return preSplitRowId;
    }

    public void setRefLevelOneSplitRowId(Long refLevelOneSplitRowId) {
        this.refLevelOneSplitRowId = refLevelOneSplitRowId;
    }

    public NewRowStatusEnum getStatus() {
        return status;
    }

    public void setStatus(NewRowStatusEnum status) {
        this.status = status;
    }

    public void setPreSplitRowId(Long preSplitRowId) {
        this.preSplitRowId = preSplitRowId;
    }

    public Map<String, Long> getRowDimMembIds() {
        return rowDimMembIds;
    }

    public void setRowDimMembIds(Map<String, Long> rowDimMembIds) {
        this.rowDimMembIds = rowDimMembIds;
    }
}
