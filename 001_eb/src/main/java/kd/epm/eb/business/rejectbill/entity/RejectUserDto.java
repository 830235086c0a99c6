/*
 * Collects what is shown for one candidate handler: user id, approval node name, approving
 * organisation, approval category and bill number as plain values, plus a set of plan codes that
 * only grows. Scalar fields are set through setters; plan codes are added one at a time or in
 * bulk.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * 可选的拒绝处理人：用户、审批节点、审批组织、审批分类、审批单号及审批编码
 */
public class RejectUserDto {

    private Long userId;

    private String approveNodeName;

    private String approveOrg;

    private String approveClassify;

    private String billNo;

    /**
     * Starts empty; as a HashSet it stores a repeated code once, and its iteration order is not
     * the insertion order.
     */
    private Set<String> planCodeSet = new HashSet<>(4);

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getApproveNodeName() {
        return approveNodeName;
    }

    public void setApproveNodeName(String approveNodeName) {
        this.approveNodeName = approveNodeName;
    }

    public String getApproveOrg() {
        return approveOrg;
    }

    public void setApproveOrg(String approveOrg) {
        this.approveOrg = approveOrg;
    }

    public String getApproveClassify() {
        return approveClassify;
    }

    public void setApproveClassify(String approveClassify) {
        this.approveClassify = approveClassify;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * Returns the live set, so callers can change it directly.
     */
    public Set<String> getPlanCodeSet() {
        return planCodeSet;
    }

    /**
     * No null check; HashSet accepts a single null element.
     */
    public void addPlanCodeSet(String planCode) {
        planCodeSet.add(planCode);
    }

    /**
     * A null set adds nothing.
     */
    public void addaAllPlanCodeSet(Set<String> planCodes) {
        if (planCodes != null) {
            planCodeSet.addAll(planCodes);
        }
    }
}
