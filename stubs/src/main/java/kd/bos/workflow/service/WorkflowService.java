/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.service;

import kd.bos.workflow.engine.task.TaskInfo;

public class WorkflowService {

    public Long getTaskIdByBusinessKeyAndUserId(String billId, Long userId) {
        return null;
    }

    public TaskInfo findTaskById(Long taskId) {
        return null;
    }
}
