/*
 * Carries a bill number, current node, user id and unique key for one mutex lock record, filled
 * either field by field after the no-arg constructor or all at once by the four-argument one.
 */
package kd.epm.eb.common.centralapproval;

public class MutexLockInfo {
    private String billNo;
    private String curNode;
    private Long userId;
    private String uniqueKey;


    public String getBillNo() {
        return billNo;
    }

    public String getCurNode() {
        return curNode;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public MutexLockInfo() {
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setCurNode(String curNode) {
        this.curNode = curNode;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    /**
     * Without equals or hashCode overrides, two instances with equal fields still compare as
     * different objects.
     */
    public MutexLockInfo(String billNo, String curNode, Long userId, String uniqueKey) {
        this.billNo = billNo;
        this.curNode = curNode;
        this.userId = userId;
        this.uniqueKey = uniqueKey;
    }
}
