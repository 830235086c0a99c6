/*
 * Carries adjustment settings for a model, with adjust acting as a master switch that
 * isApproveedit and getDims apply at read time, so the setters can run in any order.
 */
package kd.epm.eb.common.decompose.entity;

import java.util.ArrayList;
import java.util.List;

public class AdjustParam {


    private Long modelId;
    private boolean adjust = false;
    private boolean approveedit = false;
    private List<String> dims = new ArrayList<>(10);
    //启用下钻录入配置（审批阶段可录入非末级的数）
    private boolean approveeditnoleafcell = false;
    //调整只允许录入末级数
    private boolean adjustleaf = true;

    public boolean isAdjustleaf() {
        return adjustleaf;
    }

    public void setAdjustleaf(boolean adjustleaf) {
        this.adjustleaf = adjustleaf;
    }

    public boolean isApproveeditnoleafcell() {
        return approveeditnoleafcell;
    }

    public void setApproveeditnoleafcell(boolean approveeditnoleafcell) {
        this.approveeditnoleafcell = approveeditnoleafcell;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isAdjust() {
        return adjust;
    }

    public void setAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    /**
     * Returns false whenever adjust is false, whatever approveedit holds.
     */
    public boolean isApproveedit() {
        if(!adjust){
            return false;
        }
        return approveedit;
    }

    public void setApproveedit(boolean approveedit) {
        this.approveedit = approveedit;
    }

    /**
     * When adjust is false a fresh empty list is returned, so items added to it are lost; when
     * true the stored list itself is returned, which is null after setDims(null).
     */
    public List<String> getDims() {
        if(!adjust){
            return new ArrayList<>(10);
        }
        return dims;
    }

    public void setDims(List<String> dims) {
        this.dims = dims;
    }
}
