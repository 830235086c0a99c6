/*
 * Turns a batch of report process records that belong to one organization into approval bills and
 * submits them. submit runs three stages in order. beforeSubmit checks the size of the batch and
 * that every report belongs to the same organization. doSubmit reads the report records, builds
 * one ApproveBillSubMitInfo and runs the validity, required-field and examine checks on it.
 * submitBill then creates the bills, applies the extra field values and submits. Errors reach the
 * caller as EpmReportSubmitErrorException or KDBizException, sometimes after their messages have
 * been collected in the response. getPeriodVersionDataTypeInfo and afterSubmit are empty hooks
 * that subclasses fill in.
 */
package kd.epm.eb.business.report.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreateEB;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.CommitExaminCheck;
import kd.epm.eb.business.approveBill.MetricNotNullCheck;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.report.exception.EpmReportSubmitErrorException;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 报表提交服务抽象实现类
 */
public class AbstractReportSubmitService implements IReportSubmitService {

    /**
     * Shared logger. submitBill writes a "submitReport_" marker at each stage, so the log shows
     * how far a submission got.
     */
    private static final Log log = LogFactory.getLog(AbstractReportSubmitService.class);

    /**
     * afterSubmit runs whenever doSubmit returns without throwing. That includes doSubmit's quiet
     * early returns, in which no bill was created.
     */
    @Override
    public void submit(ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {
        // 操作前准备
        boolean canSubmit = beforeSubmit(reportSubmitRequest, reportSubmitResponse);
        // A false result means there is nothing to submit. It is not an error, so nothing is added
        // to the response.
        if (!canSubmit) {
            return;
        }
        // 执行提交
        doSubmit(reportSubmitRequest, reportSubmitResponse);

        // 操作后处理
        afterSubmit(reportSubmitRequest, reportSubmitResponse);
    }

    @Override
    public boolean beforeSubmit(ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {
        // A null or empty id set ends the submission quietly.
        if (CollectionUtils.isEmpty(reportSubmitRequest.getRptIds())) {
            return false;
        }
        Set<Long> rptIds = reportSubmitRequest.getRptIds();
        // 一次最多提交2000个报表
        if (rptIds.size() > 2000) {
            // The limit is inclusive: 2000 ids pass and 2001 ids throw before any query runs.
            throw new EpmReportSubmitErrorException(ResManager.loadKDString("一次提交不能超过2000个报表。",
                    "AbstractReportSubmitService_003", "epm-eb-business", new Object[0]));
        }
        // 重新查询报表信息，过滤提交组织
        DynamicObjectCollection reportProcessObjList = QueryServiceHelper.query(
                "eb_reportprocess",
                "entity",
                new QFilter[]{new QFilter("id", "in", rptIds)}
        );
        // Ids that match no eb_reportprocess row are dropped by the query and are not reported
        // here. Only when no row at all is found does the method stop quietly.
        if (CollectionUtils.isEmpty(reportProcessObjList)) {
            return false;
        }
        boolean entityDifferent = false;
        // The loop stops at the first row whose organization differs from the submitting one. For
        // example, with rows for entities 5, 5 and 7 and a submit entity of 5, entity 7 is logged
        // and the method throws.
        for (DynamicObject dynamicObject : reportProcessObjList) {
            // 只能提交相同组织的报表
            if (!IDUtils.equals(dynamicObject.getLong("entity"), reportSubmitRequest.getSubmitEntityId())) {
                log.info("submit different entityId:" + dynamicObject.getLong("entity"));
                entityDifferent = true;
                break;
            }
        }
        if (entityDifferent) {
            throw new EpmReportSubmitErrorException(ResManager.loadKDString("只能提交相同组织的报表。",
                    "AbstractReportSubmitService_001","epm-eb-business", new Object[0]));
        }
        return true;
    }

    /**
     * The order is fixed. Build report temp info, then assemble the submit parameters, then run
     * the validity check, the required-field check and the examine check. A bill is created only
     * when all three pass.
     */
    @Override
    public void doSubmit(ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {
        // 组织数据
        // 查询提交报表
        List<ApproveBillRptTemp> approveBillRptTemps = batchGetTempInfo(reportSubmitRequest);
        // 操作参数
        ApproveBillSubMitInfo approveBillSubMitInfo = getApproveBillParams(reportSubmitRequest, approveBillRptTemps);
        // 合规性校验
        OperationResult result = new OperationResult();
        // A true result here means the selection is invalid. The null argument is the filter info,
        // which this service does not supply.
        boolean b = new CommitCheck().checkCommitRptTempNotValiad(approveBillSubMitInfo, null, result);
        if (b) {
            // 不合法
            List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
            // Each error message is copied into the response. The exception is then thrown with an
            // empty message, only to stop processing. If no error details exist, the method just
            // returns, and afterSubmit still runs.
            if (CollectionUtils.isNotEmpty(allErrorInfo)) {
                for (OperateErrorInfo errorInfo : allErrorInfo) {
                    reportSubmitResponse.addErrorInfo(errorInfo.getMessage());
                }
                // 错误信息已写入，终止后面的操作
                throw new EpmReportSubmitErrorException("");
            }
            return;
        }
        // 继续校验：必录项
        boolean checkMetric = checkMetricNotNull(null, approveBillSubMitInfo, reportSubmitRequest, reportSubmitResponse);
        // Unlike the examine check below, a failed required-field check always throws, with a
        // fixed localized message.
        if (!checkMetric) {
            throw new EpmReportSubmitErrorException(ResManager.loadKDString("必录项校验未通过。",
                    "","epm-eb-business", new Object[0]));
        }
        // 继续校验：审核通过
        boolean result2 = checkExamineIsOk(null, approveBillSubMitInfo, reportSubmitRequest, reportSubmitResponse);
        // A failed examine check ends doSubmit without an exception or a bill being created.
        // submit then proceeds to afterSubmit.
        if (!result2) {
            return;
        }
        // 提交审批单
        submitBill(approveBillSubMitInfo, reportSubmitRequest, reportSubmitResponse);
    }

    /**
     * Delegates to CommitExaminCheck with the Commit execution type and returns its verdict
     * unchanged. Subclasses can override it to change or skip the examine step.
     */
    protected boolean checkExamineIsOk(CentralBillFilterInfo refBillFilterInfo, ApproveBillSubMitInfo bgmBill,
                                       ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {
        return new CommitExaminCheck().batchCheckExamine(ExamineExecTypeEnum.Commit, refBillFilterInfo, bgmBill,
                    reportSubmitRequest, reportSubmitResponse);
    }

    /**
     * 提交，需要校验必录项
     */
    protected boolean checkMetricNotNull(CentralBillFilterInfo refBillFilterInfo, ApproveBillSubMitInfo bgmBill,
                                         ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {
        // Same pattern as checkExamineIsOk, but runs the required-metric check. The existing
        // comment above names its purpose.
        return new MetricNotNullCheck().batchCheckExamine(ExamineExecTypeEnum.Commit, refBillFilterInfo, bgmBill,
                reportSubmitRequest, reportSubmitResponse);
    }


    /**
     * Asks the eb EPMPermissionService checkPermission operation about the "btn_submit" button. It
     * passes the model id, the current user, the metadata id of the app resolved from rptInfo, and
     * the resolved form id.
     */
    private void checkPerm(ApproveBillSubMitInfo rptInfo) {
        String appid = ApproveBillCommon.getAppId(rptInfo);
        String formId = ApproveBillCommon.getFormId(rptInfo);
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission",
                new Object[]{rptInfo.getSubmitDims().getModelId(), UserUtils.getUserId(),
                        AppMetadataCache.getAppInfo(appid).getId(), formId, "btn_submit"});
    }

    /**
     * Looks up report processes for the submitting organization and the selected template ids,
     * using the model, view, year period, data type and version from the submit dims. It throws
     * when the counts differ: for example, 3 template ids but 2 processes found raises "report
     * instance does not exist". Every path that does not throw returns true, including a null
     * rptInfo or null dims.
     */
    private Boolean checkReportProcess(ApproveBillSubMitInfo rptInfo) {
        if (rptInfo != null) {
            ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
            if (submitDims != null) {
                Set<Long> tempIds = submitDims.getTempIds();
                // The lookup is scoped to a single organization, the one in the submit dims.
                Set<Long> entityIds = new HashSet<>(16);
                entityIds.add(submitDims.getOrgId());
                List<ReportProcess> list = ReportProcessServiceImpl.getInstance()
                        .getReportProcessList(submitDims.getModelId(), submitDims.getViewId(), entityIds, tempIds,
                                submitDims.getYearPeriodId(), submitDims.getDataTypeId(), submitDims.getVersionId());
                if (list.size() != tempIds.size()) {
                    throw new KDBizException(ResManager.loadKDString("报表实例不存在", "ExportCommand_22", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        return true;
    }

    /**
     * The steps run in this order: permission check, report existence check, bill creation, extra
     * field values, then submission. Extra fields are written and saved before submission, so the
     * submit operation sees them.
     */
    protected void submitBill(ApproveBillSubMitInfo rptInfo, ReportSubmitRequest reportSubmitRequest,
                              ReportSubmitResponse reportSubmitResponse) {
        log.info("submitReport_getApproveBill");
        // 检查权限
        checkPerm(rptInfo);
        // 检查报表存在性
        log.info("submitReport_checkReportProcess");
        if (!checkReportProcess(rptInfo)) {
            return;
        }
        // 创建审批单
        log.info("submitReport_createApproveBillAuto");
        // The returned elements are DynamicObject bills. Their ids are read later in the Object[]
        // overload of submitBills.
        Object[] approveBillIds = createApproveBillAuto(rptInfo);
        // 审批单中字段默认值处理，要先于提交过程
        setExtendFieldToApproveBills(reportSubmitRequest.getExtendParamMap(), approveBillIds, reportSubmitResponse);
        // 提交
        log.info("submitReport_submitBills");
        submitBills(approveBillIds, rptInfo, reportSubmitRequest, reportSubmitResponse);
        log.info("submitReport_ok");
    }

    /**
     * Loads the new bills as eb_approvebill and copies each map entry onto the property of the
     * same name. For every bill and every unknown key it records an error and skips that key. If
     * the response holds any error after the loop, including errors added earlier, it throws
     * before saving, so no bill is partly updated. A null or empty map does nothing.
     */
    private void setExtendFieldToApproveBills(Map<String, Object> extendParamMap, Object[] approveBillIds,
                                              ReportSubmitResponse reportSubmitResponse) {
        if (extendParamMap != null && extendParamMap.size() > 0) {
            // 默认值处理
            DynamicObject[] load = BusinessDataServiceHelper.load(approveBillIds,
                    (IDataEntityType) BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
            // If no bills load, nothing is checked or saved.
            if (load != null && load.length > 0) {
                for (DynamicObject dynamicObject : load) {
                    for (Map.Entry<String, Object> entry : extendParamMap.entrySet()) {
                        if (!dynamicObject.containsProperty(entry.getKey())) {
                            // 反馈错误信息
                            reportSubmitResponse.addErrorInfo(ResManager.loadResFormat("审批单不存在字段：%1，请检查。",
                                    "AbstractReportSubmitService_002", "epm-eb-business", new Object[]{entry.getKey()}));
                            continue;
                        }
                        dynamicObject.set(entry.getKey(), entry.getValue());
                    }
                }
                if (reportSubmitResponse.hasErrorInfo()) {
                    throw new EpmReportSubmitErrorException("");
                }
                // Writes all modified bills in one update call.
                SaveServiceHelper.update(load);
            }
        }
    }

    /**
     * 添加保函的信息
     */
    protected void addBailOrg(ApproveBillSubMitInfo bgmBill, ReportSubmitRequest reportSubmitRequest) {
        // Resolves the submitting organization as an Entity member under the submitting view.
        // fillBailOrg returns 0 when the member or its relation is missing. Only an id that passes
        // IDUtils.isNotEmptyLong is stored, as a one-element set.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(reportSubmitRequest.getModelId());
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), reportSubmitRequest.getSubmitEntityViewId(),
                reportSubmitRequest.getSubmitEntityId());
        Long bailOrgId = fillBailOrg(bgmBill, member);
        if (IDUtils.isNotEmptyLong(bailOrgId)) {
            bgmBill.setBailOrgIds(Collections.singleton(bailOrgId));
        }
    }

    /**
     * Converts the created bills to their long ids. A null or empty array skips submission
     * entirely, so the List overload's "failed to create approval bill" error is not raised in
     * that case.
     */
    private void submitBills(Object[] approveBillIds, ApproveBillSubMitInfo rptInfo,
                             ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {

        if (approveBillIds != null && approveBillIds.length > 0) {
            List<Long> approveBillIdList = Arrays.stream(approveBillIds).map(p -> ((DynamicObject) p).getLong("id"))
                    .collect(Collectors.toList());
            submitBills(approveBillIdList, rptInfo, reportSubmitRequest, reportSubmitResponse);
        }
    }

    /**
     * Picks the creator by the runtime type of rptInfo. A null rptInfo matches neither branch and
     * returns null.
     */
    private Object[] createApproveBillAuto(ApproveBillSubMitInfo rptInfo) {
        Object[] approveBillIds = null;
        if (rptInfo != null && !((Object) rptInfo instanceof ApproveBillSubMitInfoEB)) {
            // 自动创建审批单
            approveBillIds = new ApproveBillAutoCreate().createApproveBillAuto(rptInfo);
        }
        // An EB request is created by the EB creator only, the general one being skipped for it.
        if ((Object) rptInfo instanceof ApproveBillSubMitInfoEB) {
            // 自动创建审批单
            approveBillIds = new ApproveBillAutoCreateEB().createApproveBillAuto(rptInfo);
        }
        return approveBillIds;
    }

    /**
     * Serializes the per-report description map to JSON under the "descInfo" option variable,
     * which travels with the submit operation. It is protected so subclasses can pass something
     * else.
     */
    protected void addApproveDesc(OperateOption op, ReportSubmitRequest reportSubmitRequest) {
        op.setVariableValue("descInfo", SerializationUtils.toJsonString(reportSubmitRequest.getRptApproveDescMap()));
    }

    /**
     * An empty id list is treated as a failure to create bills and throws. "currbizappid" carries
     * the app id resolved from rptInfo into the submit operation. The ids go to the helper as a
     * set, so duplicates collapse.
     */
    private void submitBills(List<Long> toSubmitBills, ApproveBillSubMitInfo rptInfo, ReportSubmitRequest reportSubmitRequest,
                             ReportSubmitResponse reportSubmitResponse) {
        if (CollectionUtils.isEmpty(toSubmitBills)) {
            throw new EpmReportSubmitErrorException(ResManager.loadKDString("创建审批单失败","BgDimRangeSelect_1","epm-eb-formplugin", new Object[0]));
        }
        String appid = ApproveBillCommon.getAppId(rptInfo);
        String formId = ApproveBillCommon.getFormId(rptInfo);
        log.info(StringUtils.join(new String[]{"submitReport_appid:", appid, formId}));
        // 调用审批单提交服务
        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", appid);
        // 提交时，写入说明信息
        addApproveDesc(op, reportSubmitRequest);
        OperationResult operationResult = ApproveBillSubmitHelper.getInstance().
                submitApproveBillWithShowMessage(null, appid, formId,
                        rptInfo.getSubmitDims().getModelId(), new HashSet<>(toSubmitBills), op);
        // If the helper returns null, no post-submit bookkeeping runs and no bill ids are added to
        // the response.
        if (operationResult != null) {
            // On failure, the helper's own message is used when it should be shown and is not
            // blank. Otherwise a generic "submit failed" text is used. Either way the method
            // throws.
            if (!operationResult.isSuccess()) {
                if (operationResult.isShowMessage() && StringUtils.isNotBlank(operationResult.getMessage())) {
                    throw new EpmReportSubmitErrorException(operationResult.getMessage());
                } else {
                    String title = ResManager.loadKDString("提交失败。", "ApproveBillList_002", "epm-eb-formplugin", new Object[0]);
                    throw new EpmReportSubmitErrorException(title);
                }
            }
            // A success that still carries a displayable message is passed back to the caller as a
            // warning, not an error.
            if (operationResult.isShowMessage() && StringUtils.isNotBlank(operationResult.getMessage())) {
                reportSubmitResponse.addWarningInfo(operationResult.getMessage());
            }
            // Only the ids the operation reports as successful get the follow-up work, in this
            // order: save the submit info, save the audit type, then update the reject status.
            // That last step uses the report process ids found for those bills.
            Set<Long> pkIds = operationResult.getSuccessPkIds().stream().map(ConvertUtils::toLong)
                    .collect(Collectors.toSet());
            // 保存提交后的审批信息
            ApproveUtils.getInstance().saveSubmitInfos(pkIds);
            ApproveUtils.getInstance().saveApproveBillAuditType(pkIds);
            Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(pkIds);
            ApproveUtils.getInstance().updateRejectBillStatus(pkIds, approveReportProcessIds);
            // 清空提交成功的主键
            operationResult.setSuccessPkIds(new ArrayList<>(16));
            // The response receives every id that was sent for submission, not only the successful
            // subset.
            reportSubmitResponse.getApproveBillIds().addAll(toSubmitBills);
        }
        log.info("submitReport_aftersubmitBills");
    }

    /**
     * Builds the submit parameters. The submit dims must be attached before addBailOrg, because
     * fillBailOrg reads the model id from them. getPeriodVersionDataTypeInfo runs before the view
     * id and commit type are set, so an override does not see those fields yet.
     */
    protected ApproveBillSubMitInfo getApproveBillParams(ReportSubmitRequest reportSubmitRequest, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();
        // The button key is always empty for this service.
        bgmBill.setBtnKey(StringUtils.EMPTY);
        bgmBill.setRptProcessType(reportSubmitRequest.getProcessTypeEnum().getIndex());
        bgmBill.setRptTemps(rptTemps);
        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        bgmBill.setSubmitDims(submitDims);
        submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
        submitDims.setModelId(reportSubmitRequest.getModelId());
        submitDims.setOrgId(reportSubmitRequest.getSubmitEntityId());
        // 参数
        getPeriodVersionDataTypeInfo(bgmBill, reportSubmitRequest);
        submitDims.setViewId(reportSubmitRequest.getSubmitEntityViewId());
        // Commit type is always "1" here.
        submitDims.setCommitType("1");
        // 保函
        log.info("submitReport_addBailOrg");
        addBailOrg(bgmBill, reportSubmitRequest);
        // 填充提交人的信息
        Long userId = UserUtils.getUserId();
        bgmBill.setCreaterId(userId);
        bgmBill.setApproveNote(reportSubmitRequest.getApproveNote());
        // Loads the current user and reads department, position and company through
        // BasicInfoHelper. Each field is copied only when present.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        Map<String, Object> userInfoMap = BasicInfoHelper.setFormInfo(null, null, true, dynamicObject);
        if (userInfoMap != null) {
            Object department = userInfoMap.get("department");
            if (department != null) {
                // Department comes back as a DynamicObject, and only its id is kept.
                bgmBill.setDepartment(((DynamicObject) department).getLong("id"));
            }
            Object position = userInfoMap.get("position");
            if (position != null) {
                bgmBill.setPosition(position.toString());
            }
            Object company = userInfoMap.get("company");
            if (company != null) {
                // Company comes back as a Map, and its "id" entry is converted to a long.
                bgmBill.setCreateOrgId(IDUtils.toLong(((Map) company).get("id")));
            }
        }
        return bgmBill;
    }

    /**
     * Returns the default bail id for the member's number within the model. It returns 0 when the
     * member is null or when no relation is found.
     */
    private Long fillBailOrg(ApproveBillSubMitInfo rptInfo, Member member) {
        if (member == null) {
            return 0L;
        }
        BailOrgRelation bailOrgRelation = BailOrgService.getInstance()
                .getBailOrgRelation(rptInfo.getSubmitDims().getModelId(), member.getNumber());
        if (bailOrgRelation != null) {
            return bailOrgRelation.getDefaultBailId();
        }
        return 0L;
    }

    /**
     * Empty hook. A subclass fills in the period, version and data type dims here. In this class
     * those dims stay unset.
     */
    protected void getPeriodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill, ReportSubmitRequest reportSubmitRequest) {
        // do nothing
    }

    /**
     * 查询报表实例，组装提交报表信息
     */
    protected List<ApproveBillRptTemp> batchGetTempInfo(ReportSubmitRequest reportSubmitRequest) {
        // Builds one ApproveBillRptTemp per report process record and returns an empty list for a
        // null request, empty ids or no records. Every entry gets the request's task list id. A
        // report gets a description only when the request map has a non-null value for its id.
        List<ApproveBillRptTemp> result = new ArrayList<>(16);
        if (reportSubmitRequest == null || CollectionUtils.isEmpty(reportSubmitRequest.getRptIds())) {
            return result;
        }
        Set<Long> rptIds = reportSubmitRequest.getRptIds();
        // 获取报表实例信息
        DynamicObjectCollection reportProcessDynamicList = ReportProcessAggService.getInstance()
                .queryReportProcessDynamicList(rptIds,
                        "id, template, template.name, template.templatetype, entity, status, approvebill");
        // If the query finds nothing, the empty list is returned. getApproveBillParams then still
        // runs with no report temps.
        if (CollectionUtils.isEmpty(reportProcessDynamicList)) {
            return result;
        }
        Map<Long, String> rptApproveDescMap = reportSubmitRequest.getRptApproveDescMap();
        for (DynamicObject dynamicObject : reportProcessDynamicList) {
            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
            // A null row or an empty template id aborts the whole batch with "report instance does
            // not exist", even if earlier rows were fine.
            if (dynamicObject == null || IDUtils.isEmptyLong(dynamicObject.getLong("template"))) {
                throw new KDBizException(ResManager.loadKDString("报表实例不存在", "ExportCommand_22", "epm-eb-formplugin", new Object[0]));
            }
            String reportName = dynamicObject.getString("template.name");
            approveBillRptTemp.setRptId(dynamicObject.getLong("id"));
            approveBillRptTemp.setTempId(dynamicObject.getLong("template"));
            approveBillRptTemp.setTempName(reportName);
            approveBillRptTemp.setRptType(dynamicObject.getString("template.templatetype"));
            approveBillRptTemp.setTaskListId(reportSubmitRequest.getTaskListId());
            approveBillRptTemp.setOrgId(dynamicObject.getLong("entity"));
            approveBillRptTemp.setStatus(dynamicObject.getString("status"));
            approveBillRptTemp.setApproveBillId(dynamicObject.getLong("approvebill"));
            // 如果有，取说明信息
            if (rptApproveDescMap != null
                    && rptApproveDescMap.get(dynamicObject.getLong("id")) != null) {
                approveBillRptTemp.setApproveDesc(rptApproveDescMap.get(dynamicObject.getLong("id")));
            }
            result.add(approveBillRptTemp);
        }
        return result;
    }

    /**
     * Empty hook for work after a submission. It also runs when doSubmit returned early without
     * creating bills.
     */
    @Override
    public void afterSubmit(ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {

    }
}
