/*
 * Runs the metric not-null step of bill submission checking when the submit request asks for it. A
 * template is checked only if it is editable, has must-input metric cells and has no Metric
 * dimension on its viewpoint or page axes. batchCheckExamine loads and parses each submitted
 * template and derives its check range through the inherited getReportCheckRange. It then trims
 * that range and builds one generated not-null examine rule per required metric still in range.
 * The qualifying templates, their ranges and their rules go into three collections that
 * doCheckNotNull combines into one multi-check request. A false return means at least one rule
 * failed.
 */
package kd.epm.eb.business.approveBill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc 单据检查 - 指标非空检查
 */
public class MetricNotNullCheck extends CommitExaminCheck {

    /**
     * Returns true when the check is not requested, no templates are submitted or no template
     * qualifies; otherwise returns the outcome of doCheckNotNull.
     */
    @Override
    public boolean batchCheckExamine(ExamineExecTypeEnum execTypeEnum, CentralBillFilterInfo billFilterInfo,
                                    ApproveBillSubMitInfo rptInfo, ReportSubmitRequest reportSubmitRequest,
                                    ReportSubmitResponse reportSubmitResponse) {

        // 流程需要做指标非空检查
        if (!reportSubmitRequest.isNeedCheckMetricNotNull()) {
            return true;
        }
        // With no templates there is nothing to verify, so the step passes.
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        if (rptTemps == null || rptTemps.size() == 0) {
            return true;
        }


        List<ITemplateModel> needCheckNotNullTemplateModels = new ArrayList<>(16);
        // 模板是否必录公式集合
        Map<Long, Set<ExamineDto>> templateNotNullChcekExamineMap = new HashMap<>(16);


        // 查询模板
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        // One model cache is used for every template; it supplies the member property cache and
        // the model id of the multi-check request.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());


        // 提交流程需要查询方案
        Long taskListId = ProcessTypeEnum.REPORT.getIndex() == rptInfo.getRptProcessType() ?
                ReportVarUtil.querySchemeAssign(rptInfo.getSubmitDims().getModelId(),
                        rptInfo.getSubmitDims().getDataTypeId(),
                        rptInfo.getSubmitDims().getVersionId(),
                        rptInfo.getSubmitDims().getYearPeriodId(),
                        rptInfo.getRptTemps().iterator().next().getTaskListId()) :
                rptInfo.getRptTemps().iterator().next().getTaskListId();

        // taskListId is the assigned scheme for report processes, or the first template's task
        // list otherwise; the earlier emptiness check guarantees that first element exists. It
        // selects which variable values are loaded, and these feed both range building and the
        // check request.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(rptInfo.getRptProcessType(),
                rptInfo.getSubmitDims().getModelId(),
                taskListId);


        // Keyed by template id; only templates that end up in the check list get an entry.
        Map<Long, ReportCheckRange> tempReportCheckRange = new HashMap<>(16);

        // Each template is handled on its own, and every continue below simply leaves that
        // template out of the check.
        for (Long temp : tempids) {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(temp, "eb_templateentity");
            // The data field holds the template JSON; a template without it has nothing to check.
            String data = (String) dyna.get("data");
            if (StringUtils.isEmpty(data)) {
                continue;
            }

            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            if (templateModel == null) {
                continue;
            }

            // 设置模板基础信息
            BgTemplate templateBaseInfo = getTemplateBaseInfo(dyna);
            // Base info must be set here because rule construction reads its dataset and model
            // ids, and doCheckNotNull reads its id to find the range.
            templateModel.setTemplateBaseInfo(templateBaseInfo);


            //视图、页面有指标维度，不做非空检查
            if (CollectionUtils.isNotEmpty(templateModel.getMetricCellStyleInfo()) && !dyna.getBoolean("isReadOnly")) {
                Optional<IViewPointDimensionEntry> first = templateModel.getViewpointmembentry().stream().filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst();
                if(first.isPresent()){
                    continue;
                }
                Optional<IPageDimensionEntry> first1 = templateModel.getPagemembentry().stream().filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst();
                if(first1.isPresent()){
                    continue;
                }

                // At least one cell must be marked must-input; a null mustInput counts as not
                // required.
                Optional<MetricCellStyleInfo> first2 = templateModel.getMetricCellStyleInfo().stream().filter(x -> x.getMustInput()!=null&&x.getMustInput()).findFirst();
                if(!first2.isPresent()){
                    continue;
                }

                // Property cache of the model, needed by the range builder.
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());


                // The null argument and Boolean.FALSE are passed as-is to the inherited range
                // builder.
                ReportCheckRange reportCheckRange = getReportCheckRange(billFilterInfo, null, modelCache
                        , memberPropCache, templateModel, rptInfo, varValues,Boolean.FALSE);


                Set<String> accountSet = new HashSet<>(16);
                Set<String> metricSet = new HashSet<>(16);

                // Ranges to drop are gathered first and removed after the loop, so the list is not
                // changed while it is being iterated.
                List<CheckRange> removeRange = new ArrayList<>(16);
                if (reportCheckRange != null && !CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList())) {
                    for (CheckRange checkRange : reportCheckRange.getCheckRangeList()) {
                        // A range with any dimension whose member set is empty is dropped whole;
                        // for example, Account mapped to {A1} and Metric mapped to {} contributes
                        // nothing.
                        Optional<Map.Entry<String, Set<String>>> first3 = checkRange.getCheckRange().entrySet().stream().filter(x -> CollectionUtils.isEmpty(x.getValue())).findFirst();
                        if(first3.isPresent()){
                            removeRange.add(checkRange);
                            continue;
                        }

                        // Account and Metric members are pooled across all remaining ranges of
                        // this template.
                        accountSet.addAll(checkRange.getCheckRange().get(SysDimensionEnum.Account.getNumber()));
                        metricSet.addAll(checkRange.getCheckRange().get(SysDimensionEnum.Metric.getNumber()));
                    }
                    //移除存在空维度成员的检查范围
                    reportCheckRange.getCheckRangeList().removeAll(removeRange);
                    // The template is kept only if a range survives and both pools hold members.
                    if (CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList()) || CollectionUtils.isEmpty(accountSet) || CollectionUtils.isEmpty(metricSet)) {
                        continue;
                    }

                    needCheckNotNullTemplateModels.add(templateModel);
                    tempReportCheckRange.put(temp, reportCheckRange);
                } else {
                    // A null or empty range leaves the template unchecked.
                    continue;
                }



                // One scope map is shared by all rules of this template, limiting each rule to the
                // pooled accounts.
                Map<String, Set<String>> accountMap = new HashMap<>(16);
                accountMap.put(SysDimensionEnum.Account.getNumber(), accountSet);
                Set<ExamineDto> examineDtos = new HashSet<>(16);
                for (int i = 0; i < templateModel.getMetricCellStyleInfo().size(); i++) {
                    MetricCellStyleInfo metricCellStyleInfo = templateModel.getMetricCellStyleInfo().get(i);
                    // Only must-input metrics found in the pooled metric members get a rule, so a
                    // required metric outside the range is not checked.
                    if (Boolean.TRUE.equals(metricCellStyleInfo.getMustInput()) && metricSet.contains(metricCellStyleInfo.getMetricNumber())) {
                        StringBuilder sb = new StringBuilder();
                        // For metric M01 in template 1001 this gives the formula
                        // @NOTNULL("Metric|M01") and the name and number Metric_M01_1001.
                        sb.append("@NOTNULL(\"Metric|").append(metricCellStyleInfo.getMetricNumber()).append("\")");
                        ExamineDto examineDto = new ExamineDto();
                        examineDto.setId(GlobalIdUtil.genGlobalLongId());
                        String name = "Metric_" + metricCellStyleInfo.getMetricNumber() + "_" + temp;
                        examineDto.setName(name);
                        examineDto.setNumber(name);
                        examineDto.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
                        examineDto.setModelId(templateModel.getTemplateBaseInfo().getModelID());
                        examineDto.setMainDimension(SysDimensionEnum.Metric.getNumber());
                        examineDto.setFormulaStr(sb.toString());
                        examineDto.setScopes(accountMap);
                        // Absolute-value comparison with zero tolerance, and a failing rule uses
                        // the FORBID behaviour.
                        examineDto.setExamineCheckTypeEnum(ExamineCheckTypeEnum.ABSOLUTE_VALUE);
                        examineDto.setTolerance(new BigDecimal("0"));
                        examineDto.setExamineBehaviorEnum(ExamineBehaviorEnum.FORBID);
                        // Restricts the rule to the template that produced it.
                        examineDto.setDisTempIds(Collections.singletonList(temp));
                        examineDtos.add(examineDto);
                    }
                }

                // The set may be empty when no required metric falls inside the range, yet the
                // template still stays in the check list.
                templateNotNullChcekExamineMap.put(temp, examineDtos);
            }
        }

        // Only templates that passed every filter are checked.
        if (CollectionUtils.isNotEmpty(needCheckNotNullTemplateModels)) {
            return doCheckNotNull(modelCache, needCheckNotNullTemplateModels, rptInfo,varValues, templateNotNullChcekExamineMap,
                    tempReportCheckRange, reportSubmitResponse);
        }


        return true;
    }


    /**
     * @desc 模板指标非空检查
     */
    protected boolean doCheckNotNull(IModelCacheHelper modelCache, List<ITemplateModel> templateModels, ApproveBillSubMitInfo rptInfo,
                                     Map<String, Map<String, String>> varValues,
                                     Map<Long, Set<ExamineDto>> templateNotNullChcekExamineMap,
                                     Map<Long, ReportCheckRange> tempReportCheckRange,
                                     ReportSubmitResponse reportSubmitResponse) {
        // The request carries the current user, the model and the budget-table-submit trigger
        // event.
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(modelCache.getModelobj().getId());
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);

        // One range per qualifying template, kept in template order.
        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(templateModels.size());
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        // 方案变量值
        multiExamineCheckRequest.setVarValues(varValues);
        // 模板 - 公式 映射
        multiExamineCheckRequest.setTemplateMetricNullChcekExamineMap(templateNotNullChcekExamineMap);


        for (ITemplateModel templateModel : templateModels) {
            // Looked up by the base info id, which must match the loaded template id used as the
            // key in batchCheckExamine.
            reportCheckRanges.add(tempReportCheckRange.get(templateModel.getTemplateBaseInfo().getId()));
        }


        // 执行校验
        if (CollectionUtils.isEmpty(reportCheckRanges)) {
            return true;
        }


        // All generated rules for all templates run in a single multi-check call.
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);

        // True when any returned report did not pass.
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());


        if (templateNotNullChcekExamineMap != null && result) {
            List<ExamineCheckReport> collect = examineCheckReports.stream().filter(x -> !x.getExamineCheckResultEnum().isPass()).collect(Collectors.toList());
            // The full report list returned by multiCheck is stored on the response before failing
            // the step.
            reportSubmitResponse.setMetricNotNullCheckReports(examineCheckReports);
            return false;
        }
        // Every report passed, so the step passes.
        return true;
    }
}
