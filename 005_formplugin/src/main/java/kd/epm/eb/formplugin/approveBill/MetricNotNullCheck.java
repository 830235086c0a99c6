/*
 * Enforces must-input metric cells when report templates are submitted. Each submitted template is
 * loaded and kept only if it is editable, has a must-input metric cell, and does not place the
 * metric dimension on the viewpoint or page. For each kept template it builds a check range and
 * one not-null examine rule per must-input metric, then runs all of them in one multi-check in
 * doCheckNotNull. If any report fails, showMetricNotNullCheck opens a modal result dialog and the
 * submit check returns false. The dialog's close callback uses the key "needCheckMetricNotNull",
 * which is also the custom parameter that switches this check on.
 */
package kd.epm.eb.formplugin.approveBill;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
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
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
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
 * 度量必录检查
 */
public class MetricNotNullCheck extends CommitExaminCheck {

    /**
     * Returns true to let the submission continue, and false only when doCheckNotNull finds a
     * failing report.
     */
    @Override
    public boolean batchCheckExamine(ExamineExecTypeEnum execTypeEnum, CentralBillFilterInfo billFilterInfo, ApproveBillSubMitInfo rptInfo, IFormView formView, IBgTaskExecutePlugin formPlugin) {
        Object needCheckMetricNotNull = formView.getFormShowParameter().getCustomParam("needCheckMetricNotNull");
        // The check runs only when the custom parameter is a Boolean true; if it is absent or
        // false, the check is skipped.
        if (needCheckMetricNotNull == null || !(Boolean) needCheckMetricNotNull) {
            return true;
        }
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        if (rptTemps == null || rptTemps.size() == 0) {
            return true;
        }
        List<ITemplateModel> needCheckNotNullTemplateModels = new ArrayList<>(16);
        Map<Long, Set<ExamineDto>> templateNotNullChcekExamineMap = new HashMap<>(16);
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        // For the REPORT process type, the task list is resolved through querySchemeAssign from
        // the submit dimensions. Otherwise the task list id is taken as is. Both branches read
        // only the first template, which the empty check above guarantees exists.
        Long taskListId = ProcessTypeEnum.REPORT.getIndex() == rptInfo.getRptProcessType() ? ReportVarUtil.querySchemeAssign(rptInfo.getSubmitDims().getModelId(), rptInfo.getSubmitDims().getDataTypeId(),
                rptInfo.getSubmitDims().getVersionId(), rptInfo.getSubmitDims().getYearPeriodId(), rptInfo.getRptTemps().iterator().next().getTaskListId()) :
                rptInfo.getRptTemps().iterator().next().getTaskListId();
        // Report variable values are computed once and reused for every template's range and for
        // the multi-check request.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(rptInfo.getRptProcessType(), rptInfo.getSubmitDims().getModelId(), taskListId);
        Map<Long, ReportCheckRange> tempReportCheckRange = new HashMap<>(16);
        for (Long temp : tempids) {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(temp, "eb_templateentity");
            String data = (String) dyna.get("data");
            // Templates without stored layout data can hold no metric cells and are skipped.
            if (StringUtils.isEmpty(data)) {
                continue;
            }
            BgTemplate templateBaseInfo = getTemplateBaseInfo(dyna);
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data) ;
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            //视点维和页面维不能包含度量维
            if (CollectionUtils.isNotEmpty(templateModel.getMetricCellStyleInfo()) && !dyna.getBoolean("isReadOnly")) {
                // A metric dimension on the viewpoint or page means the template is skipped
                // entirely.
                Optional<IViewPointDimensionEntry> first = templateModel.getViewpointmembentry().stream().filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst();
                if (first.isPresent()) {
                    continue;
                }
                Optional<IPageDimensionEntry> first1 = templateModel.getPagemembentry().stream().filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst();
                if (first1.isPresent()) {
                    continue;
                }
                // At least one cell must be flagged must-input; a null flag counts as false.
                Optional<MetricCellStyleInfo> first2 = templateModel.getMetricCellStyleInfo().stream().filter(x -> x.getMustInput() != null && x.getMustInput()).findFirst();
                if (!first2.isPresent()) {
                    continue;
                }
                MemberPropCache memberPropCache =MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
                // The range is built by the inherited getReportCheckRange from the filter, the
                // member property cache and the variable values.
                ReportCheckRange reportCheckRange = getReportCheckRange(billFilterInfo, null, modelCache, memberPropCache, templateModel, rptInfo, varValues, Boolean.FALSE);
                Set<String> accountSet = new HashSet<>(16);
                Set<String> metricSet = new HashSet<>(16);
                List<CheckRange> removeRange =new ArrayList<>(16);
                if (reportCheckRange == null || CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList())) {
                    continue;
                }
                for (CheckRange checkRange : reportCheckRange.getCheckRangeList()) {
                    // A range where any dimension has an empty member set cannot select cells. It
                    // is set aside and contributes no accounts or metrics.
                    Optional<Map.Entry<String, Set<String>>> first3 = checkRange.getCheckRange().entrySet().stream().filter(x -> CollectionUtils.isEmpty(x.getValue())).findFirst();
                    if (first3.isPresent()) {
                        removeRange.add(checkRange);
                        continue;
                    }
                    accountSet.addAll(checkRange.getCheckRange().get(SysDimensionEnum.Account.getNumber()));
                    metricSet.addAll(checkRange.getCheckRange().get(SysDimensionEnum.Metric.getNumber()));
                }
                // Removal happens after the loop so the list is not changed while it is being
                // iterated.
                reportCheckRange.getCheckRangeList().removeAll(removeRange);
                // If every range was removed, or no account or metric was collected, no rule could
                // apply, so the template is skipped.
                if ( CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList()) ||CollectionUtils.isEmpty(accountSet) || CollectionUtils.isEmpty(metricSet)) {
                    continue;
                }
                // The template model and its range are registered together under the same template
                // id. doCheckNotNull pairs them by that id, so both must be added or neither.
                needCheckNotNullTemplateModels.add(templateModel);
                tempReportCheckRange.put(temp, reportCheckRange);
                // One account scope, the union over all surviving ranges, is shared by every rule
                // of this template.
                Map<String, Set<String>> accountMap = new HashMap<>(16);
                accountMap.put(SysDimensionEnum.Account.getNumber(), accountSet);
                Set<ExamineDto> examineDtos = new HashSet<>(16);
                for (int i = 0; i < templateModel.getMetricCellStyleInfo().size(); i++) {
                    MetricCellStyleInfo metricCellStyleInfo = templateModel.getMetricCellStyleInfo().get(i);
                    // A rule is made only for must-input metrics that fall inside the surviving
                    // ranges. A null getMustInput is treated as not must-input.
                    if (Boolean.TRUE.equals(metricCellStyleInfo.getMustInput()) && metricSet.contains(metricCellStyleInfo.getMetricNumber())) {
                        StringBuilder sb = new StringBuilder();
                        // For a metric numbered M001 in template 123, the formula is
                        // @NOTNULL("Metric|M001") and the name and number are Metric_M001_123.
                        // MetricNotNullCheckUtils.getNullMertic later splits that name on
                        // underscores to recover M001.
                        sb.append("@NOTNULL(\"Metric|")
                                .append(metricCellStyleInfo.getMetricNumber())
                                .append("\")");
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
                        // Absolute-value check with zero tolerance and FORBID behavior, so an
                        // empty must-input metric blocks the report.
                        examineDto.setExamineCheckTypeEnum(ExamineCheckTypeEnum.ABSOLUTE_VALUE);
                        examineDto.setTolerance(new BigDecimal("0"));
                        examineDto.setExamineBehaviorEnum(ExamineBehaviorEnum.FORBID);
                        // Limits the rule to this template only.
                        examineDto.setDisTempIds(Collections.singletonList(temp));
                        examineDtos.add(examineDto);
                    }
                }
                // The set can be empty if no must-input metric lies inside the collected metric
                // set.
                templateNotNullChcekExamineMap.put(temp, examineDtos);
            }

        }
        // The multi-check runs only if at least one template passed every filter above.
        if (CollectionUtils.isNotEmpty(needCheckNotNullTemplateModels)) {
            return doCheckNotNull(execTypeEnum, formPlugin, formView, modelCache, needCheckNotNullTemplateModels, rptInfo, varValues, templateNotNullChcekExamineMap, tempReportCheckRange);
        }
        return true;

    }

    /**
     * 提交时执行的度量必录校验
     */
    protected boolean doCheckNotNull(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin, IFormView formView, IModelCacheHelper modelCache, List<ITemplateModel> templateModels, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues, Map<Long, Set<ExamineDto>> templateNotNullChcekExamineMap, Map<Long, ReportCheckRange> tempReportCheckRange) {
        // Builds one request covering all qualifying templates, stamped with the current user, the
        // plugin's model and the budget-table-submit trigger.
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(formPlugin.getModelId());
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(templateModels.size());
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        multiExamineCheckRequest.setVarValues(varValues);
        multiExamineCheckRequest.setTemplateMetricNullChcekExamineMap(templateNotNullChcekExamineMap);
        // Each range is looked up by the template base info id. That id must equal the template id
        // key used in batchCheckExamine, or the lookup yields null.
        for (ITemplateModel templateModel : templateModels) {
            reportCheckRanges.add(tempReportCheckRange.get(templateModel.getTemplateBaseInfo().getId()));
        }
        // The list is empty only when no template models were passed in.
        if (CollectionUtils.isEmpty(reportCheckRanges)) {
            return true;
        }
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);
        // True when at least one report's overall result is not a pass.
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        //需要弹框提示
        if (templateNotNullChcekExamineMap!=null && result) {
            // Only failing reports are passed on, so the dialog lists just those.
            List<ExamineCheckReport> collect = examineCheckReports.stream().filter(x -> !x.getExamineCheckResultEnum().isPass()).collect(Collectors.toList());
            showMetricNotNullCheck(formView, formPlugin, collect, rptInfo);
            return false;
        }
        return true;
    }

    /**
     * The reports and submit info are passed as JSON custom parameters.
     * MetricNotNullCheckPlugin.initData and MetricNotNullCheckUtils.getExcelCheckResult read them
     * back under the same keys. The close callback sends the action id "needCheckMetricNotNull" to
     * the calling plugin, and the form opens modal under the current page.
     */
    public void showMetricNotNullCheck(IFormView formView, IBgTaskExecutePlugin formPlugin, List<ExamineCheckReport> examineCheckReports, ApproveBillSubMitInfo rptInfo) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("examineCheckReport", SerializationUtils.toJsonString(examineCheckReports));
        formShowParameter.setCustomParam("rptInfo", SerializationUtils.toJsonString(rptInfo));
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "needCheckMetricNotNull"));
        formShowParameter.setCustomParam("modelid", formPlugin.getModelId());
        formShowParameter.setFormId("eb_metric_notmullcheck");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(formView.getPageId() );
        formView.showForm(formShowParameter);
    }
}
