/*
 * Serializable holder linking a data source id (qingDsId) to a dimension, a variable, the
 * variable's number and a JSON string; it has no logic, and every field is a nullable wrapper or
 * String that stays null until its setter is called.
 */
package kd.epm.eb.business.qinganalysis.entity;

import java.io.Serializable;

public class QingAnalysisDSVar implements Serializable {
    private static final long serialVersionUID = -1754509150018035501L;

    private Long id;

    private Long qingDsId;

    private Long dimensionId;

    private Long variableId;

    private String varNumber;

    /**
     * Kept as raw text; nothing in this class parses or checks it.
     */
    private String variableJson;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getQingDsId() {
        return qingDsId;
    }

    public void setQingDsId(Long qingDsId) {
        this.qingDsId = qingDsId;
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

    public String getVariableJson() {
        return variableJson;
    }

    public void setVariableJson(String variableJson) {
        this.variableJson = variableJson;
    }
}
