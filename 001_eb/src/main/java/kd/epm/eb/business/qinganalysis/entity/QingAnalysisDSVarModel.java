/*
 * Serializable holder for a variable within a model: a model id, a dimension, a variable, the
 * variable's number, a use count and a JSON string. It has no logic beyond getters and setters, so
 * no rule ties the fields together here; each starts as null, and useCount is a nullable Long
 * rather than a counter the class keeps up to date.
 */
package kd.epm.eb.business.qinganalysis.entity;

import java.io.Serializable;

public class QingAnalysisDSVarModel implements Serializable {
    private static final long serialVersionUID = -3889727365444584083L;

    private Long id;

    private Long modelId;

    private Long dimensionId;

    private Long variableId;

    private String varNumber;

    /**
     * Only stored and returned here; nothing in this class raises or lowers it.
     */
    private Long useCount;

    private String variableJson;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getVariableId() {
        return variableId;
    }

    public void setVariableId(Long variableId) {
        this.variableId = variableId;
    }

    public String getVarNumber() {
        return varNumber;
    }

    public void setVarNumber(String varNumber) {
        this.varNumber = varNumber;
    }

    public Long getUseCount() {
        return useCount;
    }

    public void setUseCount(Long useCount) {
        this.useCount = useCount;
    }

    public String getVariableJson() {
        return variableJson;
    }

    public void setVariableJson(String variableJson) {
        this.variableJson = variableJson;
    }
}
