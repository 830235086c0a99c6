/*
 * Describes one row in an allocation step: its index, row id, handling organization, next-step
 * organization, whether a next step exists, and the persons responsible. The class is
 * Serializable. It moves the deprecated single chargePersonId into the chargePersonsId list
 * lazily, the first time that list is read.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 行数据key信息
 */
public class DecpRowData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 行索引|序号
     */
    private int rowIndex;

    /**
     * 主键id
     */
    private Long rowId;

    /**
     * 经办组织id
     */
    private Long orderOrgId;

    /**
     * 是否有下步
     */
    private boolean hasNextStep;

    public boolean isHasNextStep() {
        return hasNextStep;
    }

    public void setHasNextStep(boolean hasNextStep) {
        this.hasNextStep = hasNextStep;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public Long getOrderOrgId() {
        return orderOrgId;
    }

    public void setOrderOrgId(Long orderOrgId) {
        this.orderOrgId = orderOrgId;
    }

    /**
     * 下步分摊组织
     */
    private Long decpOrgId;

    /**
     * 收发人员
     */
    @Deprecated
    private Long chargePersonId;


    /**
     * 收发人员
     */
    private List<Long> chargePersonsId;

    public Long getDecpOrgId() {
        return decpOrgId;
    }

    public void setDecpOrgId(Long decpOrgId) {
        this.decpOrgId = decpOrgId;
    }

    @Deprecated
    public Long getChargePersonId() {
        return chargePersonId;
    }

    @Deprecated
    public void setChargePersonId(Long chargePersonId) {
        this.chargePersonId = chargePersonId;
    }

    /**
     * Creates the list on first access. Then, if the list is empty and the old id is non-null and
     * non-zero, it moves that id in and clears the old field; e.g. chargePersonId 5 with no list
     * yields [5], and getChargePersonId then returns null. A call to this getter therefore changes
     * state.
     */
    public List<Long> getChargePersonsId() {
        if(chargePersonsId == null) {
            chargePersonsId = new ArrayList<>(1);
        }
        // 将旧的单个人员转入列表
        if (chargePersonId != null && chargePersonId != 0 && chargePersonsId.isEmpty()) {
            chargePersonsId.add(chargePersonId);
            chargePersonId = null;
        }
        return chargePersonsId;
    }

    public void setChargePersonsId(List<Long> chargePersonsId) {
        this.chargePersonsId = chargePersonsId;
    }
}
