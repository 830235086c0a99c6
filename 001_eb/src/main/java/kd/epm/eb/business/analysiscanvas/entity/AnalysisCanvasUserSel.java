/*
 * Serializable bean for one saved selection, keyed by canvas, model and dataset ids, that holds
 * the chosen members and views as JSON text.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * The dimension members and views a user last chose on a canvas for one dataset.
 */
public class AnalysisCanvasUserSel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long canvasId;

    /**
     * Model and dataset ids are boxed Longs, null until set.
     */
    private Long modelId;

    private Long dataSetId;

    /**
     * 维度成员（JSON）
     */
    private String dimMember;

    /**
     * 维度视图（JSON）
     */
    private String dimView;

    /**
     * modifierId and modifyDate are set by callers; no setter updates them.
     */
    private Long modifierId;

    private Date modifyDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * Returns the JSON text as stored; nothing here parses it.
     */
    public String getDimMember() {
        return dimMember;
    }

    public void setDimMember(String dimMember) {
        this.dimMember = dimMember;
    }

    /**
     * Kept apart from dimMember; the two strings are set independently.
     */
    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    /**
     * Returns the stored Date itself, so mutating it changes this record.
     */
    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
