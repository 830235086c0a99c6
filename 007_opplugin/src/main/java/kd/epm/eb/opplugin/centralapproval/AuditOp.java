/*
 * Handles workflow operations on a central approval bill before the operation's transaction
 * starts. A reject is cancelled with a message. An agree finds the current workflow node, works
 * out which approval plans the current user qualifies for, and appends an approval-record entry.
 * It then saves the approve bill, its linked "eb_bgapplybill" application bills and the record in
 * one transaction. An approval-end step only marks the linked application bills approved. Whether
 * the incoming entity's type has a "model" property decides both how the approve bill is obtained
 * and how plans are resolved.
 */
package kd.epm.eb.opplugin.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * description: 集中审批单据操作
 */
public class AuditOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(AuditOp.class);

    /**
     * Dispatches on the operation key; any key other than the three handled here passes through
     * untouched.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (key) {
            case "auditback": {//驳回
                // Cancelling here stops the reject before any data is written.
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("预算申报审批单不支持驳回，请使用表单上的驳回调整", "AuditOp_14", "epm-eb-opplugin"));
                break;
            }
            case "auditpass": {//同意
                // "0" is the approve status stored on the new record entry for an agree.
                saveApproveRecord(dataEntities, "0");
                break;
            }
            case "auditend": {//审批结束
                updateAptOrColBillStatus(dataEntities);
                break;
            }
        }
    }

    /**
     * A bill in CANCEL status counts as voided and cannot be approved.
     */
    private boolean isWasteBill(ApproveBill approveBill) {
        return AppBillStatusEnum.CANCEL == approveBill.getBillStatus();
    }

    //保存审批人事件
    private void saveApproveRecord(DynamicObject[] dataEntities, String status) {
        // Only the first entity is used from here on; its id serves as the approve bill key and as
        // the workflow business key.
        if (dataEntities == null || dataEntities.length == 0) {
            throw new KDBizException(ResManager.loadKDString("获取审批单据信息失败。", "AuditOp_7", "epm-eb-opplugin"));
        }
        //审批单单据体创建或是保存时，model没有存值，审批单据头是保存时，model是有值的，可根据model分为不同单据类型
        boolean isBatchApprove = isBatchApprove(dataEntities[0]);
        // User and time are read once so the record entry, the bill auditor and the application
        // bills all carry the same values.
        Long usrId = CentralAppBillService.getInstance().getUserId();
        Date time = TimeServiceHelper.now();
        Long pkId = dataEntities[0].getLong("id");
        ApproveBillUtil ins = ApproveBillUtil.getInstance();
        // When the entity type lacks "model" (batch approve), the stored bill is loaded by id;
        // otherwise the bill is built from the passed entity itself.
        ApproveBill approveBill = isBatchApprove ? ins.getApproveBill(new QFilter("id", "=", pkId)) : ins.createApproveBill(dataEntities[0]);
        if (isWasteBill(approveBill)) {
            throw new KDBizException(ResManager.loadKDString("不能审批已作废的单据！", "AuditOp_10", "epm-eb-opplugin"));
        }
        //获取审批节点
        Map<String, String> nodeInfos = getCurrentNodeInfos(pkId);
        // An empty map means the operation carried no task id, so the agree records and saves
        // nothing.
        if(nodeInfos.size() == 0){
            return;
        }
        // Only the branch of getCurrentNodeInfos that runs inside a workflow command context fills
        // "number"; outside it curNodeNumber is null.
        String curNodeNumber = nodeInfos.get("number");
        //获取方案
        String plan = getPlanInfos(approveBill, curNodeNumber, usrId, isBatchApprove);
        String billNo = approveBill.getBillNo();
        // An existing record for the bill number is reused, so the new entry is appended to prior
        // history; otherwise a fresh record keyed by bill number and model is started.
        ApproveRecord approveRecord = ApproveRecordUtil.getInstance().getApproveRecord(billNo);
        if (approveRecord == null) {
            approveRecord = new ApproveRecord(billNo, approveBill.getModel());
        }
        List<ApproveRecordEntry> approveRecordEntries = approveRecord.getApproveRecordEntries();
        //设置审批历史
        setCentralAppRecEntity(approveRecordEntries, plan, usrId, nodeInfos.get("name"), status, time);
        //保存信息
        try (final TXHandle tx = TX.required("updateRecordAndBill")) {
            try {
                if (isBatchApprove) {
                    // Only batch approve writes the resolved plans back into the bill's per-user
                    // plan map; the non-batch path read its plans from that map. The change is
                    // persisted by the bill save in saveApproveStatus.
                    updateProcessPlan(approveBill, plan, usrId);
                }
                saveApproveStatus(approveBill, nodeInfos, usrId, time);
                ApproveRecordUtil.getInstance().saveApproveRecord(Collections.singleton(approveRecord));
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /***
     * description: 更新审批单流程方案
     * @param approveBill
     * @param plan
     * @param usrId
     */
    private void updateProcessPlan(ApproveBill approveBill, String plan, Long usrId) {
        // The plan string is comma-joined plan numbers. Example: the map holds {7:{A}} and plan
        // "A,B" arrives for user 7. The sets differ, so the map becomes {7:{A,B}}. If user 7
        // already had exactly {A,B}, the bill is left unchanged.
        Map<Long, Set<String>> centralProcessPlan = approveBill.getCentralProcessPlan();
        Map<Long, Set<String>> planMap_new = new HashMap<>(16);
        Set<String> curPlans = new HashSet<>(Arrays.asList(plan.split(",")));
        if (centralProcessPlan != null && centralProcessPlan.size() != 0) {
            // computeIfAbsent puts an empty set for a first-time approver into the existing map
            // before the union is copied into the new map.
            Set<String> plans = centralProcessPlan.computeIfAbsent(usrId, k -> new HashSet<>(16));
            //该审批人已存在的方案是否与当前方案一致，一致单据不更新
            if (plans.containsAll(curPlans) && curPlans.containsAll(plans)) {
                return;
            }
            plans.addAll(curPlans);
            planMap_new.putAll(centralProcessPlan);
        } else {
            planMap_new.put(usrId, curPlans);
        }
        approveBill.setCentralProcessPlan(planMap_new);
    }

    /**
     * description: 是否是批量审批
     *
     * @param approveBill
     * @return java.lang.Boolean
     */
    private Boolean isBatchApprove(DynamicObject approveBill) {
        // True when the entity's type has no "model" property, which marks a bill that must be
        // reloaded by id.
        return approveBill.getDynamicObjectType().getProperty("model") == null;
    }

    private void saveApproveStatus(ApproveBill approveBill, Map<String, String> nodeInfos, Long usrId, Date time) {

        // The bill becomes AUDITED only when the next node is an end event. Auditor, audit date
        // and the cleared current node are set on every agree.
        boolean isEnd = isNextNodeEnd(nodeInfos);
        approveBill.setAuditDate(time);
        approveBill.setAuditor(usrId);
        if (isEnd) {
            approveBill.setBillStatus(AppBillStatusEnum.AUDITED);
        }
        approveBill.setCurNode("");
        // The approve bill is saved before its application bills are updated; both run inside the
        // caller's transaction.
        ApproveBillUtil.getInstance().save(Collections.singleton(approveBill));
        setAppOrColBillApprovePass(approveBill, usrId, time, isEnd, false);
    }

    /**
     * description: 获取方案
     */
    private String getPlanInfos(ApproveBill approveBill, String curNode, Long userId, boolean isBatchApprove) {
        String plan = null;
        //获取预算审批单对应的申请单，从而获取预算审批单对应的审批方案
        if (isBatchApprove) {
            //获取预算申报审批-审批关联的审批方案信息
            String planObjs = ApprovePlanUtil.getInstance().getPlanByWorkFlow(String.valueOf(approveBill.getId()), curNode);
            //是否满足审批条件
            List<ApprovePlan> planList = getPlan(approveBill, planObjs, userId);
            // Passing the filtered list makes getPlanInfos skip its own lookup. An empty list,
            // where the user approves no plan, raises an error there.
            plan = getPlanInfos(planList, null, approveBill.getModel());
        } else {
            Map<Long, Set<String>> planMap = approveBill.getCentralProcessPlan();
            if (planMap == null || planMap.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("审批方案信息为空。", "AuditOp_9", "epm-eb-opplugin"));
            }
            // Plan numbers recorded for this user; a user with no entry yields null, which goes on
            // to the number lookup.
            Set<String> planSet = planMap.get(userId);
            plan = getPlanInfos(null, planSet, approveBill.getModel());
        }
        return plan;
    }

    /**
     * description: 获取审批方案，判断是否满足审批条件
     *
     * @param approveBill
     * @param planObj
     * @param userId
     * @return java.util.List<kd.epm.eb.common.centralapproval.ApprovePlan>
     */
    private List<ApprovePlan> getPlan(ApproveBill approveBill, String planObj, Long userId) {
        List<ApprovePlan> retPlan = new ArrayList<>(16);
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        // For each plan, approver ids come from its central schemes when it is multi-level.
        // Otherwise they come from resolving each approver type against the bill. Only plans whose
        // approvers include userId are kept.
        List<ApprovePlan> plans = CentralAppBillService.getInstance().getPlanByCenApproveBill(approveBill, planObj);
        for (ApprovePlan plan : plans) {
            Set<Long> approverIds = new HashSet<>(16);
            //分多级审批
            if (plan.isCenApprove()) {
                List<Long> centralPlans = plan.getCentralPlans();
                List<CentralScheme> centralSchemes = instance.getCentralSchemesById(centralPlans, false);
                centralSchemes.forEach(e -> approverIds.addAll(e.getApprovers()));
            } else {
                Map<ApproverTypeEnum, List<ApproverDto>> approvers = plan.getApprovers();
                approvers.forEach((key, value) -> approverIds.addAll(instance.getApprovers(key, value, approveBill)));
            }
            if (approverIds.contains(userId)) {
                retPlan.add(plan);
            }
        }
        return retPlan;
    }

    /**
     * Exactly one source is used: the given list, or when it is null a lookup by number and model.
     * The result is joined by commas, e.g. plans P1 and P2 give "P1,P2", the form
     * updateProcessPlan splits again.
     */
    private String getPlanInfos(List<ApprovePlan> planDys, Set<String> planSet, Long model) {
        if (planDys == null) {
            planDys = ApprovePlanUtil.getInstance().getApprovePlansByNumber(planSet, model);
        }
        if (planDys == null || planDys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询方案信息失败。", "AuditOp_10", "epm-eb-opplugin"));
        }
        log.info("AuditOp.plans: " + planDys);
        return planDys.stream().map(ApprovePlan::getNumber).collect(Collectors.joining(","));
    }

    /**
     * description: 设置单据审批记录
     */
    private void setCentralAppRecEntity(List<ApproveRecordEntry> approveRecordEntries, String plan, Long userId, String currentNodeName, String status, Date time) {
        // The entry stores the user's main organisation at approval time. It is added to the list
        // held by the record, so saving the record persists it.
        Long org = UserServiceHelper.getUserMainOrgId(userId);
        ApproveRecordEntry entry = new ApproveRecordEntry();
        entry.setPlans(plan);
        entry.setApprover(userId);
        entry.setAdminOrg(org);
        entry.setApproveNode(currentNodeName);
        entry.setApproveStatus(status);
        entry.setApproveDate(time);
        approveRecordEntries.add(entry);
    }

    private boolean isNextNodeEnd(Map<String, String> nodeInfos) {
        String isNextEnd = nodeInfos.get("isNextEnd");
        // Only the exact string "true" counts as next-is-end.
        return StringUtils.isNotEmpty(isNextEnd) && "true".equals(isNextEnd);
    }

    private Map<String, String> getCurrentNodeInfos(Long pkId) {
        Map<String, String> nodeInfos = new HashMap<>(16);
        // The task id comes from the operation option variable "taskid". A value of 0 is treated
        // as no task and returns an empty map.
        Map<String, String> variables = this.getOption().getVariables();
        Long taskId = ConvertUtils.toLong(variables.get("taskid"));
        if(taskId == 0L){
            return nodeInfos;
        }
        TaskEntityImpl task = (TaskEntityImpl) WorkflowServiceHelper.findTaskById(taskId);
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("未查找到任务。", "", ""));
        }
        // Outside a workflow command context, the node name comes from the task data. The next
        // node counts as an end only when exactly one next user-task node is returned and it is an
        // EndEvent.
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            DynamicObject taskDyn = task.getDynamicObject();
            String name = taskDyn.getString("name");
            nodeInfos.put("name", name);
            List<Map<String, Object>> nextUserTaskNode = WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey(String.valueOf(pkId));
            boolean isNextEnd = nextUserTaskNode.size() == 1 && nextUserTaskNode.get(0).get("nextNode") instanceof EndEvent;
            if (isNextEnd) {
                nodeInfos.put("isNextEnd", "true");
            }
        } else {
            // Inside a command context, the current flow element comes from the task's execution.
            // For an AuditTask only its first outgoing flow is checked for an EndEvent target.
            ExecutionEntity execution = task.getExecution();
            if (execution == null) {
                throw new KDBizException(ResManager.loadKDString("未获取到任务执行实例。", "", ""));
            }
            FlowElement element = execution.getCurrentFlowElement();
            if (element == null) {
                throw new KDBizException(ResManager.loadKDString("未获取任务节点。", "", ""));
            }
            if (element instanceof AuditTask) {
                AuditTask node = (AuditTask) element;
                List<SequenceFlow> outgoingFlows = node.getOutgoingFlows();
                if (outgoingFlows.size() != 0) {
                    SequenceFlow sequenceFlow = outgoingFlows.get(0);
                    FlowElement targetFlowElement = sequenceFlow.getTargetFlowElement();
                    if (targetFlowElement instanceof EndEvent) {
                        nodeInfos.put("isNextEnd", "true");
                    }
                }
            }
            String number = element.getNumber();
            String name = element.getName();
            nodeInfos.put("number", number);
            nodeInfos.put("name", name);
        }
        return nodeInfos;
    }

    /****
     * description: 审批通过更新申请单
     * @param approveBill
     * @param usrId
     * @param time
     * @param isEnd 审批是否通过
     * @param onlyUpdateStatus //只更新单据状态
     */
    private void setAppOrColBillApprovePass(ApproveBill approveBill, Long usrId, Date time, Boolean isEnd, Boolean onlyUpdateStatus) {
        // Each entry contributes its summary bill number, or its report bill number when that is
        // empty. The set collapses entries that point at the same application bill.
        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
        if (approveBillEntries == null || approveBillEntries.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("获取审批单据单据体数据失败。", "AuditOp_13", "epm-eb-opplugin"));
        }
        Set<String> bills = new HashSet<>(16);
        approveBillEntries.forEach(e -> {
            String billNo = e.getSumBillNo();
            if (StringUtils.isEmpty(billNo)) {
                billNo = e.getReportBillNo();
            }
            bills.add(billNo);
        });
        // Loads only the three fields this method may write, matching the collected bill numbers.
        DynamicObject[] billInfos = BusinessDataServiceHelper.load(
                "eb_bgapplybill",
                "billstatus, auditor, auditdate",
                new QFilter[]{new QFilter("billnumber",
                        "in", bills)});
        for (DynamicObject billInfo : billInfos) {
            // "D" is written only when approval has ended. Auditor and date are skipped when
            // onlyUpdateStatus is set, so null user and time are never written from the end step.
            if (isEnd) {
                billInfo.set("billstatus", "D");//修改单据状态为“审批通过”
            }
            if (!onlyUpdateStatus) {
                billInfo.set("auditor", usrId);
                billInfo.set("auditdate", time);
            }
        }
        SaveServiceHelper.save(billInfos);
    }


    private void updateAptOrColBillStatus(DynamicObject[] dataEntities) {
        // The bill is obtained the same way as in the agree path. isEnd and onlyUpdateStatus are
        // both true, so only application bill status changes.
        Boolean isBatchApprove = isBatchApprove(dataEntities[0]);
        Long pkId = dataEntities[0].getLong("id");
        ApproveBillUtil ins = ApproveBillUtil.getInstance();
        ApproveBill approveBill = isBatchApprove ? ins.getApproveBill(new QFilter("id", "=", pkId)) : ins.createApproveBill(dataEntities[0]);
        //审批通过单独的逻辑,只需修改申请单状态
        setAppOrColBillApprovePass(approveBill, null, null, true, true);
    }
}
