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

    public static void tryTriggerProcess(String value, String value2, String formId, Map variables) {
    }

    public static boolean inProcess(String businessKey) {
        return false;
    }

    /** The process status of each bill in a process: none runs here, so no bill has one. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] values) {
        return new HashMap<>();
    }

    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        return null;
    }

    public static TaskInfo findTaskById(Long taskId) {
        return null;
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

    public static void abandonByBusienssKey(String value) {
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
