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

    /** Starts the bill's process on its operation (as its submit does): its approver gets a task for the bill. The
     * process follows the process model saved for the bill's entity (`wf_model`, as the host's designer saves it): its
     * approval node's number and name, the variables it declares; without one, its node has neither. */
    public static void tryTriggerProcess(String businessKey, String operation, String formId, Map variables) {
        Object approver = variables == null ? null : variables.get("approver");
        long userId = approver == null ? kd.bos.context.RequestContext.get().getCurrUserId() : Long.parseLong(String.valueOf(approver).replace("L", ""));
        abandonByBusienssKey(businessKey);
        TASKS.put(TASK_IDS.incrementAndGet(), new Object[] {businessKey, userId, formId, new java.util.Date()});
    }

    /** The process model saved for the entity, or null. */
    private static DynamicObject processModel(Object entity) {
        DynamicObject[] models = kd.bos.servicehelper.BusinessDataServiceHelper.load("wf_model", "entity,nodenumber,nodename,variables.name,variables.defaultvalue",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("entity", "=", String.valueOf(entity))});
        return models.length == 0 ? null : models[0];
    }

    /** The open task of the bill in a process its entity's saved process model designs, or null. */
    private static Map.Entry<Long, Object[]> taskOf(String businessKey) {
        for (Map.Entry<Long, Object[]> task : TASKS.entrySet()) {
            if (task.getValue()[0].equals(businessKey) && processModel(task.getValue()[2]) != null) {
                return task;
            }
        }
        return null;
    }

    /** The approval node of the task's process (its activity id the model's id, else the task's), as the process
     * model gives it, in its process (with the model's variables), followed by the process's end. */
    private static kd.bos.workflow.bpmn.model.AuditTask node(Map.Entry<Long, Object[]> task) {
        DynamicObject model = processModel(task.getValue()[2]);
        kd.bos.workflow.bpmn.model.Process process = new kd.bos.workflow.bpmn.model.Process();
        if (model != null) {
            for (DynamicObject variable : model.getDynamicObjectCollection("variables")) {
                process.getVariables().add(new kd.bos.workflow.bpmn.model.Variable(variable.getString("name"), variable.getString("defaultvalue")));
            }
        }
        kd.bos.workflow.bpmn.model.AuditTask node = new kd.bos.workflow.bpmn.model.AuditTask(String.valueOf(model == null ? task.getKey() : model.getPkValue()),
                model == null ? null : model.getString("nodenumber"), model == null ? null : model.getString("nodename"), process);
        kd.bos.workflow.bpmn.model.EndEvent end = new kd.bos.workflow.bpmn.model.EndEvent(node.getId() + "_end", null, null, process);
        kd.bos.workflow.bpmn.model.SequenceFlow flow = new kd.bos.workflow.bpmn.model.SequenceFlow(node, end);
        node.getOutgoingFlows().add(flow);
        end.getIncomingFlows().add(flow);
        return node;
    }

    /** The task's record: its node's name, its bill and its approver. */
    private static DynamicObject taskRecord(Map.Entry<Long, Object[]> task, kd.bos.workflow.bpmn.model.AuditTask node) {
        DynamicObject record = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("wf_task"));
        record.set("id", task.getKey());
        record.set("name", node.getName());
        record.set("entitynumber", task.getValue()[2]);
        record.set("businesskey", task.getValue()[0]);
        record.set("assignee", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(task.getValue()[1], "bos_user"));
        return record;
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
        if (taskId == null || !TASKS.containsKey(taskId)) {
            return null;
        }
        Map.Entry<Long, Object[]> task = new java.util.AbstractMap.SimpleEntry<>(taskId, TASKS.get(taskId));
        return new kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl("wf_approvalpage_bac", taskId, taskRecord(task, node(task)));
    }

    /** The approvers of the bill's process: none runs here. */
    public static List<Long> getApproverByBusinessKey(String businessKey) {
        return new java.util.ArrayList<>();
    }

    public static List<WFFlowElement> getProcessElements(DynamicObject dynamicObject, String operation) {
        return null;
    }

    /** The nodes of the bill's process window: none runs here. */
    public static List<Map<String, Object>> getProcessWindowRecords(String key) {
        return new java.util.ArrayList<>();
    }

    public static void rejectToInnerNode(Object taskId, Object userId, Object rejectOptionNumber, Object opinion, Object rejectToNodes, boolean value3, HashMap hashMap) {
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return null;
    }

    /** Ends the bill's process: its open tasks are gone. */
    public static void abandonByBusienssKey(String businessKey) {
        TASKS.values().removeIf(task -> task[0].equals(businessKey));
    }

    /** The bill's approval records: while its process (of a saved process model) runs, its node's open task, pending
     * with its approver; a process without a model keeps none. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        List<IApprovalRecordGroup> groups = new java.util.ArrayList<>();
        Map.Entry<Long, Object[]> task = taskOf(businessKey);
        if (task == null) {
            return groups;
        }
        kd.bos.workflow.bpmn.model.AuditTask node = node(task);
        DynamicObject assignee = taskRecord(task, node).getDynamicObject("assignee");
        java.util.Date created = (java.util.Date) task.getValue()[3];
        kd.bos.workflow.component.approvalrecord.IApprovalRecordItem item = new kd.bos.workflow.component.approvalrecord.IApprovalRecordItem() {
            public String getActivityId() { return node.getId(); }
            public String getActivityName() { return node.getName(); }
            public String getAssignee() { return assignee == null ? String.valueOf(task.getValue()[1]) : assignee.getString("name"); }
            public Object getUserStr() { return getAssignee(); }
            public Long getUserId() { return (Long) task.getValue()[1]; }
            public String getResult() { return " 待审核"; }
            public String getBusinessKey() { return businessKey; }
            public String getMessage() { return ""; }
            public String getTime() { return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created); }
            public Long getFormatTime() { return created.getTime(); }
        };
        groups.add(new IApprovalRecordGroup() {
            public List<kd.bos.workflow.component.approvalrecord.IApprovalRecordItem> getChildren() {
                return new java.util.ArrayList<>(List.of(item));
            }
        });
        return groups;
    }

    /** The next nodes of the bill's running process (of a saved process model): after its one approval node, the
     * process's end. */
    public static List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String key) {
        List<Map<String, Object>> next = new java.util.ArrayList<>();
        Map.Entry<Long, Object[]> task = taskOf(key);
        if (task != null) {
            Map<String, Object> nextNode = new HashMap<>();
            nextNode.put("nextNode", node(task).getOutgoingFlows().get(0).getTargetFlowElement());
            next.add(nextNode);
        }
        return next;
    }

    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] values) {
        return null;
    }

    public static void viewFlowchart(String pageId, Long value) {
    }
}
