/*
 * Holds the values one bill is sorted by in the group issue flow: its group organization id, its
 * creation date and the position of that organization in the sort list, along with the bill object
 * itself.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description:
 * 此类用于集团下发流排序
 * 暂时需求是
 *      ->按集团组织节点排序（我的集团单据中可以配置集团组织中，根据集团单据上组织的顺序，决定单据的顺序）
 *      ->下发时间排序
 */
public class CentralBillSortInfo {
    /**
     * 集团组织Id
     */
    private Long centralOrgId;

    /**
     * 单据创建时间
     */
    private Date createDate;

    /**
     * 集团orgId在排序列表中的序号
     */
    private int centralOrgSortVal;

    private DynamicObject billObj;

    public CentralBillSortInfo(Long centralOrgId, Date createDate, DynamicObject billObj) {
        this.centralOrgId = centralOrgId;
        this.createDate = createDate;
        this.billObj = billObj;
    }

    /**
     * The constructor leaves the sort value at 0, so this must be called before sorting, or
     * getCentralOrgSortVal returns 0 for every entry.
     */
    public void setCentralOrgSortVal(int centralOrgSortVal) {
        this.centralOrgSortVal = centralOrgSortVal;
    }

    public Long getCentralOrgId() {
        return centralOrgId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public int getCentralOrgSortVal() {
        return centralOrgSortVal;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }
}
