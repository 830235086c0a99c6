/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.task.TaskInfo;

public class WorkflowServiceHelper {

    /** The open tasks of the processes started here, by task id: the bill's business key and the approver. No process
     * engine runs: a process is one approval node, its approver the variable `approver` of the trigger (a user id, as
     * the submitter configures it), else the user who triggers it. */
    private static final Map<Long, Object[]> TASKS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicLong TASK_IDS = new java.util.concurrent.atomic.AtomicLong(7000000L);

    /** Starts the bill's process on its operation (as its submit does): its approver gets a task for the bill. */
    public static void tryTriggerProcess(String value, String value2, String formId, Map variables) {
        Object approver = variables == null ? null : variables.get("approver");
        long userId = approver == null ? kd.bos.context.RequestContext.get().getCurrUserId() : Long.parseLong(String.valueOf(approver).replace("L", ""));
        abandonByBusienssKey(value);
        TASKS.put(TASK_IDS.incrementAndGet(), new Object[] {value, userId});
    }

    public static boolean inProcess(String businessKey) {
        return false;
    }

    /** The process status of each bill in a process: none runs here, so no bill has one. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] values) {
        return new HashMap<>();
    }

    /** The user's open task on the bill, or null. */
    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        for (Map.Entry<Long, Object[]> task : TASKS.entrySet()) {
            if (task.getValue()[0].equals(businessKey) && task.getValue()[1].equals(userId)) {
                return task.getKey();
            }
        }
        return null;
    }

    /** An open task: handled on the host's approval page. */
    public static TaskInfo findTaskById(Long taskId) {
        return taskId == null || !TASKS.containsKey(taskId) ? null : new TaskInfo("wf_approvalpage_bac", taskId);
    }

    /** The approvers of the bill's process: none runs here. */
    public static List<Long> getApproverByBusinessKey(String businessKey) {
        return new java.util.ArrayList<>();
    }

    public static List<WFFlowElement> getProcessElements(DynamicObject dynamicObject, String value) {
        return null;
    }

    /** The nodes of the bill's process window: none runs here. */
    public static List<Map<String, Object>> getProcessWindowRecords(String key) {
        return new java.util.ArrayList<>();
    }

    public static void rejectToInnerNode(Object taskId, Object userId, Object rejectOptionNumber, Object value, Object value2, boolean value3, HashMap hashMap) {
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return null;
    }

    /** Ends the bill's process: its open tasks are gone. */
    public static void abandonByBusienssKey(String value) {
        TASKS.values().removeIf(task -> task[0].equals(value));
    }

    /** The bill's approval records: none, no process runs here. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return new java.util.ArrayList<>();
    }

    /** The next user task nodes of the bill's process: none runs here. */
    public static List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String key) {
        return new java.util.ArrayList<>();
    }

    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] values) {
        return null;
    }

    public static void viewFlowchart(String pageId, Long value) {
    }
}
