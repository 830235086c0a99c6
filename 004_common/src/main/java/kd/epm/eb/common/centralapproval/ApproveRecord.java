/*
 * Groups the approval entries of one central approval bill, identified by bill number and model,
 * with an id that starts at 0 until set. The entry list starts empty and the getter hands it out
 * as is, so callers can add entries through it.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 中央审批记录（eb_centralapprecord）：一张审批单据的各次审批。
 */
public class ApproveRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 记录id，未保存时为 0
     */
    private Long id = 0L;
    /**
     * 审批单据编码
     */
    private String billNo;
    /**
     * 体系
     */
    private Long model;
    /**
     * 审批记录分录
     */
    private List<ApproveRecordEntry> approveRecordEntries = new ArrayList<>(16);

    public ApproveRecord() {
    }

    /**
     * Leaves id at 0 and the entry list empty.
     */
    public ApproveRecord(String billNo, Long model) {
        this.billNo = billNo;
        this.model = model;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    /**
     * Returns the list itself, not a copy; setApproveRecordEntries replaces it and can leave it
     * null.
     */
    public List<ApproveRecordEntry> getApproveRecordEntries() {
        return approveRecordEntries;
    }

    public void setApproveRecordEntries(List<ApproveRecordEntry> approveRecordEntries) {
        this.approveRecordEntries = approveRecordEntries;
    }
}
