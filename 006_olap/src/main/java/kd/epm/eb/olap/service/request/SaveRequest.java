/*
 * Serializable carrier for a save: model, dataset and the cells to write, plus an optional list of
 * fixed members. The constructor does not take the fixed members, so they stay null unless
 * setFixMemberList is called.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;

/**
 * Save request into one dataset of a model: the cells to write and, for calculated saves, the
 * members fixed by the formula.
 */
public class SaveRequest implements Serializable {

    /**
     * Fixed serialization identity: changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 5468327014271337839L;

    private Long modelId;

    private Long datasetId;

    /**
     * Each cell carries a member per dimension and a value.
     */
    private List<BGCell> datas;

    /**
     * Stays null unless setFixMemberList is called.
     */
    private List<FixMember> fixMemberList = null;

    public SaveRequest() {
    }

    /**
     * Sets the model, dataset and cells; the fixed member list keeps its null.
     */
    public SaveRequest(Long modelId, Long datasetId, List<BGCell> datas) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.datas = datas;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<BGCell> getDatas() {
        return datas;
    }

    public void setDatas(List<BGCell> datas) {
        this.datas = datas;
    }

    public List<FixMember> getFixMemberList() {
        return fixMemberList;
    }

    public void setFixMemberList(List<FixMember> fixMemberList) {
        this.fixMemberList = fixMemberList;
    }

    @Override
    public String toString() {
        // Prints the number of cells, not their contents, and leaves out the fixed members.
        return "SaveRequest{modelId=" + modelId + ", datasetId=" + datasetId
                + ", datas=" + (datas == null ? 0 : datas.size()) + '}';
    }
}
