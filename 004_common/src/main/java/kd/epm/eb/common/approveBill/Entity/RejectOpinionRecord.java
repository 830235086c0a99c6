package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

/**
 * One reject opinion of a report process: when, by whom, at which node, and whether the reject went
 * back to the report itself.
 */
public class RejectOpinionRecord {
    private Date time;
    private boolean rejectOnReport = false;
    private String opinion;
    private String nodeId;
    private Long userId;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public boolean isRejectOnReport() {
        return rejectOnReport;
    }

    public void setRejectOnReport(boolean rejectOnReport) {
        this.rejectOnReport = rejectOnReport;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
