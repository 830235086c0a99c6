/*
 * Submits approval bills to the workflow engine in parallel and then updates everything that
 * depends on a successful submission. submitApproveBill opens a new transaction and calls
 * submitBillToWorkFlow, which starts one SubmitCallable per bill on a shared pool and waits on a
 * latch. For the bills that were submitted, it then updates report-process status, bill status and
 * reject status. The status update runs through updateReportStatus and arrangeAndUpdateData: it
 * resolves each bill's dimensions in org-level order, saves any description, writes progress in a
 * batch, and then locks or unlocks data. A cache entry keyed by bill id carries the audit-trail id
 * from doDatalock to doUnDatalock.
 */
package kd.epm.eb.business.approveBill.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.dto.SubmitBillToWorkFlowResult;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 审批单提交
 */
public class ApproveBillSubmitHelper {

    /**
     * Holds no per-call state, only constants, so callers share this single instance through
     * getInstance.
     */
    private static final ApproveBillSubmitHelper instance = new ApproveBillSubmitHelper();
    private static final String CON_BILLSTATUS = "billstatus";

    public static ApproveBillSubmitHelper getInstance() {
        return instance;
    }

    private static final Log log = LogFactory.getLog(ApproveBillSubmitHelper.class);

    /**
     * 提交到工作流
     */
    public OperationResult submitApproveBillWithShowMessage(IFormView formView, String appId, String formId, Long modelId, Set<Long> approveBillIdSet, OperateOption operateOption) {
        // The list is refreshed whether or not any bill succeeded. The caller reads success ids
        // and the message from the returned operation result.
        SubmitBillToWorkFlowResult submitBillToWorkFlowResult = submitApproveBill(appId, formId, approveBillIdSet, operateOption);
        // 刷新列表
        if (formView != null) {
            String viewFormId = formView.getFormShowParameter().getFormId();
            if (StringUtils.isNotEmpty(viewFormId)) {
                // The list control keyed "billlistap" is reloaded so that rows show the status
                // written during submission.
                BillList billList = formView.getControl("billlistap");
                if (billList != null) {
                    billList.refresh();
                }
            }
        }
        return submitBillToWorkFlowResult.getOperationResult();
    }

    /**
     * 自动添加默认保证单位
     *
     * @param submitSuccessBillIds 提交成功的单据id
     * @param modelId              modelId
     */
    public void autoAddBailOrg(Set<Long> submitSuccessBillIds, Long modelId) {
        // Groups bill ids by their org member number. Example: bills 1 and 2 under org "A" and
        // bill 3 under org "B" give {A:[1,2], B:[3]}, and the keys are used to look up default
        // bail orgs.
        Map<String, List<Long>> approveMemberMap = new HashMap<>(16);
        DynamicObjectCollection approveBillInfos = QueryServiceHelper.query("eb_approvebill", "id, eborgid.number", new QFilter[]{
                new QFilter("id", "in", submitSuccessBillIds)
        });
        approveBillInfos.forEach(e -> approveMemberMap.computeIfAbsent(e.getString("eborgid.number"), k -> new ArrayList<>(16))
                .add(e.getLong("id")));
        //获取默认的保证单位
        Map<String, Long> defaultBailOrgIds = BailOrgService.getInstance().getDefaultBailOrgIds(modelId, approveMemberMap.keySet());
        //批量删除已添加的 t_eb_approvebailorg
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Existing links for every given bill are deleted first, so repeated calls do not
        // duplicate rows. A bill whose org has no default loses its old links and gets none back.
        sqlBuilder.append("delete from t_eb_approvebailorg where ");
        sqlBuilder.appendIn("fid", submitSuccessBillIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
        //为组织关联单据赋予默认保证单位
        String sql = "insert into t_eb_approvebailorg(fpkid,fid,fbasedataid) values (?,?,?)";
        // Each row starts with 0L in the fpkid slot; the real keys are filled in below from one
        // batch of generated ids.
        List<Object[]> params = new ArrayList<>(16);
        for (Map.Entry<String, List<Long>> entry : approveMemberMap.entrySet()) {
            String memberNumber = entry.getKey();
            Long defaultBailOrg = defaultBailOrgIds.get(memberNumber);
            // Orgs with no default bail org are skipped, so their bills end up with no bail-org
            // row at all.
            if (defaultBailOrg == null) {
                continue;
            }
            List<Long> approveBillIds = entry.getValue();
            for (Long approveBillId : approveBillIds) {
                params.add(new Object[]{0L, approveBillId, defaultBailOrg});
            }
        }
        if (params.size() != 0) {
            // One id is generated per row, and ids are matched to rows by index. Example: with 3
            // rows, pkIds[0..2] go into rows 0..2 in order. No ids are requested when there are no
            // rows.
            long[] pkIds = DB.genGlobalLongIds(params.size());
            for (int i = 0; i < params.size(); i++) {
                Object[] param = params.get(i);
                param[0] = pkIds[i];
            }
            DB.executeBatch(DBRoute.of("epm"), sql, params);
        }
        // Clears cached eb_approvebill entities so that later loads see the rows just rewritten by
        // SQL.
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_approvebill");
    }

    /**
     * 提交审批单到工作流
     *
     * @param approveBillIdSet 审批单id
     * @return SubmitBillToWorkFlowResult result对象
     */
    public SubmitBillToWorkFlowResult submitApproveBill(String appId, String formId, Set<Long> approveBillIdSet, OperateOption operateOption) {
        SubmitBillToWorkFlowResult result = new SubmitBillToWorkFlowResult();
        // A null or empty set returns a default result without opening a transaction or touching
        // the workflow.
        if (CollectionUtils.isEmpty(approveBillIdSet)) {
            return result;
        }
        // 开启事务
        try
                (TXHandle txHandle = TX.requiresNew("epm-eb-submitApproveBill")) {
            try {
                log.info("begin submitApproveBill.");
                // All later writes in this method run inside the new transaction. They run only if
                // at least one bill reached the workflow.
                result = submitBillToWorkFlow(appId, formId, approveBillIdSet, operateOption);
                // 提交成功才修改状态
                if (result.isSuccess()) {
                    // Report progress moves to UNDERWAY and bill status to "B" for the submitted
                    // bills only; bills that failed are left as they were.
                    updateRptProcess(result.getSubmitSuccessApproveBillIds(), BgTaskStateEnum.UNDERWAY, operateOption, result.getOperationResult());
                    updateBillStatus(result.getSubmitSuccessApproveBillIds(), "B");

                    Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(result.getSubmitSuccessApproveBillIds());
                    // The reject-status update gets the full input set, not just the submitted
                    // ids, together with the report-process ids of the submitted bills.
                    ApproveUtils.getInstance().updateRejectBillStatus(approveBillIdSet, approveReportProcessIds);
                }
            } catch (Exception exception) {
                log.info("exception submitApproveBill.");
                log.error(exception);
                // The transaction is marked for rollback before rethrowing, so the status writes
                // made in this transaction are discarded and the caller still sees the original
                // exception.
                txHandle.markRollback();
                throw exception;
            }
        }
        log.info("end submitApproveBill.");
        return result;
    }

    /**
     * 并发提交所有单据到工作流
     * <pre>
     * 有单据提交成功即返回成功，全部提交失败时返回失败
     * </pre>
     *
     * @param approveBillIdSet 审批单id
     * @return SubmitBillToWorkFlowResult result对象
     */
    private SubmitBillToWorkFlowResult submitBillToWorkFlow(String appId, String formId, Set<Long> approveBillIdSet, OperateOption operateOption) {
        SubmitBillToWorkFlowResult result = new SubmitBillToWorkFlowResult();
        if (CollectionUtils.isEmpty(approveBillIdSet)) {
            return result;
        }
        // A null option is replaced with a fresh one. A caller-supplied option is changed in place
        // by the two variables set below.
        if (operateOption == null) {
            operateOption = OperateOption.create();
        }
        operateOption.setVariableValue("loopSubmit", "true");
        operateOption.setVariableValue("currbizappid", appId);
        // The latch count equals the number of bills. Each task counts down in its finally block,
        // so await returns once every task has ended, whether it succeeded or failed.
        CountDownLatch countDownLatch = new CountDownLatch(approveBillIdSet.size());
        for (Long approveBillId : approveBillIdSet) {
            Object[] ids = new Object[1];
            ids[0] = approveBillId;
            // Every task shares the same option and the same result object. Each task gets a
            // one-element array holding its own bill id.
            EpmThreadPools.CommPools.submit(new SubmitCallable(formId, countDownLatch, ids, operateOption, result));
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.error(e);
            // An interrupt while waiting becomes a business exception, and the tasks already
            // submitted are not cancelled.
            throw new KDBizException("submit thread throw interrupted.");
        }
        Set<Long> submitSuccessApproveBillIds = result.getSubmitSuccessApproveBillIds();
        // Example: with 3 bills where 1 fails, success is true, the two ids become the success pk
        // ids, and the success message is set.
        if (CollectionUtils.isNotEmpty(submitSuccessApproveBillIds)) {
            result.setSuccess(true);
            List<Object> pkIds = submitSuccessApproveBillIds.stream().collect(Collectors.toList());
            result.getOperationResult().setSuccessPkIds(pkIds);
            result.getOperationResult().setMessage(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin", new Object[]{}));
        } else {
            result.setSuccess(false);
            result.getOperationResult().setMessage(ResManager.loadKDString("提交失败。", "ApproveBillList_002", "epm-eb-formplugin", new Object[]{}));
        }
        return result;

    }


    /**
     * Task that triggers the workflow "submit" for a single bill and records the id in the shared
     * result if the trigger call returns.
     */
    static class SubmitCallable implements Callable<String> {


        private final Object[] billIds;
        private final OperateOption operateOption;
        /**
         * Shared by all tasks of one submission; each successful task adds its bill id to the
         * result's success-id set.
         */
        private final SubmitBillToWorkFlowResult result;
        private final String formId;

        /**
         * Shared latch counted down once per task, success or failure, so the submitting thread
         * can stop waiting.
         */
        private final CountDownLatch countDownLatch;

        public SubmitCallable(String formId, CountDownLatch countDownLatch, Object[] billIds, OperateOption operateOption, SubmitBillToWorkFlowResult result) {
            this.formId = formId;
            this.countDownLatch = countDownLatch;
            this.billIds = billIds;
            this.operateOption = operateOption;
            this.result = result;
        }

        // 提交流程
        @Override
        public String call() {
            try {
                Long approveBillId = IDUtils.toLong(billIds[0]);
                // Copies the option's string variables into an Object-valued map, because the
                // workflow trigger takes variables in that form.
                Map<String, String> variablesTemp = operateOption.getVariables();
                Map<String, Object> variables = new HashMap<>(16);
                if (variablesTemp != null) {
                    variables.putAll(variablesTemp);
                }
                // If the trigger throws, the exception is logged and swallowed, so the id is never
                // added and the bill counts as failed.
                WorkflowServiceHelper.tryTriggerProcess(approveBillId + "", "submit", formId, variables);
                result.getSubmitSuccessApproveBillIds().add(approveBillId);
            } catch (Exception exception) {
                log.error(exception);
            } finally {
                // Counting down in finally keeps a failed bill from leaving the submitting thread
                // waiting forever.
                countDownLatch.countDown();
            }
            // The Callable result is not read by the submitter; outcomes are passed only through
            // the shared result object.
            return null;

        }
    }


    /**
     * 修改报表的填报状态
     *
     * @param approveBillIdSet 单据id集合
     * @param bgTaskStateEnum  目标状态
     * @param operateOption    操作参数
     * @param operationResult  锁返回结果
     */
    public void updateRptProcess(Set<Long> approveBillIdSet, BgTaskStateEnum bgTaskStateEnum, OperateOption operateOption, OperationResult operationResult) {
        // Returns quietly on an empty set, whereas updateReportStatus, called below, throws on
        // one.
        if (CollectionUtils.isEmpty(approveBillIdSet)) {
            return;
        }
        updateReportStatus(approveBillIdSet, bgTaskStateEnum, operateOption, operationResult);
    }


    /**
     * @param taskState 目标状态
     * @return true 正推
     */
    private boolean isForwardUpdate(BgTaskStateEnum taskState) {
        // UNDERWAY and COMPLETED count as forward moves, and every other state is a backward move.
        // The flag decides the org sort order in loadBillInfoSort and which request constructor
        // getStatusRequest uses.
        switch (taskState) {
            case UNDERWAY:
            case COMPLETED:
                return true;
            default:
                return false;
        }
    }

    /**
     * 更新填报进度（单据）
     *
     * @param canDoBills  单据id集合
     * @param enumStatus  目标状态
     * @param option      操作参数
     * @param operationResult 锁返回结果
     */
    protected void updateReportStatus(Set<Long> canDoBills, BgTaskStateEnum enumStatus, OperateOption option, OperationResult operationResult) {
        log.info("begin_updateReportStatus!");
        //校验
        if (canDoBills == null || canDoBills.size() == 0) {
            log.info("updateReportStatus_null!");
            // An empty id set is rejected with a business exception instead of being treated as a
            // no-op.
            throw new KDBizException(ResManager.loadKDString("没有能操作的合法审批单据。", "CommitCancel_0", "epm-eb-formplugin", new Object[0]));
        }
        try {
            // Read records are deleted only after the progress update and locking finish without
            // an exception.
            arrangeAndUpdateData(canDoBills, enumStatus, operationResult, option);
            //删除已读记录表
            ApproveUtils.getInstance().deleteApproveBillReadRecord(canDoBills);
        } catch (Exception e) {
            log.info(StringUtils.join(new String[]{"submitReport_updateReportStatus_fail!", e.getMessage(), Arrays.toString(e.getStackTrace())}));
            // Any failure is wrapped in a KDException with code "AuditOp.updateReportStatus" and
            // the original as cause. Inside submitApproveBill this leads to a rollback.
            throw new KDException(new ErrorCode("AuditOp.updateReportStatus", e.getMessage()), "AuditOp.updateReportStatus", e);
        }
        log.info("submitReport_updateReportStatus_end");
    }

    /**
     * 整理数据，包括：
     * 1，解析出所有报表的维度。
     * 2，保存批注信息。
     * 3，根据维度等信息，对申报进度进行更新
     * 4，进行数据锁或解锁
     *
     * @param canDoBills 可操作的单据id
     * @param enumStatus 进度状态
     */
    protected void arrangeAndUpdateData(Set<Long> canDoBills, BgTaskStateEnum enumStatus, OperationResult operationResult, OperateOption operateOption) {
        log.info("submitReport_arrangeAndUpdateData");
        //校验
        if (canDoBills == null || canDoBills.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有能操作的合法审批单据。", "CommitCancel_0", "epm-eb-formplugin", new Object[0]));
        }
        //根据申报选单，获取需要提交的申报单维度数据
        Map<Long, ApproveBillSubMitDim> submitDims = this.getSubMitDims(canDoBills, enumStatus);
        // A null result means no bill info or no model id was found. Nothing is then saved,
        // updated, locked or unlocked.
        if (submitDims == null) {
            log.info("submitReport_submitDims==null");
            return;
        }

        //保存批注信息
        saveApproveDesc(submitDims, operateOption);

        log.info("submitReport_getStatusRequest");
        List<UpdateRptProcessStatusRequest> list = new ArrayList<>(16);

        for (Map.Entry<Long, ApproveBillSubMitDim> submitDim : submitDims.entrySet()) {
            Long aLong = submitDim.getKey();
            log.info("submitReport_getStatusRequest1");
            // The approve-bill id is set on every request afterwards, because the backward
            // constructor in getStatusRequest does not take it.
            UpdateRptProcessStatusRequest statusRequest = this.getStatusRequest(aLong, submitDim.getValue(), enumStatus);
            statusRequest.setApproveBillId(aLong);
            list.add(statusRequest);
        }

        //批量更新申报进度
        log.info("submitReport_updateReportProcessStatus");
        // All requests are sent in one batch, before any lock or unlock step runs.
        ReportProcessAggService.getInstance().updateReportProcessStatus(list);

        // Central bills are excluded from both locking and unlocking below.
        Set<Long> centralBillIds = ApproveBillHelper.filterCentralBill(canDoBills);
        //数据锁
        log.info("submitReport_doDatalock");
        for (UpdateRptProcessStatusRequest updateRptProcessStatusRequest : list) {
            // Locking happens only for the UNDERWAY target. A move to COMPLETED updates progress
            // but does not lock.
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(enumStatus.getNumber())) {
                if (!centralBillIds.contains(updateRptProcessStatusRequest.getApproveBillId())) {
                    log.info("submitReport_doDatalock1");
                    this.doDatalock(submitDims.get(updateRptProcessStatusRequest.getApproveBillId()), updateRptProcessStatusRequest.getApproveBillId(), operationResult);
                }
            }
        }
        //解锁
        log.info("submitReport_doUnDatalock");
        // INCOMPLETE and TEMPSAVE both lead to the same unlock call; any other state skips
        // unlocking.
        if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(enumStatus.getNumber())) {
            log.info("submitReport_doUnDatalock2");
            this.doUnDatalock(submitDims, centralBillIds, operationResult);
        } else if (BgTaskStateEnum.TEMPSAVE.getNumber().equals(enumStatus.getNumber())) {
            log.info("submitReport_doUnDatalock2");
            this.doUnDatalock(submitDims, centralBillIds, operationResult);
        }

        log.info("submitReport_arrangeAndUpdateData_end");
    }

    /**
     * Does nothing when there are no dims or when the option has no "descInfo" variable. Otherwise
     * the description is saved for every bill id in the map.
     */
    private void saveApproveDesc(Map<Long, ApproveBillSubMitDim> submitDims, OperateOption option) {
        if (submitDims.size() == 0) {
            return;
        }
        if (!option.containsVariable("descInfo")) {
            return;
        }
        ApproveUtils.getInstance().saveApproveDesc(submitDims.keySet(), option.getVariableValue("descInfo"));

    }

    /**
     * 数据锁实现
     *
     * @param submitDims      申报单据维度信息
     * @param approveBillId   审批单id
     * @param operationResult 锁返回结果
     */
    private void doDatalock(ApproveBillSubMitDim submitDims, Long approveBillId, OperationResult operationResult) {
        // Bills with no selected org are not locked.
        if (StringUtils.isEmpty(submitDims.getSelectOrg())) {
            return;
        }
        // Only commit type "2" is locked, and only when the model's report-control parameters turn
        // on "datalockswitch". The audit-trail id comes from the "audittrail" entry of the same
        // parameter map.
        if (submitDims.getCommitType().equals("2")) {
            Map paramMap = ControlParamsSettingUtil.getParamMap(submitDims.getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
            if (Objects.nonNull(paramMap) && (Boolean) paramMap.get("datalockswitch")) {
                Map audittrail = (Map) paramMap.get("audittrail");
                DataLockService.getInstance().lock(operationResult, submitDims.getModelId(), submitDims.getBizModelId(), submitDims.getViewId(), submitDims.getVersionId(), submitDims.getDataTypeId(),
                        Long.parseLong(audittrail.get("id").toString()), submitDims.getSelectOrg(), submitDims.getYearPeriodId());
                // The audit-trail id is cached under the bill id. doUnDatalock unlocks only when
                // it finds this entry, so a bill without it is never unlocked.
                Cache.get().set("approve_datalock_audittrail:" + approveBillId, audittrail.get("id").toString());
            }
        }
    }

    /**
     * 数据解锁实现
     *
     * @param submitDims      申报单据维度信息
     * @param centralBillIds  集中审批id集合
     * @param operationResult 锁返回结果
     */
    private void doUnDatalock(Map<Long, ApproveBillSubMitDim> submitDims, Set<Long> centralBillIds, OperationResult operationResult) {
        ApproveBillQuery queryObj = ApproveBillQuery.getInstance();
        for (Map.Entry<Long, ApproveBillSubMitDim> submitDim : submitDims.entrySet()) {
            if (centralBillIds.contains(submitDim.getKey())) {
                continue;
            }
            if (submitDim.getValue().getCommitType().equals("2")) {
                // Loads every bill sharing this bill's dimensions, so the lock is kept while
                // another bill still uses it.
                DynamicObject[] billInfsByIds = queryObj.queryBillInfs(submitDim.getValue());
                List<Long> allIdByDim = null;
                if (billInfsByIds != null) {
                    allIdByDim = new ArrayList<>(billInfsByIds.length);
                    for (DynamicObject dynamicObject : billInfsByIds) {
                        allIdByDim.add(dynamicObject.getLong("id"));
                    }
                }
                String audittrail = Cache.get().get("approve_datalock_audittrail:" + submitDim.getKey());
                // With no cached audit trail, nothing was locked for this bill and it is skipped.
                if (StringUtils.isNotEmpty(audittrail)) {
                    // 同一维度下还有其他单据时，不进行解锁
                    if (allIdByDim != null) {
                        // The key is a Long, so this removes the element rather than an index.
                        // Example: dimension bills [10, 11] with the current bill 10 leave [11];
                        // that list is not empty, so only the cache entry is dropped and the lock
                        // stays.
                        allIdByDim.remove(submitDim.getKey());
                        if (!allIdByDim.isEmpty()) {
                            Cache.get().remove("approve_datalock_audittrail:" + submitDim.getKey());
                            continue;
                        }
                    }
                    // Unlocks using the same dimension values as the lock and the cached
                    // audit-trail id parsed back to a long.
                    DataLockService.getInstance().unLock(operationResult, submitDim.getValue().getModelId(), submitDim.getValue().getBizModelId(), submitDim.getValue().getViewId(),
                            submitDim.getValue().getVersionId(), submitDim.getValue().getDataTypeId(), Long.parseLong(audittrail), submitDim.getValue().getSelectOrg(),
                            submitDim.getValue().getYearPeriodId());
                    // The cache entry is removed after unlocking, so a later unlock pass will not
                    // repeat it.
                    Cache.get().remove("approve_datalock_audittrail:" + submitDim.getKey());
                }
            }
        }
    }

    /**
     * 获取提交所需维度信息
     *
     * @param canDoBills 可操作的单据id
     * @param enumStatus 进度状态
     * @return 单据维度信息
     */
    private Map<Long, ApproveBillSubMitDim> getSubMitDims(Set<Long> canDoBills, BgTaskStateEnum enumStatus) {
        ApproveBillQuery queryObj = ApproveBillQuery.getInstance();
        // Loads the bills to process; a null or empty answer ends the update with no dims.
        DynamicObject[] billInfsByIds = queryObj.queryBillInfsByIds(canDoBills);
        if (billInfsByIds == null || billInfsByIds.length == 0) {
            return null;
        }
        // The model id of the first bill is used for the member lookups of all bills in the sort.
        Long modelId = billInfsByIds[0].getLong("modelid.id");
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        //是否正推
        boolean forwardFlag = this.isForwardUpdate(enumStatus);
        // 方案缓存
        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //按机构单据排序
        List<DynamicObject> billInfsSet = this.loadBillInfoSort(forwardFlag, modelCacheHelper, billInfsByIds);
        // The dimension map is built from the org-sorted list rather than from the raw query
        // order.
        return queryObj.getApproveBillSubMitDims(billInfsSet);
    }

    /**
     * 根据机构排序
     *
     * @param forwardFlag     是否正推
     * @param modelCacheHelper 方案缓存
     * @param billInfsByIds   审批单据
     */
    private List<DynamicObject> loadBillInfoSort(boolean forwardFlag, IModelCacheHelper modelCacheHelper, DynamicObject[] billInfsByIds) {
        // The list is backed by the array, so sorting it also reorders billInfsByIds.
        List<DynamicObject> objectList = Arrays.asList(billInfsByIds);
        objectList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // A null bill, a missing org id or an org missing from the model cache compares as
                // equal, so such bills keep their relative position.
                if (o1 == null || o2 == null) {
                    return 0;
                }
                Long orgId1 = o1.getLong("eborgid.id");
                Long orgId2 = o2.getLong("eborgid.id");
                if (IDUtils.isNull(orgId1) || IDUtils.isNull(orgId2)) {
                    return 0;
                }
                Member member1 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgId1);
                Member member2 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgId2);
                if (member1 == null || member2 == null) {
                    return 0;
                }
                // Forward moves put deeper orgs first, so a level-3 org comes before a level-1
                // org. Backward moves put shallower orgs first.
                if (forwardFlag) {
                    //正推时层级深的机构在前
                    return Integer.compare(member2.getLevel(), member1.getLevel());
                } else {
                    return Integer.compare(member1.getLevel(), member2.getLevel());
                }
            }
        });
        return objectList;
    }

    /**
     * 构建UpdateRptProcessStatusRequest
     *
     * @param approveBillId 审批单id
     * @param submitDim     单据维度信息
     * @param enumStatus    进度状态
     * @return 返回请求
     */
    private UpdateRptProcessStatusRequest getStatusRequest(Long approveBillId, ApproveBillSubMitDim submitDim, BgTaskStateEnum enumStatus) {
        // The forward request carries the bill id. The backward request is built without it and
        // with a trailing false flag.
        if (isForwardUpdate(enumStatus)) {
            return new UpdateRptProcessStatusRequest(submitDim.getModelId(), submitDim.getViewId(), submitDim.getTempIds()
                    , submitDim.getOrgId(), submitDim.getYearPeriodId(), submitDim.getDataTypeId(), submitDim.getVersionId(), approveBillId, enumStatus);
        }
        return new UpdateRptProcessStatusRequest(submitDim.getModelId(), submitDim.getViewId(), submitDim.getTempIds()
                , submitDim.getOrgId(), submitDim.getYearPeriodId(), submitDim.getDataTypeId(), submitDim.getVersionId(), enumStatus, false);

    }


    /**
     * 更新审批单状态
     */
    public void updateBillStatus(Set<Long> fids, String status) {
        if (CollectionUtils.isEmpty(fids)) {
            return;
        }
        try {
            // Only the billstatus field is loaded. Every bill found gets the same status and all
            // are saved in one call.
            DynamicObject[] bills = BusinessDataServiceHelper.load("eb_approvebill", CON_BILLSTATUS, new QFilter[]{new QFilter("id", "in", fids)});
            for (DynamicObject dynamicObject : bills) {
                dynamicObject.set(CON_BILLSTATUS, status);

            }
            SaveServiceHelper.save(bills);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so inside submitApproveBill it reaches the catch
            // there and marks the transaction for rollback.
            throw new RuntimeException(e);
        }
        log.info("submitReport_updateBillStatus_end");
    }

}
