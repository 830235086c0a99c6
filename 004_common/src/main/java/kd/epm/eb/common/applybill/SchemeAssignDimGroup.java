/*
 * Value key made of model, scheme, year, version and data type ids, compared by value so it can
 * group entries in hash maps and sets; equals and hashCode both use all five ids.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.Objects;

public class SchemeAssignDimGroup implements Serializable {
    private Long modelId;
    private Long schemeId;
    private Long yearId;
    private Long versionId;
    private Long dataTypeId;

    /**
     * Leaves every id null for the setters to fill; a group with all ids null equals any other
     * such group.
     */
    public SchemeAssignDimGroup() {
    }

    public SchemeAssignDimGroup(Long modelId, Long schemeId, Long yearId, Long versionId, Long dataTypeId) {
        this.modelId = modelId;
        this.schemeId = schemeId;
        this.yearId = yearId;
        this.versionId = versionId;
        this.dataTypeId = dataTypeId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a base
        // instance.
        if (o == null || getClass() != o.getClass()) return false;
        SchemeAssignDimGroup that = (SchemeAssignDimGroup) o;
        // Objects.equals treats two null ids as equal, so partly filled groups still compare field
        // by field.
        return Objects.equals(modelId, that.modelId) &&
                Objects.equals(schemeId, that.schemeId) &&
                Objects.equals(yearId, that.yearId) &&
                Objects.equals(versionId, that.versionId) &&
                Objects.equals(dataTypeId, that.dataTypeId);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; changing an id through a setter while the object
        // sits in a HashMap or HashSet changes its hash, and the entry can no longer be found.
        return Objects.hash(modelId, schemeId, yearId, versionId, dataTypeId);
    }
}
