/*
 * Runs the linked-rule (勾稽) checks for a batch of budget reports being submitted, and turns the
 * results into response messages or a thrown submit error. batchCheckExamine loads, for each
 * template referenced by the submission, the parsed template model, keeping only templates that
 * have examine rules in ExamineCache. doCheckExamine then asks getReportCheckRange to build one
 * ReportCheckRange per template, or per report in list-check mode. Each range's member sets are
 * assembled from the template's quoted members, its page dimensions (getPageMems) and its area
 * settings, and are optionally narrowed by a central bill scheme. All ranges go to
 * ExamineCheckServiceImpl in one multiCheck call, and the outcome either throws
 * EpmReportSubmitErrorException or adds warning/success text to the ReportSubmitResponse.
 */
package kd.epm.eb.business.approveBill;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.cache.ExamineCacheContext;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.report.exception.EpmReportSubmitErrorException;
import kd.epm.eb.business.utils.FixReportUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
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
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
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
 * Has no instance fields; every method works only on its arguments and the model/examine caches it
 * looks up, so the only shared state is the static dimension set below.
 */
public class CommitExaminCheck {
    private static final Log log = LogFactory.getLog(CommitExaminCheck.class);
    /**
     * Page dimensions whose members are not taken from the template's quoted members but from the
     * submission itself (org, year period, data type, version); getPageMems switches on exactly
     * these four numbers.
     */
    private static final Set<String> replaceDimSets = Sets.newHashSet("Entity", "BudgetPeriod", "DataType", "Version");

    /**
     * Returns true on every normal path, including when nothing was checked; a failing check is
     * reported by the EpmReportSubmitErrorException thrown from doCheckExamine, not by a false
     * result. The request's model id is what goes into the check request, while the model and
     * examine caches are keyed by the submit dimensions' model id.
     */
    public boolean batchCheckExamine(ExamineExecTypeEnum execTypeEnum, CentralBillFilterInfo  refBillFilterInfo, ApproveBillSubMitInfo rptInfo, ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {
        Long modelId = reportSubmitRequest.getModelId();
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        // An empty or missing template list means there is nothing to check, so the submission
        // passes without any message; this also guarantees the iterator().next() calls below find
        // an element.
        if (rptTemps == null || rptTemps.size() == 0)
            return true;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        // 1.根据表样id，查询是否有进行挂接勾稽关系
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        
        // For the REPORT process type the task list is resolved from the scheme assignment for the
        // submitted model, data type, version and period; for other types the first report's own
        // task list id is used directly. In both cases only the first report template is
        // consulted.
        Long taskListId = ProcessTypeEnum.REPORT.getIndex() == rptInfo.getRptProcessType() ? ReportVarUtil.querySchemeAssign(rptInfo.getSubmitDims().getModelId(),
                                                                                                                             rptInfo.getSubmitDims().getDataTypeId(),
                                                                                                                             rptInfo.getSubmitDims().getVersionId(),
                                                                                                                             rptInfo.getSubmitDims().getYearPeriodId(),
                                                                                                                             rptInfo.getRptTemps().iterator().next().getTaskListId()) :
                                                                                                                          rptInfo.getRptTemps().iterator().next().getTaskListId();
        
        // Variable values for the process type and task list; they are passed into the check
        // request and used later to resolve variable members to real dimension members.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(Integer.valueOf(rptInfo.getRptProcessType()), rptInfo.getSubmitDims().getModelId(), taskListId);
        List<ITemplateModel> templateModels = new ArrayList<>(tempids.size());
        ExamineCache examineCache = ExamineCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        
        // Templates with no examine rules in the cache are skipped before the template entity is
        // even loaded, so only templates that can produce check results cost a database read.
        for (Long temp : tempids) {
            Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(temp);
            if (CollectionUtils.isEmpty(examineDtos))
                continue;
            // The template's JSON layout is stored in the "data" field; an empty layout means the
            // template cannot be parsed and is skipped.
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(temp, "eb_templateentity");
            String data = (String) dyna.get("data");
            if (StringUtils.isEmpty(data)) continue;
            ITemplateModel templateModel;
            if (StringUtils.isNotEmpty(data)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            } else {
                templateModel = TemplateFactory.buildTemplateModel();
            }
            // Parsing can yield null for a layout it cannot read; such templates are dropped
            // rather than checked with no ranges.
            if (templateModel == null) continue;
            // The parsed model does not carry the entity's id, dataset and flags, so they are
            // copied onto it here; getReportCheckRange later reads the dataset id and template id
            // from this base info.
            BgTemplate templateBaseInfo = getTemplateBaseInfo(dyna);
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            templateModels.add(templateModel);
        }
        
        // No checkable template left. Only the in-list check mode tells the user that no rules
        // were checked (key BgExamineCheckCommand_9); other modes pass silently.
        if (CollectionUtils.isEmpty(templateModels)) {
            if(ExamineExecTypeEnum.CheckInList == execTypeEnum) {
                reportSubmitResponse.addWarningInfo(ResManager.loadKDString("未检测关联的勾稽关系。", "BgExamineCheckCommand_9", "epm-eb-formplugin"));
            }
            return true;
        }
        // 2.填充勾稽检查范围信息
        return doCheckExamine(execTypeEnum, modelId, modelCache, templateModels, refBillFilterInfo, rptInfo, varValues, reportSubmitRequest, reportSubmitResponse);
    }
    
    /**
     * Builds the header data from the loaded template entity; boolean flags are stored as "1"/"0"
     * strings. The "dataset" reference is dereferenced directly, so the entity is expected to have
     * a dataset.
     */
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
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        return templateBaseInfo;
    }
    
    /**
     * Page-dimension members for a template when no single report is given (non list-check modes),
     * using the submitted ids. For each page dimension: Entity gives the members in range ONLY of
     * the org in the given org view, BudgetPeriod gives all members under the submitted period,
     * DataType and Version give the single submitted member. Any other page dimension takes the
     * quoted members from allDimMems, which may be null when the template does not quote it. When
     * includeNotLeaf is false, only leaf members are kept.
     */
    private Map<String, Collection<String>> getPageMems(Long orgViewId, Long orgId, Long yearPeriodId, Long dataTypeId, Long versionId, IModelCacheHelper modelCache, Map<String, Collection<String>> allDimMems, ITemplateModel templateModel, Boolean includeNotLeaf) {
        
        Map<String, Collection<String>> pageMembers = new HashMap<>(16);
        
        // A template without page dimensions yields an empty map, and every dimension's members
        // then come from the area or quoted-member logic instead.
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (pageMems == null || pageMems.size() == 0)
            return pageMembers;
        
        Set<String> members = null;
        
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimKey = pageMem.getDimension().getNumber();
            
            if (replaceDimSets.contains(dimKey)) {
                Member member = null;
                List<Member> member1 = null;
                switch (dimKey) {
                    case "Entity":
                        // The org is looked up by id without a view, then its range is expanded in
                        // the org view by number.
                        member = modelCache.getMember(dimKey, orgId);
                        if (member != null) {
                            if (!includeNotLeaf) {
                                member1 = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex());
                                members = member1.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                            } else {
                                members = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            }
                        }
                        pageMembers.put(dimKey, members);
                        break;
                    case "BudgetPeriod":
                        member = modelCache.getMember(dimKey, yearPeriodId);
                        if (!includeNotLeaf) {
                            // BudgetPeriod is expanded with range ALL and no view id, so every
                            // member below the submitted period is included, e.g. a year expands
                            // to its quarters and months.
                            member1 = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex());
                            members = member1.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        } else {
                            
                            members = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        }
                        pageMembers.put(dimKey, members);
                        break;
                    case "DataType":
                        member = modelCache.getMember(dimKey, dataTypeId);
                        // DataType is a single member. In leaf-only mode a non-leaf data type
                        // yields an empty set rather than its children, which later leaves that
                        // dimension with no members in the check range.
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
                        member = modelCache.getMember(dimKey, versionId);
                        // Same single-member rule as DataType: the submitted version, or an empty
                        // set in leaf-only mode when the version is not a leaf.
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
                }
            } else {
                // Non-replaced page dimensions keep whatever the template quotes, possibly null;
                // callers treat a null entry as "not a page dimension" when filling ranges.
                pageMembers.put(dimKey, allDimMems.get(dimKey));
            }
        }
        
        return pageMembers;
    }
    
    /**
     * Variant used in list-check mode, where each report carries its own org. The org comes from
     * the report template entry and the org view, period, data type and version come from the
     * submit dimensions; otherwise the rules match the id-based variant above.
     */
    private Map<String, Collection<String>> getPageMems(ApproveBillSubMitInfo rptInfo, ApproveBillRptTemp approveBillRptTemp, Map<String, Collection<String>> allDimMems, IModelCacheHelper modelCache, ITemplateModel templateModel, Boolean includeNotLeaf) {
        
        Map<String, Collection<String>> pageMembers = new HashMap<>(16);
        
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (pageMems == null || pageMems.size() == 0)
            return pageMembers;
        Set<String> members = null;
        
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimKey = pageMem.getDimension().getNumber();
            
            if (replaceDimSets.contains(dimKey)) {
                Long orgViewId = rptInfo.getSubmitDims().getViewId();
                Member member = null;
                List<Member> member1 = null;
                switch (dimKey) {
                    case "Entity":
                        // The report's own org is used here, so two reports on the same template
                        // but for different orgs get different Entity page members.
                        member = modelCache.getMember(dimKey, approveBillRptTemp.getOrgId());
                        if (member != null) {
                            if (!includeNotLeaf) {
                                member1 = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex());
                                members = member1.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                            } else {
                                members = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            }
                        }
                        pageMembers.put(dimKey, members);
                        break;
                    case "BudgetPeriod":
                        member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getYearPeriodId());
                        if (!includeNotLeaf) {
                            // Period expanded with range ALL as in the id-based variant; leaf
                            // filtering applies only when includeNotLeaf is false.
                            member1 = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex());
                            members = member1.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        } else {
                            members = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        }
                        
                        
                        pageMembers.put(dimKey, members);
                        break;
                    case "DataType":
                        // Single submitted data type, emptied in leaf-only mode when it is not a
                        // leaf.
                        member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getDataTypeId());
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
                        // Single submitted version, with the same leaf-only rule.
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
                }
            } else {
                pageMembers.put(dimKey, allDimMems.get(dimKey));
            }
        }
        
        return pageMembers;
    }
    
    /**
     * Builds one multi-check request for all templates, runs it and maps the results. The process
     * type is always set to REPORT and the trigger event to budget table submit, whatever the
     * caller's process type. It returns true when it returns at all; any failing result ends in an
     * exception after the reports are attached to the response.
     */
    protected boolean doCheckExamine(ExamineExecTypeEnum execTypeEnum, Long modelId, IModelCacheHelper modelCache, List<ITemplateModel> templateModels, CentralBillFilterInfo  refBillFilterInfo, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues, ReportSubmitRequest reportSubmitRequest, ReportSubmitResponse reportSubmitResponse) {
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(modelId);
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        // The list is set on the request before the loop below fills it with one range per
        // template or per report.
        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(templateModels.size());
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.REPORT);
        //var value
        multiExamineCheckRequest.setVarValues(varValues);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        Map<Long, List<ApproveBillRptTemp>> reportProcessMap = Collections.emptyMap();
        // In list-check mode the reports are grouped by template id, so a template used by three
        // reports produces three ranges, each built with that report's org and report id. Other
        // modes build a single range per template from the submit dimensions.
        if (execTypeEnum == ExamineExecTypeEnum.CheckInList) {
            reportProcessMap = rptInfo.getRptTemps().stream().collect(Collectors.groupingBy(ApproveBillRptTemp::getTempId));
        }
        for (ITemplateModel templateModel : templateModels) {
            if (execTypeEnum == ExamineExecTypeEnum.CheckInList) {
                List<ApproveBillRptTemp> approveBillRptTemps = reportProcessMap.get(templateModel.getTemplateBaseInfo().getId());
                if (approveBillRptTemps != null) {
                    for (ApproveBillRptTemp approveBillRptTemp : approveBillRptTemps) {
                        ReportCheckRange reportCheckRange = getReportCheckRange(refBillFilterInfo, approveBillRptTemp, modelCache, memberPropCache, templateModel, rptInfo, varValues);
                        if (reportCheckRange != null) {
                            // Fixed-layout templates are checked as a Cartesian product of their
                            // member sets; other templates are not.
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
                // 填充勾稽检查范围信息
                ReportCheckRange reportCheckRange = getReportCheckRange(refBillFilterInfo, null, modelCache, memberPropCache, templateModel, rptInfo, varValues);
                // A null range means the template produced no usable area, so it adds nothing to
                // the request.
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
        
        // When no template produced a range the check service is not called and the submission
        // passes silently.
        if (CollectionUtils.isEmpty(reportCheckRanges))
            return true;
        //3.调用合并校验接口
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);
        // True when at least one report did not pass; this selects between the error branch and
        // the message-only branch.
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        //4.校验后结果填入提交检查报告，返回是Response
        if (result) {
            reportSubmitResponse.setExamineCheckReports(examineCheckReports);
            boolean match = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass);
            boolean match1 = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassCanAnnotation);
            if (match) {
                throw new EpmReportSubmitErrorException(ResManager.loadKDString("勾稽检查不通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin"));
            } else if (match1) {
                throw new EpmReportSubmitErrorException(ResManager.loadKDString("勾稽检查不通过(可批注)，请对不通过的报告批注说明。", "BgExamineCheckCommand_7", "epm-eb-formplugin"));
            } else {
                throw new EpmReportSubmitErrorException(ExamineCheckResultEnum.OverRange.getDescription().loadKDString());
            }
        } else {
            // Every result passed. A NoPassIgnore result only adds a warning (reports attached)
            // and still lets the submission through.
            boolean match = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassIgnore);
            //都是无校对规则情况下
            boolean match1 = examineCheckReports.stream().allMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine);
            if (match) {
                reportSubmitResponse.setExamineCheckReports(examineCheckReports);
                reportSubmitResponse.addWarningInfo(ResManager.loadKDString("勾稽检查不通过(不影响提交)。", "BgExamineCheckCommand_6", "epm-eb-formplugin"));
            } else if (match1) {
                if (execTypeEnum != ExamineExecTypeEnum.Commit) {
                }
            } else {
                // Mixed Pass results with at least one real rule evaluated give the success
                // message.
                reportSubmitResponse.addSuccessInfo(ResManager.loadKDString("勾稽检查通过。", "BgExamineCheckCommand_2", "epm-eb-formplugin"));
            }
        }
        // Reached only when nothing threw. Annotated differences are appended to the bill's
        // approval note on a new line (CRLF) or become the note if it was empty, and the same text
        // is added as a warning with the reports attached. This changes rptInfo, so the caller
        // sees the updated note.
        boolean hasAnnotation = examineCheckReports.stream().anyMatch(e -> ExamineCheckResultEnum.Annotation == e.getExamineCheckResultEnum());
        if (hasAnnotation) {
            String msg = ResManager.loadKDString("【勾稽检查】当前待审批表存在勾稽差异，已进行批注说明，请关注", "CommitExaminCheck_0", "epm-eb-formplugin");
            if (StringUtils.isNotEmpty(rptInfo.getApproveNote())) {
                rptInfo.setApproveNote(rptInfo.getApproveNote() + "\r\n" + msg);
            } else {
                rptInfo.setApproveNote(msg);
            }
    
            reportSubmitResponse.setExamineCheckReports(examineCheckReports);
            reportSubmitResponse.addWarningInfo(msg);
        }
        return true;
    }
    
    /**
     * Convenience overload that always includes non-leaf members.
     */
    private ReportCheckRange getReportCheckRange(CentralBillFilterInfo   refBillFilterInfo, ApproveBillRptTemp approveBillRptTemp, IModelCacheHelper modelCache, MemberPropCache memberPropCache, ITemplateModel templateModel, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues) {
        return this.getReportCheckRange(refBillFilterInfo, approveBillRptTemp, modelCache, memberPropCache, templateModel, rptInfo, varValues, true);
    }
    
    /**
     * 填充勾稽检查范围信息
     */
    protected ReportCheckRange getReportCheckRange(CentralBillFilterInfo   refBillFilterInfo, ApproveBillRptTemp approveBillRptTemp, IModelCacheHelper modelCache, MemberPropCache memberPropCache, ITemplateModel templateModel, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues, Boolean includeNotLeaf) {
        // 直接取过来没有的维度
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        
        // The dataset's dimension list decides which dimensions every CheckRange must contain;
        // dimensions not covered by areas or page members are filled in at the end of each branch.
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetID);
    
        // Members quoted anywhere in the template, expanded with children and with variables
        // resolved, per dimension number; this is the fallback source for any dimension not set by
        // an area or a page entry.
        Map<String, Collection<String>> allDimMems = templateModel.retrieveQuoteMembersWithChildren(modelCache.getModelobj().getId(), memberPropCache, varValues, includeNotLeaf);
        /*
         * 有引用维度，取引用维度范围
         * 1.主体维度取的是表样的主体
         * 2.页签维度的需要过滤一遍
         */
        Long reportOrgId;
        Map<String, Collection<String>> pageDims;
        // With a report entry, the org and page members come from that report; without one (non
        // list-check modes), from the submit dimensions.
        if (approveBillRptTemp != null) {
            reportOrgId = approveBillRptTemp.getOrgId();
            pageDims = getPageMems(rptInfo, approveBillRptTemp, allDimMems, modelCache, templateModel, includeNotLeaf);
        } else {
            reportOrgId = rptInfo.getSubmitDims().getOrgId();
            pageDims = getPageMems(rptInfo.getSubmitDims().getViewId(),
                                   rptInfo.getSubmitDims().getOrgId(),
                                   rptInfo.getSubmitDims().getYearPeriodId(),
                                   rptInfo.getSubmitDims().getDataTypeId(),
                                   rptInfo.getSubmitDims().getVersionId(),
                                   modelCache, allDimMems, templateModel, includeNotLeaf);
        }
    
        //要在主体范围内，需要取script范围交集
        Long viewId = rptInfo.getSubmitDims().getViewId();
        // The report's org in the submitted view. Its number and long number give FixReportUtils
        // the current org, and all its members form the entity set used to build float relations.
        Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, reportOrgId);
    
        List<CheckRange> mapList = new ArrayList<>(16);
        int i = 0;
    
        FixReportUtils fixReportUtils = new FixReportUtils();
        fixReportUtils.setCurrentOrgNumber(orgMember.getNumber());
        fixReportUtils.setCurrentOrgLongNumber(orgMember.getLongNumber());
        // 储存浮动涉及的成员
        Map<String, Set<String>> floatMemberMap = fixReportUtils.getMemberByTemplateScope(null, templateModel, memberPropCache, pageDims, varValues, includeNotLeaf);
    
        // Report relations keyed by area range for fixed templates and by "dynamic" for other
        // templates; each CheckRange takes its own entry.
        Map<String, List<ReportRelation>> reportRelationMap = templateModel.getReportRelationList(modelCache.getModelobj().getId(), memberPropCache, varValues);
    
        Set<String> entityNumberSet = new HashSet<>(16);
        entityNumberSet.addAll(orgMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
    
        // Fixed-layout template: one CheckRange per area setting, numbered from 0 by i, skipping
        // areas that end up with no usable members.
        if (templateModel instanceof FixTemplateModel) {
            FixTemplateModel templateModel1 = (FixTemplateModel)templateModel;
            fixReportUtils.addFloatRelationList(null, templateModel1, reportRelationMap, entityNumberSet);
        
            for (IMultiAreaSetting multiAreaSetting : templateModel1.getAreaRanges()) {
            
                List<String> entityList = new ArrayList<>(16);
    
                // Collects the Entity members fixed (not floating) in the area's float partitions;
                // they are added back to the float entity set below so fixed org rows are not lost
                // by the intersection.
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
                // Row/column members of this area with their scope. An area with none is skipped
                // and gets no CheckRange.
                Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers = templateModel1.retrieveRowColMembersWithScope(areaIndex);
            
                if (MapUtils.isEmpty(areaRowColMembers)) {
                    continue;
                }
            
                for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()) {
                    Set<String> areaMembers = new HashSet<>(16);
                
                    for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                        // 属性类型的成员，取属性引用的成员
                        if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                            Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(entry.getKey(), member.getLongNumber());
                            if (CollectionUtils.isNotEmpty(refMembers)) {
                                areaMembers.addAll(refMembers);
                            }
                            continue;
                        }
                    
                        // Turns a variable member into the real member number for the given
                        // variable values; a plain member number is expected to come back as is.
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                        // Range ONLY adds just the member itself, and in leaf-only mode only when
                        // it exists in the cache and is a leaf. Other ranges expand the member in
                        // the area's dimension view; a null expansion adds nothing for that entry.
                        if (RangeEnum.ONLY.getIndex() == member.getRange()) {
                            if (!includeNotLeaf) {
                                Member member1 = modelCache.getMember(entry.getKey(), realDimByVar);
                                if (member1 != null && member1.isLeaf()) {
                                    areaMembers.add(realDimByVar);
                                }
                            } else {
                                areaMembers.add(realDimByVar);
                            }
                        } else {
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetID, entry.getKey(), areaIndex);
                            List<Member> cacheMems = modelCache.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
                            if (cacheMems == null) {
                                continue;
                            } else {
                                if (!includeNotLeaf) {
                                    Set<String> collect = cacheMems.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                                    areaMembers.addAll(collect);
                                } else {
                                    areaMembers.addAll(cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                                }
                            }
                        }
                    }
                    areaMemberMap.put(entry.getKey(), areaMembers);
                }
            
                // For areas that float on rows, every dimension that also has float members is
                // narrowed to the members the float rows produce. If the float map is empty, or
                // any narrowed dimension becomes empty, the area is skipped. Example: area Account
                // {A1, A2} with float members {A2, A3} becomes {A2}; with float members {A3} it
                // becomes empty and the area yields no range.
                if (multiAreaSetting.getFloatOnWhere() == 0) {
                    if (MapUtils.isEmpty(floatMemberMap)) {
                        continue;
                    }
                
                    boolean hasEmpty = false;
                    for (Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()) {
                        Set<String> _members = floatMemberMap.get(dim.getKey());
                        Set<String> memNumbers = dim.getValue();
                        if (_members == null) {
                            continue;
                        }
                    
                        // For Entity, the float members are first limited to the submitted org's
                        // subtree in the area's view (leaves only in leaf-only mode), then the
                        // fixed partition orgs are added back.
                        if (SysDimensionEnum.Entity.getNumber().equals(dim.getKey())) {
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetID, dim.getKey(), areaIndex);
                            Member submitMember = modelCache.getMember(dim.getKey(), dimensionViewId, reportOrgId);
                            if (submitMember != null) {
                                if (includeNotLeaf) {
                                    Set<String> members = modelCache.getMember(dim.getKey(), dimensionViewId, submitMember.getNumber(), RangeEnum.ALL.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                                    // retainAll and addAll change the set held inside
                                    // floatMemberMap, so this narrowing stays in effect for the
                                    // areas processed after this one.
                                    _members.retainAll(members);
                                } else {
                                    Set<String> members = modelCache.getMember(dim.getKey(), dimensionViewId, submitMember.getNumber(), RangeEnum.ALL.getIndex()).stream().filter(x -> x.isLeaf()).collect(Collectors.toSet()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                                    _members.retainAll(members);
                                }
                            }
                            _members.addAll(entityList);
                        }
                    
                        memNumbers.retainAll(_members);
                        if (memNumbers.isEmpty()) {
                            hasEmpty = true;
                            break;
                        }
                    }
                    if (hasEmpty) continue;
                }
            
                //此处需要求交集
                for (Dimension dimension : dimensionList) {
                    String dimNumber = dimension.getNumber();
                    if (areaMemberMap.containsKey(dimNumber)) {
                        continue;
                    } else {
                        //固定维，页签维
                        if (pageDims.get(dimNumber) != null) {
                            areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                            continue;
                        }
                        Collection<String> strings = allDimMems.get(dimNumber);
                        if (CollectionUtils.isEmpty(strings)) {
                            //有些维度你没有 需要塞一个none进去
                            if (includeNotLeaf) {
                                areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                            } else {
                                areaMemberMap.put(dimNumber, new HashSet<>(16));
                            }
                        } else {
                            areaMemberMap.put(dimNumber, new HashSet<>(strings));
                        }
                    }
                }
                // The relation list is looked up by the area's full range, while members were
                // gathered by its start cell; i increments only for areas that reach this line.
                mapList.add(new CheckRange(i++, null, areaMemberMap, reportRelationMap.get(multiAreaSetting.getAreaRange())));
            }
        } else {
            // Non-fixed template: a single CheckRange with index 0 built only from page members,
            // quoted members and the none/empty fallback, using the "dynamic" relations.
            Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
            // remove 维度处理为none
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                if (pageDims.get(dimNumber) != null) {
                    areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                    continue;
                }
        
                Collection<String> strings = allDimMems.get(dimNumber);
                if (CollectionUtils.isEmpty(strings)) {
                    //有些维度你没有 需要塞一个none进去
                    if (includeNotLeaf) {
                        areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                    } else {
                        areaMemberMap.put(dimNumber, new HashSet<>(16));
                    }
                } else {
                    areaMemberMap.put(dimNumber, new HashSet<>(strings));
                }
            }
            mapList.add(new CheckRange(i, null, areaMemberMap, reportRelationMap.get("dynamic")));
        }
        
        // Only the fixed-layout branch can leave this empty (every area skipped); the null tells
        // doCheckExamine to leave this template out of the request.
        if (CollectionUtils.isEmpty(mapList)) {
            return null;
        }
    
        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        // With a report entry the range belongs to that report. Otherwise the first report id
        // linked to this template is used, so a template shared by several reports is checked
        // under one of them.
        if (approveBillRptTemp != null) {
            reportCheckRange.setReportProcessId(approveBillRptTemp.getRptId());//针对表号时的 区分表号的情况
        } else {
            //同一个表样引用了两个表号的情况...
            reportCheckRange.setReportProcessId(ApproveBillCommon.getRptIds(rptInfo.getRptTemps(), templateModel.getTemplateBaseInfo().getId()).iterator().next());
        }
        reportCheckRange.setCheckRangeList(mapList);
        // Runs after the range is complete so a central bill's member ranges can cut every
        // CheckRange, not just some.
        filterRangeByCentralScheme(refBillFilterInfo, reportCheckRange, modelCache);
        return reportCheckRange;
    }
    
    /**
     * Leaves the range unchanged unless a filter is given, it belongs to a central bill, and that
     * bill has member ranges; only then are the check ranges cut down to the bill's members.
     */
    private void filterRangeByCentralScheme(CentralBillFilterInfo   billFilterInfo, ReportCheckRange reportCheckRange, IModelCacheHelper modelCacheHelper) {
        if (billFilterInfo == null || !billFilterInfo.getBillInfo().isCentralBill() || CollectionUtils.isEmpty(billFilterInfo.getMemberRanges())) {
            return;
        }
        ApproveUtils.getInstance().filterExamineRangeByBillRange(reportCheckRange, billFilterInfo.getMemberRanges(), modelCacheHelper);
    }
}
