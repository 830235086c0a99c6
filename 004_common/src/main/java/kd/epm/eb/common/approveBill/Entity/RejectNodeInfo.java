package kd.epm.eb.common.approveBill.Entity;

import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;

/**
 * The first node a workflow task can be rejected to, with the task, user, business key and reject
 * option needed to do it.
 */
public class RejectNodeInfo {
    private Long userId;
    private Long taskId;
    private String businessKey;
    private String rejectOptionNumber;
    private WFRejectNodesModel rejectNode;

    /**
     * A reject can only be done when there is a current task and a node to reject to.
     */
    public boolean isAvailable() {
        return rejectNode != null && taskId != null && taskId != 0L;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getRejectOptionNumber() {
        return rejectOptionNumber;
    }

    public void setRejectOptionNumber(String rejectOptionNumber) {
        this.rejectOptionNumber = rejectOptionNumber;
    }

    public WFRejectNodesModel getRejectNode() {
        return rejectNode;
    }

    public void setRejectNode(WFRejectNodesModel rejectNode) {
        this.rejectNode = rejectNode;
    }
}
