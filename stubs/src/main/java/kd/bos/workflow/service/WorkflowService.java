/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.service;

import kd.bos.workflow.engine.task.TaskInfo;

public class WorkflowService {

    public Long getTaskIdByBusinessKeyAndUserId(String billId, Long userId) {
        return kd.bos.servicehelper.workflow.WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(billId, userId);
    }

    public TaskInfo findTaskById(Long taskId) {
        return kd.bos.servicehelper.workflow.WorkflowServiceHelper.findTaskById(taskId);
    }
}
