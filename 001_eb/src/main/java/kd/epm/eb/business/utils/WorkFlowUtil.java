/*
 * Wraps workflow engine calls for approval bills: finding the current user's task on a bill,
 * listing the nodes a reject may return to, picking the earliest of them in flow order, rejecting
 * to it and completing the task, jumping to the first or last node, and abandoning process
 * instances with a background retry. Flow order comes from getWFlowNodes, which walks the process
 * graph breadth-first from the first user task returned for the "submit" operation;
 * getFirstRejectNode, selFlowSignNodes and dumpToSubmitOrEnd all rely on that order. Several
 * engine calls go through invokeWFService, which dispatches by method name to the "wf"
 * IWorkflowService and casts the result to whatever type the caller expects. Task lookups act for
 * the user returned by UserUtils.getUserId().
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFEngineException;
import kd.epm.eb.business.centralapproval.CentralAppThreadManager;
import kd.epm.eb.common.approveBill.Entity.RejectNodeInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * @Description: 流程相关
 */
public class WorkFlowUtil {

    private final static Log log = LogFactory.getLog(WorkFlowUtil.class);

    /**
     * 数据建模流程，获取拒绝位置
     */
    public static WFRejectNodesModel getFirstRejectNode(Long billId) {
        // Picks the reject target that comes earliest in getWFlowNodes order rather than in the
        // engine's own list order. The bill is always loaded as eb_approvebill here, whatever form
        // the caller uses. Null when the user has no task, there is no reject option, no reject
        // nodes exist, or none of them appears in the walked graph.
        List<WFRejectNodesModel> rejectNodes = getRejectNodes(billId);// 可回退的节点
        WFRejectNodesModel firstNode = null;
        if (CollectionUtils.isNotEmpty(rejectNodes)) {
            List<WFFlowElement> wFlowNodes = getWFlowNodes("eb_approvebill", billId);
            if (CollectionUtils.isNotEmpty(wFlowNodes)) {
                // Collectors.toMap throws IllegalStateException if two reject nodes share an item
                // id.
                Map<String, WFRejectNodesModel> wfRejectNodesModelMap = rejectNodes.stream().collect(Collectors.toMap(WFRejectNodesModel::getItemId, obj -> obj));
                // Example: walk order [submit, A, B] with reject nodes {B, A} returns A, because A
                // is met first.
                for (WFFlowElement node : wFlowNodes) {
                    firstNode = wfRejectNodesModelMap.get(node.getId());
                    if (firstNode != null) {
                        break;
                    }
                }
            }
        }
        return firstNode;
    }

    /**
     * 获取流程节点
     *
     * @param: formKey
     * @param: billId
     * @return: java.util.List<kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement>
     */
    public static List<WFFlowElement> getWFlowNodes(String formKey, Long billId) {
        // Returns an empty list when the engine gives no elements for "submit" or none of them is
        // a user task.
        List<WFFlowElement> allNodes = new ArrayList<>();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billId, formKey);
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(dynamicObject, "submit");
        WFFlowElement submitNode = null;
        if(elements != null) {
            for (WFFlowElement element : elements) {
                // The first WFUserTask in the element list is treated as the submit node and
                // becomes the root of the walk.
                if (element instanceof WFUserTask) {
                    submitNode = element;
                    break;
                }
            }
        }
        if (submitNode != null) {
            //组织上级的数据
            Map<String, List<WFFlowElement>> parentMap = new HashMap<>();
            Set<String> nodeIds = new HashSet<>(16);
            selParentMap(parentMap, nodeIds, submitNode);
            //1.递归收集全部的节点ID
            allNodes.add(submitNode);
            int index = 0;
            List<WFFlowNode> nextNodes;
            // The visited set is reset so the main walk starts fresh from the submit node.
            nodeIds.clear();
            nodeIds.add(submitNode.getId());
            // Breadth-first walk over the growing allNodes list; index trails the list end, so the
            // loop stops once no new node was appended. The submit node is in nodeIds, so a
            // branch looping back to it does not append it a second time.
            do {
                submitNode = allNodes.get(index++);
                nextNodes = submitNode.getNextNodes();
                if (nextNodes != null) {
                    for (WFFlowElement childNode : nextNodes) {
                        if (nodeIds.add(childNode.getId())) {
                            // With threshold 1, only a node with two or more recorded parents
                            // pulls in its unvisited parents, and they are appended before it.
                            // Example: A->C and B->C, C reached through A first: B is appended
                            // ahead of C, so a join node follows all of its incoming branches.
                            addParentNode(parentMap, allNodes, nodeIds, childNode, 1);
                            allNodes.add(childNode);
                        }
                    }
                }
            } while (index < allNodes.size());
        }
        return allNodes;
    }

    /**
     * checkSign is the parent-count threshold: 1 for the top-level call (merge nodes only), 0 in
     * recursion (any recorded parent). Each unvisited parent first has its own unvisited ancestors
     * appended, so ancestors precede descendants; nodes appended here are still expanded later by
     * the breadth-first loop, and nodeIds prevents repeats and ends cycles.
     */
    private static void addParentNode(Map<String, List<WFFlowElement>> parentMap, List<WFFlowElement> allNodes,
                                      Set<String> nodeIds, WFFlowElement node, int checkSign) {
        List<WFFlowElement> parentNodes = parentMap.get(node.getId());
        if (parentNodes != null && parentNodes.size() > checkSign) {
            for (WFFlowElement pNode : parentNodes) {
                if (nodeIds.add(pNode.getId())) {
                    addParentNode(parentMap, allNodes, nodeIds, pNode, 0);
                    allNodes.add(pNode);
                }
            }
        }
    }


    /**
     * Depth-first pass that adds parentNode to the parent list of every child on every edge it
     * follows, even when the child was already seen, so merge nodes collect all of their
     * predecessors; recursion continues only on a child's first visit, which ends cycles.
     */
    private static void selParentMap(Map<String, List<WFFlowElement>> parentMap, Set<String> nodeIds, WFFlowElement parentNode) {
        if (null != parentNode) {
            List<WFFlowNode> nextNodes = parentNode.getNextNodes();
            if (CollectionUtils.isNotEmpty(nextNodes)) {
                for (WFFlowNode childNode : nextNodes) {
                    parentMap.computeIfAbsent(childNode.getId(), key -> new ArrayList<>()).add(parentNode);
                    if (nodeIds.add(childNode.getId())) {
                        selParentMap(parentMap, nodeIds, childNode);
                    }
                }
            }
        }
    }

    /**
     * 获取当前任务的拒绝决策页面的拒绝节点
     *
     * @param billId 数据模型id
     * @return 可拒绝的节点
     */
    public static List<WFRejectNodesModel> getRejectNodes(Long billId) {
        // The business key is the bill id as text; an empty list comes back when the user has no
        // task on it (null or 0) or the task has no reject option.
        String businessKey = String.valueOf(billId);
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, UserUtils.getUserId());
        if (taskId == null || taskId == 0)
            return new ArrayList<>(1);

        String rejectOptionNumber = getRejectOptionNumber(taskId);
        if (StringUtils.isEmpty(rejectOptionNumber)) {
            return new ArrayList<>(1);
        }
        List<WFRejectNodesModel> rejectNodeList = getRejectNodes(taskId, rejectOptionNumber);
        return rejectNodeList;
    }


    /**
     * 获取当前任务的拒绝决策选项编码
     *
     * @param taskId id
     * @return java.lang.String
     */
    public static String getRejectOptionNumber(Long taskId) {
        // With no decision options at all the constant "Reject" is used; otherwise the number of
        // the first option whose audit type is "reject"; null when options exist but none of them
        // is a reject.
        List<WFDecisionOption> options = invokeWFService("getApprovalDecisionOptions", taskId);
        if (options.size() == 0)
            return "Reject";
        for (WFDecisionOption option : options) {
            String auditType = option.getAuditType();
            if ("reject".equals(auditType))
                return option.getNumber();
        }
        return null;
    }

    /**
     * Resolves the current user's task, reject option and earliest reject node for the bill, then
     * rejects to that node.
     */
    public static void reject2FirstEnableNode(Long billId) {
        RejectNodeInfo firstRejectNodeInfo = getFirstRejectNodeInfo(billId);
        reject2FirstEnableNode(firstRejectNodeInfo);
    }

    /**
     * 驳回至第一个可用的驳回节点
     *
     * @param firstRejectNodeInfo
     */
    public static void reject2FirstEnableNode(RejectNodeInfo firstRejectNodeInfo) {
        // nextNodeId carries the chosen reject target into the completeTask call below.
        Map<String, Object> variables = new HashMap<>(16);
        // Nothing happens when the info is missing or reports itself unavailable.
        if (firstRejectNodeInfo == null || !firstRejectNodeInfo.isAvailable()) {
            return;
        }
        variables.put("nextNodeId", firstRejectNodeInfo.getRejectNode().getItemId());
        // The reject moves the flow first, then the task is completed at the node id read from the
        // task afterwards. A failure in either step is logged and passed on to the caller.
        try {
            // 驳回
            WorkflowServiceHelper.rejectToInnerNode(firstRejectNodeInfo.getTaskId(), firstRejectNodeInfo.getUserId(),
                    firstRejectNodeInfo.getRejectOptionNumber(), firstRejectNodeInfo.getRejectOptionNumber(), Collections.singletonList(firstRejectNodeInfo.getRejectNode().getItemId()), false, new HashMap<>(16));
            // 处理流程
            completeTask(firstRejectNodeInfo.getBusinessKey(), getCurNodeId(firstRejectNodeInfo.getTaskId()), firstRejectNodeInfo.getUserId(), firstRejectNodeInfo.getRejectOptionNumber(), ResManager.loadKDString("驳回", "WorkFlowUtil_0", "epm-eb-business"), false, variables);
        } catch (Throwable e) {
            log.error("reject2FirstEnableNode", e);
            throw e;
        }
    }

    /**
     * 获取第一个可驳回节点的驳回信息
     *
     * @return: kd.epm.eb.common.approveBill.Entity.RejectNodeInfo
     */
    public static RejectNodeInfo getFirstRejectNodeInfo(Long billId) {
        // The info is always returned; the reject option and reject node stay unset when not
        // found, and taskId may be null. getFirstRejectNode repeats the task and option lookup on
        // its own.
        RejectNodeInfo nodeInfo = new RejectNodeInfo();
        // 获取当前操作人id
        String businessKey = String.valueOf(billId);
        Long userId = UserUtils.getUserId();

        // 拿到当前taskId
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
        nodeInfo.setUserId(userId);
        nodeInfo.setTaskId(taskId);
        nodeInfo.setBusinessKey(businessKey);
        // 获取驳回页面绑定的驳回id
        String rejectOptionNumber = getRejectOptionNumber(taskId);
        if (StringUtils.isNotEmpty(rejectOptionNumber)) {
            nodeInfo.setRejectOptionNumber(rejectOptionNumber);
        }
        WFRejectNodesModel firstRejectNode = getFirstRejectNode(billId);
        if (firstRejectNode != null) {
            nodeInfo.setRejectNode(firstRejectNode);
        }
        return nodeInfo;
    }

    /**
     * 获取当前节点id
     *
     * @param: taskId
     * @return: java.lang.String
     */
    public static String getCurNodeId(Long taskId) {
        // Null or 0 gives the empty string without asking the engine.
        if (taskId == null || taskId == 0) {
            return "";
        }
        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
        return getCurNodeId(taskInfo);
    }

    /**
     * 获取当前节点id
     *
     * @param: taskInfo
     * @return: java.lang.String
     */
    public static String getCurNodeId(TaskInfo taskInfo) {
        String curNodeId = "";
        // The node id is read only from a TaskEntityImpl's backing DynamicObject field
        // taskdefinitionkey; null or any other TaskInfo implementation yields "".
        if (taskInfo instanceof TaskEntityImpl) {
            TaskEntityImpl taskEntity = (TaskEntityImpl) taskInfo;
            DynamicObject dynamicObject = taskEntity.getDynamicObject();
            curNodeId = dynamicObject.getString("taskdefinitionkey");
        }
        return curNodeId;
    }


    /**
     * 停止流程实例
     *
     * @param: businessKeys
     * @return: void
     */
    public static void stopWorkFlowProcess(final Collection<String> businessKeys) {
        // For each key whose process instance id is non-zero and still in process, abandon it at
        // once; a WFEngineException hands that key to a background retry, while any other
        // exception ends the loop and reaches the caller.
        if (businessKeys == null || businessKeys.size() == 0) {
            return;
        }
        for (final String businessKey : businessKeys) {
            Long processId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(businessKey);
            if (processId != null && processId != 0 && WorkflowServiceHelper.inProcess(businessKey)) {
                try {
                    WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                } catch (WFEngineException e) {
                    log.info(" --- stop workflow process(businessKey): " + businessKey);
                    createCancelWorkFlowProcessThread(businessKey);
                }
            }
        }
    }

    /**
     * 启动线程，60s后取消工作流实例
     */
    private static void createCancelWorkFlowProcessThread(String businessKey) {
        // The calling request context is captured here so the pooled thread can restore it before
        // it calls the engine.
        RequestContext context = RequestContextCreator.createForThreadPool();
        //获取线程池
        ExecutorService centralAppProPool = CentralAppThreadManager.getCentralAppProPool();
        CancelWorkFlow cancelWorkFlow = new CancelWorkFlow(context, businessKey);
        //线程池中添加循环逻辑
        centralAppProPool.submit(cancelWorkFlow);
    }

    /**
     * 停止流程实例线程（目前最多会执行15分钟）
     */
    static class CancelWorkFlow implements Runnable {
        /**
         * Context to restore on the worker thread and the business key to abandon; both are fixed
         * at construction.
         */
        private RequestContext context = null;
        private String key = null;

        public CancelWorkFlow(RequestContext context, String key) {
            this.context = context;
            this.key = key;
        }

        @Override
        public void run() {
            // An empty key ends the task before the context is restored.
            if (StringUtils.isEmpty(key)) return;
            log.info(" --- workflow cancel process start: Thread ---> " + Thread.currentThread().getId() + " businessKey ---> " + key);
            int index = 0;
            // 初始化线程RequestContext
            RequestContextCreator.restoreForThreadPool(context);
            boolean continueAbandon = true;
            while (continueAbandon) {
                try {
                    // Each attempt waits a minute first, so the first retry happens about sixty
                    // seconds after the failure.
                    Thread.sleep(60 * 1000L);
                    index++;
                    WorkflowServiceHelper.abandonByBusienssKey(key);
                    continueAbandon = false;
                    log.info(" --- cancel workflow process successful(businessKey): " + key);
                } catch (InterruptedException | WFEngineException e) {
                    if (e instanceof WFEngineException) {
                        // index counts attempts; after the 15th engine failure (about fifteen
                        // minutes) the loop gives up. An interruption ends the loop at once and
                        // logs only the message.
                        if (index >= 15) {
                            continueAbandon = false;
                        }
                        log.info(" --- continue to cancel workflow process(businessKey): " + key);
                    } else {
                        continueAbandon = false;
                        log.info(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 获取所有的可拒绝节点
     *
     * @param taskId
     * @param decisionOptionNumber
     * @return
     */
    public static List<WFRejectNodesModel> getRejectNodes(Long taskId, String decisionOptionNumber) {
        // Asks the engine which nodes this task can be rejected to under the given decision
        // option.
        return invokeWFService("getRejectNodes", taskId, decisionOptionNumber);
    }

    /**
     * 完成待办
     *
     * @param businessKey     业务主键
     * @param nodeId          流程图的节点id
     * @param userId          执行人id
     * @param decOptionNumber 决策选项编码。如同意、不同意
     * @param auditMessage    审核说明
     * @param checkUser       是否校验用户
     * @param variables       流程变量
     */
    public static void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber,
                                    String auditMessage, boolean checkUser,
                                    Map<String, Object> variables) {
        // Passes all arguments straight through to the engine's completeTask in this order.
        invokeWFService("completeTask", businessKey, nodeId, userId, decOptionNumber, auditMessage,
                checkUser, variables);
    }

    public static String batchAgreeTaskWithUserId(String taskIds, ILocaleString opinion, Long userId) {
        // Task ids are passed as one string and the engine's reply is returned as a string.
        return invokeWFService("batchAgreeTaskWithUserId", taskIds, opinion, userId);
    }

    public static <T> T invokeWFService(String method, Object... paramsVal) {
        // The cast is unchecked: the result is typed by the caller's assignment, so a mismatch
        // only shows up as a ClassCastException where the value is used.
        return (T) DispatchServiceHelper.invokeBOSService("wf", "IWorkflowService", method, paramsVal);
    }

    /**
     * 收集当前节点之前和之后的节点编码
     */
    public static void selFlowSignNodes(String formKey, Long billId, String currentNodeNumber, boolean addCurrNode2Next, Set<String> preNodeNumbers, Set<String> nextNodeNumbers) {
        // Splits getWFlowNodes order at the first node whose number matches: earlier nodes go to
        // preNodeNumbers, later ones to nextNodeNumbers, and the matching node joins
        // nextNodeNumbers only when addCurrNode2Next is set. Example: order [S, A, B, C], current
        // B gives pre {S, A}, next {C}, plus B with the flag. Either set may be null to skip it.
        if (StringUtils.isEmpty(currentNodeNumber) || (preNodeNumbers == null && nextNodeNumbers == null)) return;
        List<WFFlowElement> wFlowNodes = getWFlowNodes(formKey, billId);
        boolean begin = false;
        for (WFFlowElement flowElement : wFlowNodes) {
            if (!begin) {
                if (flowElement.getNumber().equals(currentNodeNumber)) {
                    begin = true;
                    if (addCurrNode2Next && nextNodeNumbers != null) {
                        nextNodeNumbers.add(flowElement.getNumber());
                    }
                } else {
                    if (preNodeNumbers != null)
                        preNodeNumbers.add(flowElement.getNumber());
                }
            } else {
                if (nextNodeNumbers != null)
                    nextNodeNumbers.add(flowElement.getNumber());
            }
        }
        // If the current node was never found, every node landed in the pre set, so it is emptied;
        // the next set receives nothing in that case.
        if (!begin && preNodeNumbers != null) {
            preNodeNumbers.clear();
        }
    }

    /**
     * Moves the current user's task on the bill to the first node (the submit node) or to the last
     * node in getWFlowNodes order; returns quietly when there are no flow nodes or no task is
     * found.
     */
    public static void dumpToSubmitOrEnd(String formKey, Long billId, boolean toEnd) {

        String businessKey = String.valueOf(billId);
        Long userId = UserUtils.getUserId();
        List<WFFlowElement> wFlowNodes = getWFlowNodes(formKey, billId);
        if(CollectionUtils.isEmpty(wFlowNodes)){
            return;
        }
        TaskInfo taskInfo;
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
        String targetNodeId = null;
        if(toEnd){// 跳转到最后一个节点
            // The last node in walk order, which is whatever the breadth-first walk appended last.
            targetNodeId = wFlowNodes.get(wFlowNodes.size() -1).getId();
        }else {// 跳转到提交节点
            targetNodeId = wFlowNodes.get(0).getId();
        }
        taskInfo = WorkflowServiceHelper.findTaskById(taskId);
        if(taskInfo == null){
            return;
        }
        String curNodeId = WorkFlowUtil.getCurNodeId(taskInfo);
        Long flowProcessId = taskInfo.getProcessInstanceId();
        // The jump works on the task's process instance and moves it from the task's current node
        // to the target.
        WorkFlowUtil.invokeWFService("jumpToNode",flowProcessId, targetNodeId, curNodeId);
    }
    /**
     *描述每一个节点中进行处理的人、处理的时间、使用的决策、留言内容等信息，以及哪些代办人未处理。
     * @param businessKey
     * @return
     */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        // An empty or "0" key returns an empty mutable list without calling the engine.
        if (StringUtils.isEmpty(businessKey) || "0".equals(businessKey)) {
            return Lists.newArrayList();
        }
        return WorkflowServiceHelper.getAllApprovalRecord(businessKey);
    }
}
