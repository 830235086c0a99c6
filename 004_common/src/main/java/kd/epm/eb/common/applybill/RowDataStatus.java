/*
 * Records the state of one entry row: whether it is allocation detail data, whether it is new
 * (true) or edited (false), and its index into the row list that
 * DetailMembBillData.initRowStatusByRowId uses to find the row.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 行数据分录状态
 */
public class RowDataStatus implements Serializable {
    /**
     * 是否为分摊数据
     */
    private boolean detail;

    /**
     * true|false --- 新增|编辑
     */
    private boolean newEdit;

    /**
     * 行索引
     */
    private int rowIndex;

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public boolean isNewEdit() {
        return newEdit;
    }

    public void setNewEdit(boolean newEdit) {
        this.newEdit = newEdit;
    }

    public boolean isDetail() {
        return detail;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Argument order is detail, rowIndex, newEdit, which differs from the field order, so callers
     * must not pass the two booleans side by side.
     */
    public RowDataStatus(boolean detail, int rowIndex, boolean newEdit) {
        this.detail = detail;
        this.rowIndex = rowIndex;
        this.newEdit = newEdit;
    }
}
