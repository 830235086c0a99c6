/*
 * Runs examine (cross-check) rules against the reports in an approval submission and decides
 * whether the submission may go on. batchCheckExamine loads each distinct template that has
 * examine rules and parses its stored layout into a template model. doCheckExamine then builds one
 * ReportCheckRange per template, or per report row in CheckInList mode, through
 * getReportCheckRange, which merges page-dimension members from getPageMems, row and column
 * members of each area, float members and dataset defaults. The ranges go to
 * ExamineCheckServiceImpl.multiCheck, and the results choose the notification, the cached
 * "currBill" JSON, the result popup and the boolean returned. The page-cache keys "sourceFrom" and
 * "commitType" decide both the popup shown and whether a failing-but-allowed result still returns
 * true.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.cache.ExamineCacheContext;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.utils.FixReportUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance fields, only a static logger and a constant dimension set, so a new instance
 * can be made for each check and the methods keep no state between calls.
 */
public class CommitExaminCheck {
    private final static Log log = LogFactory.getLog(CommitExaminCheck.class);
    /**
     * Page dimensions whose members come from the submitted dimensions (or the report row's
     * organisation) instead of from the template's quoted members; getPageMems copies every other
     * page dimension straight from allDimMems.
     */
    private final static Set<String> replaceDimSets = Sets.newHashSet("Entity", "BudgetPeriod",
            "DataType", "Version");

    /**
     * Returns true when submission may continue and false when the examine check blocks it. It
     * loads template models for the report templates, resolves report variable values, and hands
     * everything to doCheckExamine; it returns true early when there are no report rows or no
     * template needs checking.
     */
    public boolean batchCheckExamine(ExamineExecTypeEnum execTypeEnum, CentralBillFilterInfo refBillFilterInfo,
                                     ApproveBillSubMitInfo rptInfo, IFormView formView, IBgTaskExecutePlugin formPlugin) {
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();

        // A null or empty report list means there is nothing to examine, so the submission is let
        // through without building any request.
        if (rptTemps == null || rptTemps.size() == 0) {
            // 如果报表主键信息为空则返回不做检测
            return true;
        }
        // 查询出数据集、默认维度、筛选模式、模板树元素等基础信息
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        // For the REPORT process type the first report row's task list id is mapped through
        // querySchemeAssign together with model, data type, version and year period; for other
        // process types that id is used as is. Only the first row of rptTemps is read here.
        Long taskListId = ProcessTypeEnum.REPORT.getIndex() == rptInfo.getRptProcessType() ? ReportVarUtil.querySchemeAssign(rptInfo.getSubmitDims().getModelId(),
                rptInfo.getSubmitDims().getDataTypeId(), rptInfo.getSubmitDims().getVersionId(), rptInfo.getSubmitDims().getYearPeriodId(),rptInfo.getRptTemps().iterator().next().getTaskListId()) : rptInfo.getRptTemps().iterator().next().getTaskListId();
        // The variable values resolved here are passed unchanged to every range calculation and to
        // the request, so variables in members resolve the same way in all templates.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(rptInfo.getRptProcessType(),rptInfo.getSubmitDims().getModelId(),taskListId);
        //查询模板信息
        List<ITemplateModel> templateModels = new ArrayList<>(tempids.size());
        ExamineCache examineCache = ExamineCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());

        // tempids is a set, so a template shared by several report rows is loaded and parsed once;
        // CheckInList mode later fans it out again per row.
        for (Long temp : tempids) {
            // A template without examine rules in the model's examine cache adds no model, so it
            // gets no check range and cannot fail the check.
            Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(temp);
            if(CollectionUtils.isEmpty(examineDtos)){
                // 无勾稽关系的模板不需要检查
                continue;
            }
            // Loads the full template entity because both the layout JSON in "data" and the
            // base-info fields read by getTemplateBaseInfo are needed.
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(temp, "eb_templateentity");
            String data = (String) dyna.get("data");
            // A template whose stored layout is empty is skipped in the same way as one without
            // examine rules.
            if(StringUtils.isEmpty(data)){
                continue;
            }

            // 获取模板区域信息
            ITemplateModel templateModel;
            if (StringUtils.isNotEmpty(data)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            } else {
                templateModel = TemplateFactory.buildTemplateModel();
            }
            //获取表基本信息
            templateModel.setTemplateBaseInfo(getTemplateBaseInfo(dyna));

            templateModels.add(templateModel);

        }
        // Nothing left to check: in CheckInList mode the user gets a tip unless the plugin page
        // cache holds "true" under "hideUnExamineTip"; the result is true in every case.
        if (CollectionUtils.isEmpty(templateModels)) {
            String hideExamineTip = formPlugin.getView().getPageCache().get("hideUnExamineTip");
            if (ExamineExecTypeEnum.CheckInList == execTypeEnum && !"true".equals(hideExamineTip)) {
                formView.showTipNotification(ResManager.loadKDString("未检测关联的勾稽关系。",
                        "BgExamineCheckCommand_9", "epm-eb-formplugin"));
            }
            return true;
        }


        // Everything gathered above (model cache, parsed models, filter info and variables) is
        // handed on; the boolean from doCheckExamine becomes the caller's go or stop signal.
        return this.doCheckExamine(execTypeEnum, formPlugin, formView, modelCache, templateModels, refBillFilterInfo, rptInfo, varValues);
    }

    @NotNull
    protected BgTemplate getTemplateBaseInfo(DynamicObject dyna) {
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setBizModel(dyna.getLong("dataset.businessmodel.id"));
        templateBaseInfo.setDatasetID(dyna.getDynamicObject("dataset").getLong("id"));
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1":"0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1":"0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1":"0");
        return templateBaseInfo;
    }


    /**
     * 流程审批时的默认维度成员；
     */
    private Map<String, Collection<String>> getPageMems(Long orgViewId, Long orgId, Long yearPeriodId, Long dataTypeId, Long versionId, IModelCacheHelper modelCache, Map<String, Collection<String>> allDimMems, ITemplateModel templateModel, Boolean includeNotLeaf) {
        // Builds the page-dimension member sets for a whole submission, taking organisation,
        // period, data type and version from the submitted dimensions. It returns an empty map
        // when the template has no page dimensions, and a key is added only for dimensions that
        // appear on the page.
        Map<String, Collection<String>> pageMembers = new HashMap<>(16);
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (pageMems == null || pageMems.size() == 0) {
            return pageMembers;
        }
        Set<String> members = null;
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimKey = pageMem.getDimension().getNumber();

            // For page dimensions outside the four replaced ones the value is whatever allDimMems
            // holds, which can be null when the template quotes no members of that dimension.
            if (!replaceDimSets.contains(dimKey)) {
                //其他维度取原始的范围
                pageMembers.put(dimKey, allDimMems.get(dimKey));
                continue;
            }
            switch (dimKey) {
                case "Entity":
                    //从提交的维度中获取
                    Member member = modelCache.getMember(dimKey, orgId);
                    if (member != null) {
                        if (!includeNotLeaf) {
                            // Entity uses the ONLY range of the submitted organisation in the
                            // given view; with includeNotLeaf false, non-leaf members are dropped,
                            // so a non-leaf organisation gives an empty set and later an empty
                            // range for that dimension.
                            List<Member> memberList = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex());
                            members = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());

                        } else {
                            members = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex()).stream().map(Member::getNumber).collect(Collectors.toSet());
                        }

                    }
                    // This may put null when the organisation member is missing. Callers copy only
                    // a non-null value of pageDims.get.
                    pageMembers.put(dimKey, members);
                    break;
                case "BudgetPeriod":
                    //从提交的维度中获取
                    member = modelCache.getMember(dimKey, yearPeriodId);
                    if (!includeNotLeaf) {
                        // BudgetPeriod uses the ALL range around the submitted year-period member,
                        // without a view id; with includeNotLeaf false only the leaf members of
                        // that range are kept.
                        List<Member> memberList = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex());
                        members = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                    } else {
                        members = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(Member::getNumber).collect(Collectors.toSet());

                    }
                    pageMembers.put(dimKey, members);
                    break;
                case "DataType":
                    //从提交的维度中获取
                    member = modelCache.getMember(dimKey, dataTypeId);
                    if (!includeNotLeaf) {
                        // Data type is a single member; asking for leaves only while the submitted
                        // member is not a leaf yields an empty set rather than its children.
                        if (member.isLeaf()) {
                            pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        } else {
                            pageMembers.put(dimKey, new HashSet<>(16));
                        }
                    } else {
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                    }
                    break;
                case "Version":
                    //从提交的维度中获取
                    member = modelCache.getMember(dimKey, versionId);
                    // Version follows the same rule as data type: the submitted member itself, or
                    // an empty set when leaves are required and it is not a leaf.
                    if (!includeNotLeaf) {
                        if (member.isLeaf()) {
                            pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        } else {
                            pageMembers.put(dimKey, new HashSet<>(16));
                        }
                    } else {
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                    }
                    break;
                default:
                    break;
            }
        }
        return pageMembers;
    }

    /**
     * Same rules as the overload above, but the organisation comes from the given report row while
     * period, data type and version come from the submission; used when each report row is checked
     * on its own.
     */
    private Map<String, Collection<String>> getPageMems(ApproveBillSubMitInfo rptInfo, ApproveBillRptTemp approveBillRptTemp, Map<String, Collection<String>> allDimMems, IModelCacheHelper modelCache, ITemplateModel templateModel, Boolean includeNotLeaf) {
        Map<String, Collection<String>> pageMembers = new HashMap<>(16);
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (pageMems == null || pageMems.size() == 0) {
            return pageMembers;
        }
        Set<String> members = null;
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimKey = pageMem.getDimension().getNumber();

            if (!replaceDimSets.contains(dimKey)) {
                //其他维度取原始的范围
                pageMembers.put(dimKey, allDimMems.get(dimKey));
                continue;
            }
            // The organisation view of the submission is reused for the row's organisation, so the
            // row's org is looked up in the same view as the submitted one.
            Long orgViewId = rptInfo.getSubmitDims().getViewId();
            switch (dimKey) {

                case "Entity":
                    //报表上的值
                    Member member = modelCache.getMember(dimKey, approveBillRptTemp.getOrgId());
                    if (member != null) {
                        if (!includeNotLeaf) {
                            List<Member> memberList = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex());
                            members = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());

                        } else {
                            members = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex()).stream().map(Member::getNumber).collect(Collectors.toSet());
                        }

                    }
                    pageMembers.put(dimKey, members);
                    break;
                case "BudgetPeriod":
                    //从审批上的维度中获取
                    member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getYearPeriodId());
                    if (!includeNotLeaf) {
                        List<Member> memberList = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex());
                        members = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());

                    } else {
                        members = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(Member::getNumber).collect(Collectors.toSet());
                    }
                    pageMembers.put(dimKey, members);
                    break;
                case "DataType":
                    //从审核上的值
                    member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getDataTypeId());
                    // Data type and version still come from the submission even here, so all rows
                    // of one submission share these two page members.
                    if (!includeNotLeaf) {
                        if (member.isLeaf()) {
                            pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        } else {
                            pageMembers.put(dimKey, new HashSet<>(16));
                        }
                    } else {
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                    }

                    break;
                case "Version":
                    //从审核上的值
                    member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getVersionId());
                    if (!includeNotLeaf) {
                        if (member.isLeaf()) {
                            pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        } else {
                            pageMembers.put(dimKey, new HashSet<>(16));
                        }
                    } else {
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                    }
                    break;
                default:
                    break;
            }
        }
        return pageMembers;
    }

    /**
     * Builds a multi-report examine request with the current user, the plugin's model id and the
     * budget-table-submit trigger, fills it with one range per template or per report row, and
     * runs multiCheck. The returned flag is false when a failing result must stop submission, and
     * also for allowed failures or annotations when the commit type is not "commit" and the source
     * is not excel.
     */
    protected boolean doCheckExamine(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin, IFormView formView, IModelCacheHelper modelCache, List<ITemplateModel> templateModels, CentralBillFilterInfo refBillFilterInfo, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues) {
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(formPlugin.getModelId());
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(templateModels.size());
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        // The process type index stored on the submission is turned back into the enum so the
        // service knows whether it checks reports or tasks.
        multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.getProcessTypeByIndex(rptInfo.getRptProcessType()));
        // 报表变量取值
        multiExamineCheckRequest.setVarValues(varValues);
        // One member-property cache for the model is shared by all range calculations, so
        // property-based member references resolve the same way for each template.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        //按照表进行分组
        Map<Long, List<ApproveBillRptTemp>> reportProcessMap = Collections.emptyMap();
        // Grouping by template id is needed only in CheckInList mode; in other modes the empty map
        // is never read.
        if (execTypeEnum == ExamineExecTypeEnum.CheckInList) {
            reportProcessMap = rptInfo.getRptTemps().stream().collect(Collectors.groupingBy(ApproveBillRptTemp::getTempId));
        }
        for (ITemplateModel templateModel : templateModels) {

            // CheckInList builds one range per report row of the template, using the row's
            // organisation; a template with no matching rows adds nothing.
            if (execTypeEnum == ExamineExecTypeEnum.CheckInList) {
                List<ApproveBillRptTemp> approveBillRptTemps = reportProcessMap.get(templateModel.getTemplateBaseInfo().getId());
                if (approveBillRptTemps != null) {
                    for (ApproveBillRptTemp approveBillRptTemp : approveBillRptTemps) {
                        ReportCheckRange reportCheckRange = getReportCheckRange(refBillFilterInfo, approveBillRptTemp, modelCache, memberPropCache, templateModel, rptInfo, varValues);
                        if (reportCheckRange != null) {
                            // Fixed templates are checked as a cartesian product of their member
                            // sets, dynamic templates are not.
                            if (templateModel instanceof FixTemplateModel) {
                                reportCheckRange.setCartesian(true);
                            } else {
                                reportCheckRange.setCartesian(false);
                            }
                            reportCheckRanges.add(reportCheckRange);
                        }
                    }
                }

            } else {
                // Outside CheckInList the row is null, so the range uses the submitted
                // organisation and the first report id linked to this template.
                ReportCheckRange reportCheckRange = getReportCheckRange(refBillFilterInfo, null, modelCache, memberPropCache, templateModel, rptInfo, varValues);
                if (reportCheckRange != null) {
                    if (templateModel instanceof FixTemplateModel) {
                        reportCheckRange.setCartesian(true);
                    } else {
                        reportCheckRange.setCartesian(false);
                    }
                    reportCheckRanges.add(reportCheckRange);
                }
            }

        }
        // When no template produced a range the service is not called and submission continues.
        if (CollectionUtils.isEmpty(reportCheckRanges)) {
            return true;
        }
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);

        // 检测不通过
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        if (result) {
            boolean hasNoPass = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass);
            boolean hasNoPassAnnotation = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassCanAnnotation);

            if (hasNoPass) {
                formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过。",
                        "BgExamineCheckCommand_3", "epm-eb-formplugin"));
            } else if (hasNoPassAnnotation) {
                formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过(可批注)，请对不通过的报告批注说明。",
                        "BgExamineCheckCommand_7", "epm-eb-formplugin"));
            } else {
                formView.showTipNotification(ExamineCheckResultEnum.OverRange.getDescription().loadKDString());
            }
            //缓存当前单据
            formView.getPageCache().put("currBill", SerializationUtils.toJsonString(rptInfo));
            // 显示详细弹窗
            showExamineResult(execTypeEnum, formPlugin, formView, examineCheckReports);
            // 检查不通过结束提交
            return false;
        }

        // From here every result reports isPass, yet NoPassIgnore and Annotation results still
        // need a tip and possibly the popup.
        boolean hasNoPassIgnore = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassIgnore);

        // allMatch is true on an empty result list, so an empty reply from the service is treated
        // as "no examine linked".
        boolean allNoExamine = examineCheckReports.stream().allMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine);
        boolean hasAnnotated = examineCheckReports.stream().anyMatch(e -> (ExamineCheckResultEnum.Annotation == e.getExamineCheckResultEnum()));

        if (hasNoPassIgnore) {
            formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过(不影响提交)。",
                    "BgExamineCheckCommand_6", "epm-eb-formplugin"));
            // 缓存当前单据
            formView.getPageCache().put("currBill", SerializationUtils.toJsonString(rptInfo));
            // 显示详细弹窗
            showExamineResult(execTypeEnum, formPlugin, formView, examineCheckReports);
            // After an ignorable failure the popup is shown; outside excel import the call returns
            // true only when commitType is "commit", while excel import falls through to the
            // annotation step and then to true.
            String sourceFrom = formView.getPageCache().get("sourceFrom");
            String commitType = formView.getPageCache().get("commitType");
            if (!"excel".equals(sourceFrom)) {
                // 非导入提交/撤回操作
                if ("commit".equals(commitType)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (allNoExamine) {
            //模板中没有关联公式
            if (execTypeEnum != ExamineExecTypeEnum.Commit) {
                // The "no examine linked" tip is held back during Commit so a plain submit is not
                // interrupted by it.
                formView.showTipNotification(ResManager.loadKDString("没有关联上勾稽关系。",
                        "ExamineCheckResultEnum_1", "epm-eb-formplugin"));
            }
        } else if (hasAnnotated) {
            // Annotation results passed only because someone annotated the difference, so the
            // success text says so.
            formView.showSuccessNotification(ResManager.loadKDString("勾稽检查通过(批注通过)。",
                    "BgExamineCheckCommand_11", "epm-eb-formplugin"));
        } else {
            formView.showSuccessNotification(ResManager.loadKDString("勾稽检查通过。",
                    "BgExamineCheckCommand_2", "epm-eb-formplugin"));
        }

        // 存在批注的报告前给个标识
        boolean hasAnnotation = examineCheckReports.stream().anyMatch(e -> (ExamineCheckResultEnum.Annotation == e.getExamineCheckResultEnum()));
        // When any result is Annotation, a fixed remark is appended to the approval note after a
        // CRLF, or set as the note when it was empty. For example, the note "ok" becomes "ok" plus
        // CRLF plus the remark. The bill is cached again afterwards so the cached JSON holds the
        // new note.
        if (hasAnnotation) {
            String msg = ResManager.loadKDString("【勾稽检查】当前待审批表存在勾稽差异，已进行批注说明，请关注", "CommitExaminCheck_0", "epm-eb-formplugin");
            if (StringUtils.isNotEmpty(rptInfo.getApproveNote())) {
                rptInfo.setApproveNote(rptInfo.getApproveNote() + "\r\n" + msg);
            } else {
                rptInfo.setApproveNote(msg);
            }

            //缓存当前单据
            formView.getPageCache().put("currBill", SerializationUtils.toJsonString(rptInfo));
            // 显示详细弹窗
            showExamineResult(execTypeEnum, formPlugin, formView, examineCheckReports);

            // 继续支持提交
            String sourceFrom = formView.getPageCache().get("sourceFrom");
            String commitType = formView.getPageCache().get("commitType");
            // Same exit rule as for ignorable failures: outside excel import, only commitType
            // "commit" lets the submission continue here.
            if (!"excel".equals(sourceFrom)) {
                if ("commit".equals(commitType)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        // Reached for plain passes, "no examine linked", and for excel-imported bills after
        // annotation or ignorable failures.
        return true;
    }

    /**
     * 显示详细弹窗
     */
    public void showExamineResult(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin, IFormView formView, List<ExamineCheckReport> examineCheckReports) {
        // Opens the examine detail view. Excel import shows nothing. With commitType "commit" the
        // plugin shows the reports by their process ids in its container designer; otherwise a
        // modal "eb_examine_check_result" form receives the serialized reports and context.
        String sourceFrom = formView.getPageCache().get("sourceFrom");
        if ("excel".equals(sourceFrom)) {
            //excel是导入，直接离开
            return;
        }
        //方式：打开提交表格
        String commitType = formView.getPageCache().get("commitType");
        if ("commit".equals(commitType)) {
            //打开提交的表格集合
            formPlugin.showInContainerDesigner(ShowType.InContainer, examineCheckReports.stream().map(x -> x.getReportProcessId()).collect(Collectors.toList()));
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("examineCheckReport", SerializationUtils.toJsonString(examineCheckReports));
            // The "key" parameter is set only for Commit and CheckInList, so other exec types open
            // the form without it.
            if (ExamineExecTypeEnum.Commit == execTypeEnum) {
                formShowParameter.setCustomParam("key", "commit");
            } else if (ExamineExecTypeEnum.CheckInList == execTypeEnum) {
                formShowParameter.setCustomParam("key", "checkinlist");
            }
            // The scheme or task id comes from the list plugin's scheme id, or from the
            // "current_taskp" page-cache value in the task plugin; a null scheme id leaves the
            // parameter unset.
            if (formPlugin instanceof ReportPreparationListPlugin) {
                Long schemeId = ((ReportPreparationListPlugin) formPlugin).getSchemeId();
                if (schemeId != null) {
                    formShowParameter.setCustomParam("schemeOrTaskId", schemeId.toString());
                }
            } else if (formPlugin instanceof BgTaskExecutePlugin) {
                String taskId = formView.getPageCache().get("current_taskp");
                formShowParameter.setCustomParam("schemeOrTaskId", taskId);
            }
            // The report-or-task JSON in the page cache is forwarded only when it is not blank.
            String reportOrTaskPojoJsonString = CacheUtils.get(formView.getPageCache(), ReportOrTaskPojo.class.getName());
            if (StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
                formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
            }
            formShowParameter.setFormId("eb_examine_check_result");
            formShowParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setParentPageId(formView.getPageId());
            // The child page id is the parent page id plus the form id, and the close callback
            // "examineCheckResult" returns control to formPlugin when the modal closes.
            formShowParameter.setPageId(formView.getPageId() + "eb_examine_check_result");
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "examineCheckResult"));
            // 打开关联界面
            formView.showForm(formShowParameter);
        }
    }

    /**
     * Default form that includes non-leaf members, as used by doCheckExamine.
     */
    private ReportCheckRange getReportCheckRange(CentralBillFilterInfo refBillFilterInfo, ApproveBillRptTemp approveBillRptTemp, IModelCacheHelper modelCache, MemberPropCache memberPropCache, ITemplateModel templateModel, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues) {
        return getReportCheckRange(refBillFilterInfo, approveBillRptTemp, modelCache, memberPropCache, templateModel, rptInfo, varValues, Boolean.TRUE);
    }

    /**
     * 获取报告检查范围，包括基准值，页面值，浮动值，等
     */
    protected ReportCheckRange getReportCheckRange(CentralBillFilterInfo refBillFilterInfo, ApproveBillRptTemp approveBillRptTemp, IModelCacheHelper modelCache, MemberPropCache memberPropCache, ITemplateModel templateModel, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues, Boolean includeNotLeaf) {
        // Builds the check range for one template and one report (a row, or the first report of
        // the template when the row is null). Each area's member sets come from row and column
        // members, narrowed by float members when the area has no float, and topped up from page
        // dimensions, quoted members or the dimension's none member. Returns null when a fixed
        // template leaves no area to check.
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetID);
        //模板中有关联公式的成员
        Map<String, Collection<String>> allDimMems = templateModel.retrieveQuoteMembersWithChildren(modelCache.getModelobj().getId(), memberPropCache, varValues, includeNotLeaf);
        //申报的模板，有组织、表样、页面维度
        Long reportOrgId;
        Map<String, Collection<String>> pageDims;
        // A report row supplies its own organisation for the Entity page range; without one the
        // submitted organisation is used for every template.
        if (approveBillRptTemp != null) {
            reportOrgId = approveBillRptTemp.getOrgId();
            pageDims = getPageMems(rptInfo, approveBillRptTemp, allDimMems, modelCache, templateModel, includeNotLeaf);
        } else {
            reportOrgId = rptInfo.getSubmitDims().getOrgId();
            pageDims = getPageMems(rptInfo.getSubmitDims().getViewId(), rptInfo.getSubmitDims().getOrgId(), rptInfo.getSubmitDims().getYearPeriodId(), rptInfo.getSubmitDims().getDataTypeId(), rptInfo.getSubmitDims().getVersionId(), modelCache, allDimMems, templateModel, includeNotLeaf);
        }

        Long viewId = rptInfo.getSubmitDims().getViewId();
        // The report organisation is looked up in the submission's view; its own number and all
        // members under it form entityNumberSet, which limits float relations to that
        // organisation's subtree.
        Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, reportOrgId);

        //获取报告上的组织,及下级成员，目的方便通过用户组织维度范围过滤下级的组织范围
        List<Member> allMembers = orgMember.getAllMembers();
        Set<String> entityNumberSet = allMembers.stream().map(Member::getNumber).collect(Collectors.toSet());

        List<CheckRange> mapList = new ArrayList<>(16);

        // Range index counter, raised only when a fixed area is kept. With areas A, B and C where
        // B is skipped, A gets 0 and C gets 1.
        int i = 0;
        FixReportUtils fixReportUtils = new FixReportUtils();
        fixReportUtils.setCurrentOrgNumber(orgMember.getNumber());
        fixReportUtils.setCurrentOrgLongNumber(orgMember.getLongNumber());
        // The current organisation number and long number are set on fixReportUtils before this
        // call, so the float members it returns are scoped to the report organisation.
        Map<String, Set<String>> floatMemberMap = fixReportUtils.getMemberByTemplateScope(null, templateModel, memberPropCache, pageDims, varValues, includeNotLeaf);
        Map<String, List<ReportRelation>> reportRelationMap = templateModel.getReportRelationList(modelCache.getModelobj().getId(), memberPropCache, varValues);
        if (templateModel instanceof FixTemplateModel) {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            // Float relations of the fixed template are added to reportRelationMap before the
            // areas are walked, limited to entityNumberSet.
            fixReportUtils.addFloatRelationList(null, fixTemplateModel, reportRelationMap, entityNumberSet);
            for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
                List<String> entityList = new ArrayList<>(16);
                // Collects Entity members fixed (not floating) in each float partition of the
                // area; they are added back to the float Entity set below so those fixed entities
                // are not removed by the intersection.
                if (multiAreaSetting.getFloatInfos() != null && multiAreaSetting.getFloatInfos().size() > 0) {
                    for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                        for (IRowColDimensionEntry defaultRowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                            if (!defaultRowColDimensionEntry.isFloat() && SysDimensionEnum.Entity.getNumber().equals(defaultRowColDimensionEntry.getDimension().getNumber())) {
                                entityList.addAll(defaultRowColDimensionEntry.getMembers().stream().map(x -> x.getNumber()).collect(Collectors.toList()));
                            }
                        }
                    }
                }
                String areaIndex = multiAreaSetting.getAreaRangeStart();
                Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
                //存放行列引用类型
                Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers = fixTemplateModel.retrieveRowColMembersWithScope(areaIndex);
                // An area without row or column member references has nothing to examine and gets
                // no CheckRange.
                if (MapUtils.isEmpty(areaRowColMembers)) {
                    //部分区域没有引用信息，不需要检查
                    continue;
                }
                for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()) {
                    Set<String> areaMembers = new HashSet<>(16);
                    for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                        //引用属性的上下成员
                        if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                            Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(entry.getKey(), member.getLongNumber());
                            if (CollectionUtils.isNotEmpty(refMembers)) {
                                areaMembers.addAll(refMembers);
                            }
                            continue;
                        }
                        // The member number may be a report variable, so it is resolved with
                        // varValues before any cache lookup.
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                        // Any range other than ONLY is expanded in the dimension view set for this
                        // area, so the same member can give different sets in different areas.
                        if (RangeEnum.ONLY.getIndex() != member.getRange()) {
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetID, entry.getKey(), areaIndex);
                            //引用范围的上下成员
                            List<Member> cacheMems = modelCache.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
                            if (cacheMems != null) {
                                if (!includeNotLeaf) {
                                    Set<String> collect = cacheMems.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                                    areaMembers.addAll(collect);
                                } else {
                                    areaMembers.addAll(cacheMems.stream().map(Member::getNumber).collect(Collectors.toSet()));
                                }

                            }
                        } else {
                            // A single member is kept as is when non-leaves are allowed; otherwise
                            // only if it exists in the cache and is a leaf.
                            if (!includeNotLeaf) {
                                Member member1 = modelCache.getMember(entry.getKey(), realDimByVar);
                                if (member1 != null && member1.isLeaf()) {
                                    areaMembers.add(realDimByVar);
                                }
                            } else {
                                areaMembers.add(realDimByVar);
                            }

                        }
                    }
                    areaMemberMap.put(entry.getKey(), areaMembers);
                }
                //多区域没有浮动
                if (multiAreaSetting.getFloatOnWhere() == 0) {
                    if (MapUtils.isEmpty(floatMemberMap)) {
                        continue;
                    }
                    boolean hasEmpty = false;
                    for (Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()) {
                        Set<String> _members = floatMemberMap.get(dim.getKey());
                        Set<String> memNumbers = dim.getValue();
                        // Dimensions the float members do not mention keep the area members
                        // unchanged.
                        if (_members == null) {
                            //模板维度不变，无需枚举
                            continue;
                        }
                        // For Entity, the float set is first cut down to the report organisation's
                        // ALL range in this area's view (leaves only when required), then the
                        // fixed partition entities are added. retainAll and addAll work on the set
                        // held in floatMemberMap, so the change remains for later areas.
                        if (SysDimensionEnum.Entity.getNumber().equals(dim.getKey())) {
                            //主体视图可控
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetID, dim.getKey(), areaIndex);
                            Member submitMember = modelCache.getMember(dim.getKey(), dimensionViewId, reportOrgId);
                            if (submitMember != null) {
                                if (includeNotLeaf) {
                                    Set<String> members = modelCache.getMember(dim.getKey(), dimensionViewId, submitMember.getNumber(), RangeEnum.ALL.getIndex()).stream().map(Member::getNumber).collect(Collectors.toSet());
                                    _members.retainAll(members);
                                } else {
                                    Set<String> members = modelCache.getMember(dim.getKey(), dimensionViewId, submitMember.getNumber(), RangeEnum.ALL.getIndex()).stream().filter(x -> x.isLeaf()).collect(Collectors.toSet()).stream().map(Member::getNumber).collect(Collectors.toSet());
                                    _members.retainAll(members);
                                }

                            }
                            _members.addAll(entityList);
                        }
                        // memNumbers is the set stored in areaMemberMap, so the intersection
                        // changes the area's range in place.
                        memNumbers.retainAll(_members);
                        if (memNumbers.isEmpty()) {
                            hasEmpty = true;
                            break;
                        }
                    }
                    if (hasEmpty) {
                        continue;
                    }
                }
                // Dimensions of the dataset not fixed by the area are filled in order: a non-null
                // page-dimension set, then the quoted members, then the dimension's none member
                // (or an empty set when only leaves are allowed). Each value is a new HashSet so
                // later filtering does not touch the source collections. The finished area is
                // added with the relation list stored under its area range key.
                for (Dimension dimension : dimensionList) {
                    String dimNumber = dimension.getNumber();
                    if (areaMemberMap.containsKey(dimNumber)) {
                        continue;
                    }
                    if (pageDims.get(dimNumber) != null) {
                        areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                        continue;
                    }
                    //采用业务模型的所有成员
                    Collection<String> strings = allDimMems.get(dimNumber);
                    if (CollectionUtils.isEmpty(strings)) {
                        //采用非明细对应的数据类型
                        if (includeNotLeaf) {
                            areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                        } else {
                            areaMemberMap.put(dimNumber, new HashSet<>(16));
                        }

                    } else {
                        areaMemberMap.put(dimNumber, new HashSet<>(strings));
                    }
                }
                //有关联的区域才进行管控，无关联的取所有成员
                mapList.add(new CheckRange(i++, null, areaMemberMap, reportRelationMap == null ? null : reportRelationMap.get(multiAreaSetting.getAreaRange())));
            }
        } else {
            // A non-fixed template yields exactly one range: every dataset dimension gets page,
            // quoted or none members by the same order as fixed areas, and the relations are read
            // from the "dynamic" key.
            Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                if (pageDims.get(dimNumber) != null) {
                    areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                    continue;
                }
                //采用业务模型的所有成员
                Collection<String> strings = allDimMems.get(dimNumber);
                if (CollectionUtils.isEmpty(strings)) {
                    //采用非明细对应的数据类型
                    if (includeNotLeaf) {
                        areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                    } else {
                        areaMemberMap.put(dimNumber, new HashSet<>(16));
                    }
                } else {
                    areaMemberMap.put(dimNumber, new HashSet<>(strings));
                }
            }
            //有关联的区域才进行管控，无关联的取所有成员
            mapList.add(new CheckRange(i, null, areaMemberMap, reportRelationMap == null ? null : reportRelationMap.get("dynamic")));
        }
        // Only a fixed template whose areas were all skipped reaches this; the null tells
        // doCheckExamine to add no range.
        if (CollectionUtils.isEmpty(mapList)) {
            return null;
        }
        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        // Without a row, the first report id linked to this template is used, so the rptTemps must
        // hold at least one report for the template.
        if (approveBillRptTemp != null) {
            reportCheckRange.setReportProcessId(approveBillRptTemp.getRptId());
        } else {
            Set<Long> rptIds = ApproveBillCommon.getRptIds(rptInfo.getRptTemps(), templateModel.getTemplateBaseInfo().getId());
            reportCheckRange.setReportProcessId(rptIds.iterator().next());
        }
        reportCheckRange.setCheckRangeList(mapList);
        //根据集中单据列表，通过集中单据和编制表进行过滤设值
        filterRangeByCentralScheme(refBillFilterInfo, reportCheckRange, modelCache);
        return reportCheckRange;
    }

    /**
     * 关联集中单据的成员范围过滤勾稽检查范围
     */
    private void filterRangeByCentralScheme(CentralBillFilterInfo billFilterInfo, ReportCheckRange reportCheckRange, IModelCacheHelper modelCacheHelper) {

        // Only a central bill with at least one member range narrows the check range; a null
        // filter, a non-central bill or empty ranges leave it as built.
        if (billFilterInfo == null || !billFilterInfo.getBillInfo().isCentralBill() || CollectionUtils.isEmpty(billFilterInfo.getMemberRanges())) {
            return;
        }

        // The range object is changed in place by the approval utilities using the bill's member
        // ranges and the model cache.
        ApproveUtils.getInstance().filterExamineRangeByBillRange(reportCheckRange, billFilterInfo.getMemberRanges(), modelCacheHelper);
        return;
    }

}
