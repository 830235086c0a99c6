/*
 * Runs the side effects of approval-bill operations around the operation transaction. Before the
 * transaction, beforeExecuteOperationTransaction narrows or cancels delete and submit requests and
 * checks rejection requests. Delete also stores the report process ids it will need as JSON in the
 * operation option variables, and doDelete reads them back in endOperationTransaction.
 * endOperationTransaction dispatches on the lower-cased operation key to routines that set linked
 * report process instances to a task state, set bill status, roll back decomposition adjustments
 * and remove child bills. After the transaction, audit operations refresh the main bill's approval
 * status.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillWF;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/***
 * 审批单审批过程操作插件
 */
public class AuditOp extends AbstractOperationServicePlugIn {
    /**
     * Operation keys. endOperationTransaction and afterExecuteOperationTransaction compare them
     * with the lower-cased operation key, while beforeExecuteOperationTransaction compares them
     * with the key as given.
     */
    private static final String BTN_DELETE = "delete";
    //驳回-工作流
    private static final String BTN_UNSUBMIT = "unsubmit01";
    //驳回 通知驳回
    private static final String BTN_UNSUBMIT_WF = "unsubmit";
    private static final String BTN_REJECT = "reject";

    private static final String BTN_SUBMIT = "submit";

    private static final String BTN_AUDITPASS = "auditpass";
    private static final String BTN_AUDIT = "audit";

    private static final String BTN_UNAUDIT = "unaudit";

    private static final String CON_BILLSTATUS = "billstatus";

    private static final String CON_BILLNO = "billno";

    private static final Log log = LogFactory.getLog(AuditOp.class);

    /**
     * Entity number of the bills this plugin handles, the same one queried and deleted as
     * "eb_approvebill" further down.
     */
    protected String getFormId() {
        return "eb_approvebill";
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the model reference with each bill so getModel can read it from the data entities
        // in the before-transaction checks.
        e.getFieldKeys().add("modelid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The same validator class is also built directly in checkRejection for the
        // "checkonrejection" operation.
        e.addValidator(new ApproveBillValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Logs the lower-cased operation key so each dispatch below can be traced.
        log.info(StringUtils.join(new String[]{"submitReport_endOperationTransaction!", e.getOperationKey().toLowerCase()}));
        // Bill ids come from the "id" field of the operation's data entities, with duplicates
        // collapsed.
        Set<Long> selBillIds = getSelBillIds(e);
        // unsubmit01 goes to doUnsubmit and unsubmit goes to doReject; audit and auditpass share
        // doAudit. Any other key, including reject, does nothing here.
        switch (e.getOperationKey().toLowerCase()) {
            case BTN_DELETE:
                doDelete(selBillIds);
                break;
            case BTN_UNSUBMIT:
                doUnsubmit(selBillIds);
                break;
            case BTN_UNSUBMIT_WF:
                doReject(selBillIds);
                break;
            case BTN_UNAUDIT:
                doUnAudit(selBillIds);
                break;
            case BTN_SUBMIT:
                doSubmit(selBillIds);
                break;
            case BTN_AUDITPASS:
            case BTN_AUDIT:
                doAudit(selBillIds);
                break;
            default:
                break;
        }
        log.info("submitReport_endOperationTransaction_end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Set<Long> selBillIds = getSelBillIds(e);
        switch (e.getOperationKey().toLowerCase()) {
            case BTN_AUDITPASS:
            case BTN_AUDIT:
                // Runs only after the transaction for the two audit keys, so the main bill status
                // is refreshed from the already-audited bills.
                ApproveUtils.getInstance().updateMainApproveStatus(selBillIds);
                break;
            default:
                break;
        }
    }

    /**
     * Un-audit first rolls back decomposition adjustments, then returns the linked report
     * processes to temporary-save, and finally removes child bills created from these bills.
     */
    private void doUnAudit(Set<Long> selBillIds) {
        //回退调整数据
        DataDecomposeService.getInstance().rejectAdjust(selBillIds);
        //修改审批流为临时保存状态
        ApproveBillSubmitHelper.getInstance().updateRptProcess(selBillIds, BgTaskStateEnum.TEMPSAVE, getOption(), getOperationResult());

        //删除反向引用的子单据
        delRefChildBills(selBillIds);
    }

    /**
     * Marks the linked report processes completed before setting the bills to the audit status.
     */
    private void doAudit(Set<Long> selBillIds) {
        ApproveBillSubmitHelper.getInstance().updateRptProcess(selBillIds, BgTaskStateEnum.COMPLETED, getOption(), getOperationResult());
        ApproveBillSubmitHelper.getInstance().updateBillStatus(selBillIds, ApproveBillStatus.AUDIT.getNumber());
    }

    /**
     * 删除单据
     */
    private void doDelete(Set<Long> selBillIds) {
        // Reads the process ids that b4ExeDelete stored before the transaction. If nothing was
        // stored, an empty set comes back and the helpers below get empty input.
        Set<Long> savedProcessIds = getSavedProcessIds("refAllProcessIds");
        //按审批流实例删除审批单
        ReportProcessUtil.deleteApproveBill(savedProcessIds);
        //清除引用的审批流实例的提交信息
        Set<Long> _refProcessIds = getSavedProcessIds("refProcessIds_all");
        // This set was gathered with getApproveRefReportProcessInfoWithAllEntity and stored under
        // "refProcessIds_all". It is separate from "refProcessIds", which drives the description
        // and status cleanup below.
        ApproveUtils.getInstance().clearProcessSubmitInfo(_refProcessIds);
        //清除引用记录
        //按审批流实例id
        Set<Long> reportProcessIds = getSavedProcessIds("refProcessIds");
        //按审批流实例删除起草描述
        ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);
        //更新引用状态
        ApproveUtils.getInstance().updateRejectBillStatus(selBillIds, reportProcessIds);
        //删除发起子单据
        delRefChildBills(selBillIds);
        //删除审批意见
        ApproveUtils.getInstance().deleteRejectOpinions(selBillIds);
    }

    /**
     * 提交
     */
    private void doSubmit(Set<Long> approveBillIdSet) {
        // With no option or no variables the submit side effects are skipped entirely.
        OperateOption option = getOption();
        if(option == null){
            return;
        }
        Map<String, String> variables = option.getVariables();
        if(variables == null){
            return;
        }
        // A "loopSubmit" variable of "true" marks a looped submit, which leaves process state,
        // bill status and submit records unchanged.
        String loopSubmit = variables.get("loopSubmit");
        //loopSubmit不为true时才修改状态
        try {
            // Only the exact string "true" skips the updates; a missing or different value takes
            // the single-submit path.
            if (!StringUtils.equals(loopSubmit, "true")) {
                log.info("submit one approveBill.");
                //提交的时候,先更新流程实例的设置为进行中
                ApproveBillSubmitHelper.getInstance().updateRptProcess(approveBillIdSet, BgTaskStateEnum.UNDERWAY, getOption(), getOperationResult());
                //修改审批单状态为提交
                ApproveBillSubmitHelper.getInstance().updateBillStatus(approveBillIdSet,"B");
                //清除提交记录
                CentralBillRptSubmitHelper.delSubmitRecord(approveBillIdSet);
            }
        }catch (Exception ex){
            // A business exception is rethrown unchanged so its message reaches the user. Any
            // other exception is logged and replaced by a generic localized submit-failure
            // message.
            log.error(ex);
            if(ex instanceof KDBizException){
                throw ex;
            }
            throw new KDBizException(ResManager.loadKDString("提交单据发生异常，请联系管理员。", "AuditOp_01", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * 拒绝流程处理
     */
    private void doReject(Set<Long> canDoBills) {
        //计算类引用的数据需要恢复
        DataDecomposeService.getInstance().rejectAdjust(canDoBills);

        //修改单据状态为拒绝
        ApproveBillSubmitHelper.getInstance().updateBillStatus(canDoBills, ApproveBillStatus.REJECT.getNumber());
        //修改审批流为未开始状态
        ApproveBillSubmitHelper.getInstance().updateRptProcess(canDoBills, BgTaskStateEnum.INCOMPLETE, getOption(), getOperationResult());

        //如果有主单据，则修改主单据的状态
        for (Long billId : canDoBills){
            // Each bill is passed separately to checkAndRejectMainBill with a null second
            // argument.
            ApproveUtils.getInstance().checkAndRejectMainBill(billId,null);
        }
        // Logs the ids of the rejected bills.
        log.info("doReject:" + canDoBills);
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The key is matched as given, not lower-cased. Only rejection checks, delete and submit
        // have pre-transaction work.
        switch (e.getOperationKey()) {
            case "checkonrejection":
                checkRejection(e);
                break;
            case "delete":
                b4ExeDelete(e);
                break;
            case BTN_SUBMIT:
                checkProcessStatus(e);
                break;
            default:
                break;
        }
    }

    /**
     * 提交时，校验所选审批单引用的报表实例是否存在
     */
    private void checkProcessStatus(BeforeOperationArgs e) {
        // Only bills still in the valid list are considered, so bills that already failed
        // validation are not checked again.
        Set<Long> selBillIds = getSelBillIds(e);
        if (CollectionUtils.isEmpty(selBillIds)) {
            return;
        }
        Map<Long, Set<Long>> approveBillWithProcessIdMap = new HashMap<>(16);
        for (Long selBillId : selBillIds) {
            // Queries one bill at a time so each bill keeps its own referenced process ids. Bills
            // with no referenced process are left out of the map.
            Map<Long, ReportProcess> approveRefReportProcessInfo = ApproveUtils.getInstance().getApproveRefReportProcessInfo(Collections.singleton(selBillId));
            if (approveRefReportProcessInfo.isEmpty()){
                continue;
            }
            approveBillWithProcessIdMap.put(selBillId,approveRefReportProcessInfo.keySet());
        }
        // When no selected bill references any process, the operation is cancelled with the
        // "instance no longer exists" message, and the checks below still run.
        if (approveBillWithProcessIdMap.isEmpty()){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("所选单据引用的报表实例已不存在，不可提交", "AuditOp_18", "epm-eb-opplugin", new Object[0]));
        }
        //判断所选单据的引用报表类型
        QFilter qFilter = new QFilter("id", "in", approveBillWithProcessIdMap.keySet());
        String fields = "id,source.id,modelid.id";
        // Reads each mapped bill's source id. Below, the source is looked up both as a report
        // scheme and as a task list.
        DynamicObjectCollection approveBillSource = QueryServiceHelper.query("eb_approvebill", fields, new QFilter[]{qFilter});
        //审批单id对来源id
        Map<Long, Long> approveBySourceMap = new HashMap<>(approveBillSource.size());
        for (DynamicObject dynamicObject : approveBillSource) {
            approveBySourceMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("source.id"));
        }
        //查询报表的id
        QFilter sourceFilter = new QFilter("id", "in", approveBySourceMap.values());
        // Both loads use the same source-id filter. The returned maps are keyed by primary key,
        // which is what the containsKey tests below rely on.
        Map<Object, DynamicObject> scheme = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", "id", sourceFilter.toArray());
        //查询新版编制任务的id
        Map<Object, DynamicObject> taskList = BusinessDataServiceHelper.loadFromCache("eb_tasklist", "id", sourceFilter.toArray());
        Set<Long> hasProcessApproveSet = new HashSet<>(16);
        //取体系
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length < 1) {
            return;
        }
        // The model of the first data entity is used when filtering the processes of every bill.
        long model = getModel(dataEntities[0]);
        //按引用类型过滤审批流实例
        for (Map.Entry<Long, Set<Long>> entity : approveBillWithProcessIdMap.entrySet()) {
            Long sourceId = approveBySourceMap.get(entity.getKey());
            ProcessTypeEnum processTypeEnum = null;
            // A task-list source selects TASK and a report-scheme source selects REPORT. If a
            // source matches both, REPORT wins because it is checked second; if it matches
            // neither, a null type is passed on.
            if(!taskList.isEmpty() && taskList.containsKey(sourceId)){
                processTypeEnum = ProcessTypeEnum.TASK;
            }
            if(!scheme.isEmpty() && scheme.containsKey(sourceId)){
                processTypeEnum = ProcessTypeEnum.REPORT;
            }
            // A bill counts as submittable only if the type filter leaves at least one process.
            // For example, a bill that references processes {1, 2} and whose filter returns {2} is
            // kept.
            Set<Long> processIdSet = ReportProcessQuoteService.getInstance().filterReportProcessByProcessType(entity.getValue(), processTypeEnum, model);
            if(CollectionUtils.isNotEmpty(processIdSet)){
                hasProcessApproveSet.add(entity.getKey());
            }
        }
        // Cancels when no bill keeps a matching process, using the same message as the earlier
        // check.
        if (CollectionUtils.isEmpty(hasProcessApproveSet)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("所选单据引用的报表实例已不存在，不可提交", "AuditOp_18", "epm-eb-opplugin", new Object[0]));
        }
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        List<ExtendedDataEntity> passEntity = new ArrayList<>(validExtDataEntities.size());
        // Bills without a matching process get an error entry titled "引用实例校验" and are dropped from
        // the valid list.
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            if (hasProcessApproveSet.contains(validExtDataEntity.getBillPkId())) {
                passEntity.add(validExtDataEntity);
            } else {
                String message = ResManager.loadKDString("所选单据引用的报表实例已不存在，不可提交", "AuditOp_18", "epm-eb-opplugin", new Object[0]);
                String title = ResManager.loadKDString("引用实例校验", "AuditOp_19", "epm-eb-opplugin", new Object[0]);
                addErrMessage(validExtDataEntity, message, title);
            }
        }
        // The valid list is replaced in place, so later phases see only the bills that passed.
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(passEntity);
    }

    /**
     * Returns the id of the bill's model reference, or 0 when the entity or its model reference is
     * null.
     */
    private long getModel(DynamicObject dataEntity) {
        Long modelId = 0L;
        if(dataEntity == null){
            return modelId;
        }
        DynamicObject billEntity = dataEntity;
        DynamicObject modelid = billEntity.getDynamicObject("modelid");
        if(modelid==null){
            return modelId;
        }
        return modelid.getLong("id");
    }

    /**
     * 删除前的过滤
     */
    private void b4ExeDelete(BeforeOperationArgs e) {
        // Delete is allowed per bill only for the bill's creator or a model manager. The remaining
        // bills are then checked for process state, and their process ids are saved for doDelete.
        Set<Long> selBillIds = getSelBillIds(e);
        if (CollectionUtils.isEmpty(selBillIds)) {
            return;
        }
        //判断是否为创建人或体系管理员
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length < 1) {
            return;
        }
        // The first data entity's model decides the manager check for every selected bill.
        long model = getModel(dataEntities[0]);
        Long userId = UserUtils.getUserId();
        // A model manager passes every bill, so the creator map matters only for other users.
        boolean modelManager = ModelServiceHelper.isModelManager(model);
        // Maps each selected bill id to its creator id.
        Map<Long, Long> approveAndCreateMap = ApproveUtils.getInstance().queryApproveBillCreateId(selBillIds);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        List<ExtendedDataEntity> passEntity = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            // Bills that fail get an error entry through delivaryCreateValidate and are left out
            // of passEntity.
            if(delivaryCreateValidate(dataEntity,approveAndCreateMap,userId,modelManager,e)){
                passEntity.add(dataEntity);
            }
        }
        // If no bill passes the creator check, the whole delete is cancelled.
        if (CollectionUtils.isEmpty(passEntity)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("仅创建人和体系管理员可以删除单据。", "AuditOp_16", "epm-eb-opplugin", new Object[0]));
        }
        // Replaces the valid list so the id sets gathered below cover only the bills that can be
        // deleted.
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(passEntity);
        // Recomputed from the narrowed valid list, so later lookups skip the rejected bills.
        selBillIds = getSelBillIds(e);
        //查询可删除审批流（驳回、通知驳回、工作流驳回后重起）
        Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(selBillIds);
        //验证是否可删除
        deleteValidate(e, approveReportProcessIds);

        // Stored as JSON in the option variables, where doDelete finds them in
        // endOperationTransaction.
        saveRefProcessId(approveReportProcessIds, "refAllProcessIds");

        //按选中审批单
        Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(selBillIds);
        // Processes referenced by the selected bills; doDelete uses them to delete draft
        // descriptions and update reference status.
        saveRefProcessId(reportProcessIds, "refProcessIds");
        //按选中审批单
        Set<Long> reportProcessIds_allEntity = ApproveUtils.getInstance().getApproveRefReportProcessInfoWithAllEntity(selBillIds);
        // The wider set across all entities; doDelete uses it to clear the processes' submit
        // information.
        saveRefProcessId(reportProcessIds_allEntity, "refProcessIds_all");
    }

    /**
     * Returns true for a model manager without looking at the creator. Otherwise the bill passes
     * only when its creator id equals the current user; on a mismatch an error titled "创建人检查" is
     * recorded and false is returned.
     */
    private boolean delivaryCreateValidate(ExtendedDataEntity dataEntity, Map<Long, Long> approveAndCreateMap, Long currentUser, boolean modelManage, BeforeOperationArgs e) {
        if (modelManage) {
            return true;
        }
        Long approveCreate = approveAndCreateMap.get(IDUtils.toLong(dataEntity.getBillPkId()));
        if (approveCreate.equals(currentUser)) {
            return true;
        }
        String message = ResManager.loadKDString("仅创建人和体系管理员可以删除单据。", "AuditOp_16", "epm-eb-opplugin", new Object[0]);
        String title = ResManager.loadKDString("创建人检查", "AuditOp_17", "epm-eb-opplugin", new Object[0]);
        addErrMessage(dataEntity,message,title);
        return false;
    }

    /**
     * Records a row-0, error-level entry against the bill's primary key and data index in the
     * operation result, so the bill is reported as failed.
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg, String title) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "BeforeExecuteOperationTransactionSample", title, errMsg, errorLevel);
        operationResult.addErrorInfo(errInfo);
    }

    /**
     * Serializes the id set to JSON under the given option variable. The option carries it from
     * the before-transaction phase to endOperationTransaction.
     */
    private void saveRefProcessId(Set<Long> approveReportProcessIds, String variableKey) {
        getOption().setVariableValue(variableKey, SerializationUtils.toJsonString(approveReportProcessIds));
    }

    /**
     * A missing or empty variable yields a new empty set rather than null, so callers can pass the
     * result straight on.
     */
    private Set<Long> getSavedProcessIds(String variableKey) {
        String refProcessIds = getOption().getVariableValue(variableKey, "");
        if (StringUtils.isEmpty(refProcessIds)) {
            return new HashSet<>(16);
        }
        return (Set<Long>) SerializationUtils.fromJsonString(refProcessIds, HashSet.class);
    }

    /**
     * 可删除状态验证
     */
    private void deleteValidate(BeforeOperationArgs e, Set<Long> approveReportProcessIds) {
        //获取审批单，获取所选数据
        List<ExtendedDataEntity> dynamicObjects = e.getValidExtDataEntities();
        // With nothing left in the valid list there is nothing to check.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Set<Long> approvebillIds = new HashSet<>(16);
        Map<Long, String> approvebillNames = new HashMap<>(16);
        // Collects each bill's id and bill number; the numbers are used to build the cancel
        // message.
        for (ExtendedDataEntity dynamicObject : dynamicObjects) {
            approvebillIds.add(IDUtils.toLong(dynamicObject.getBillPkId()));
            approvebillNames.put(IDUtils.toLong(dynamicObject.getBillPkId()), dynamicObject.getBillNo());
        }
        if (CollectionUtils.isNotEmpty(approvebillIds)) {

            // When there are no deletable process ids, deletion is not blocked here.
            if (CollectionUtils.isEmpty(approveReportProcessIds)) {
                return;
            }
            //查询已提交或已审批状态的审批流，如果有，则报错，提示此单据已提交或已审批，不可删除
            QFilter qFilter = new QFilter("id", "in", approveReportProcessIds);
            // Reads the status and owning bill of every candidate process.
            DynamicObjectCollection reportProcess = QueryServiceHelper.query("eb_reportprocess", "status,approvebill", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(reportProcess)) {
                StringBuilder sb = new StringBuilder();
                Set<Long> errApprovebillIds = new HashSet<>(16);
                for (DynamicObject process : reportProcess) {
                    // A process that is underway or completed cancels the whole delete, not just
                    // its own bill.
                    if (StringUtils.equals(BgTaskStateEnum.UNDERWAY.getNumber(), process.getString("status"))
                            || StringUtils.equals(BgTaskStateEnum.COMPLETED.getNumber(), process.getString("status"))) {
                        e.setCancel(true);
                        // The set keeps a bill number from appearing twice when several of its
                        // processes are blocked.
                        if (errApprovebillIds.add(process.getLong("approvebill"))) {
                            sb.append(approvebillNames.get(process.getLong("approvebill"))).append("，");
                        }
                    }
                }
                if (StringUtils.isNotEmpty(sb.toString())) {
                    // Drops the trailing separator. For bills A001 and A002 the builder holds
                    // "A001，A002，", and the message gets "A001，A002".
                    e.setCancelMessage(ResManager.loadResFormat("审批单【%1】，存在状态为已提交或已审批的报表，请检查。", "AuditOp_15", "epm-eb-opplugin", new Object[]{sb.toString().subSequence(0, sb.length() - 1)}));
                }

            }
        }
    }

    /**
     * Builds extended entities with index i for both positions so the validator can check the raw
     * data entities. A true result means the bills are invalid and cancels the operation with the
     * validator's message.
     */
    private void checkRejection(BeforeOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();

        if (dynamicObjects == null || dynamicObjects.length == 0) return;
        //转换为ExtendedDataEntity格式处理验证
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[dynamicObjects.length];
        for (int i = 0; i < dynamicObjects.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(dynamicObjects[i], i, i);
        }
        // A one-element array that the validator fills with its error text.
        String[] errMsg = new String[1];
        boolean illegal = new ApproveBillValidator().checkBillsValid(dataEntities, null, errMsg);
        if (illegal) {
            e.setCancel(true);
            e.setCancelMessage(errMsg[0]);
        }
    }

    /**
     * 编辑状态下驳回
     */
    private void doUnsubmit(Set<Long> canDoBills) {

        //计算类引用的数据需要恢复
        DataDecomposeService.getInstance().rejectAdjust(canDoBills);

        //回退当前审批流为临时保存状态
        ApproveBillSubmitHelper.getInstance().updateRptProcess(canDoBills, BgTaskStateEnum.TEMPSAVE, getOption(), getOperationResult());
        //获取操作变量
        Map<String, String> variables = getOption().getVariables();
        // Returning here also skips delRefChildBills, so without variables only the adjustment
        // rollback and the temporary-save update happen.
        if (variables == null || variables.size() == 0) return;
        //判断是否可删除。
        //如果是从审批单界面发起，则审批单直接删除
        if (checkCanDeleteApproveBill(variables, canDoBills)) {
            //查询可删除审批流（驳回、通知驳回、工作流驳回后重起）
            Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(canDoBills);
            //按选中审批单找询可删除审批流（驳回、通知驳回、工作流驳回后重起）
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(canDoBills);
            //删除审批单
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"), canDoBills.toArray());

            //删除打包实例
            ReportProcessUtil.deleteApproveBill(approveReportProcessIds);
            //清除引用记录：清除审批流实例的报表的单据描述
            ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);
            //更新引用状态
            ApproveUtils.getInstance().updateRejectBillStatus(canDoBills, reportProcessIds);
        } else {
            //非点击审批单进行的驳回
            //删除审批流引用的中心单据组织
            ApproveUtils.getInstance().deleteRelBailOrg(canDoBills);
        }
        //审批单若生成了中心单据，则删除
        delRefChildBills(canDoBills);
    }

    /**
     * 判断是否可删除
     * 驳回时判断：从审批单界面发起的驳回，判断是否存在审批处理意见，如果存在则不删除，否则删除
     */
    private boolean checkCanDeleteApproveBill(Map<String, String> variables, Set<Long> canDoBills) {
        // Deletion requires the fromreport variable to carry the value "fromreport". The approval
        // record check covers every bill in the set.
        boolean containsKey = variables.containsKey("fromreport");
        // The value is read from the operation option; doUnsubmit passes in that option's own
        // variables map.
        if (!containsKey || !"fromreport".equals(getOption().getVariableValue("fromreport"))) {
            return false;
        }
        ApproveBillWF approveBillWF = new ApproveBillWF();
        // Returns false at the first bill that has an approval record, so no bill in the batch is
        // deleted. An empty set returns true.
        for (Long billId : canDoBills) {
            if (approveBillWF.hasApproveRecord(IDUtils.toLong(billId))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取所选数据
     */
    private Set<Long> getSelBillIds(BeforeOperationArgs e) {
        // Ids come from the valid extended entities, so the result shrinks whenever a check has
        // narrowed that list.
        List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
        Set<Long> returns = new HashSet<>(dataEntities.size());
        if (CollectionUtils.isNotEmpty(dataEntities)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long billId = IDUtils.toLong(dataEntity.getBillPkId());
                returns.add(billId);
            }
        }
        return returns;
    }

    /**
     * 获取所选数据
     */
    private Set<Long> getSelBillIds(EndOperationTransactionArgs e) {
        // Reads the "id" field of every data entity of the end-transaction phase; duplicate ids
        // collapse in the set.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> returns = new HashSet<>(dataEntities.length);
        if (dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                Long billId = dataEntity.getLong("id");
                returns.add(billId);
            }
        }
        return returns;
    }

    /**
     * 获取所选数据
     */
    private Set<Long> getSelBillIds(AfterOperationArgs e) {
        // Same id collection as the end-transaction variant, for the after-transaction phase.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> returns = new HashSet<>(dataEntities.length);
        if (dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                Long billId = dataEntity.getLong("id");
                returns.add(billId);
            }
        }
        return returns;
    }

    /**
     * 修改数据库中单据状态
     */
    protected void updateBillStatus(Set<Long> fids, String status) {
        // Delegates directly to the shared submit helper.
        ApproveBillSubmitHelper.getInstance().updateBillStatus(fids, status);
    }

    private void delRefChildBills(Set<Long> billIds) {
        // Child bills raised from these bills; when there are none, nothing below runs.
        Set<Long> subApproveBillIdLists = ApproveBillHelper.getSubApproveBillIdLists(billIds);
        //删除子单据
        if (subApproveBillIdLists.size() > 0) {
            //按选中审批单
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(billIds);
            //更新引用状态
            ApproveUtils.getInstance().updateRejectBillStatus(billIds, reportProcessIds);
            //终止子单据的审批流关闭流程实例
            ApproveUtils.getInstance().stopBillFlowInstance(subApproveBillIdLists);
            //删除子单据
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"), subApproveBillIdLists.toArray());
        }
    }
}
