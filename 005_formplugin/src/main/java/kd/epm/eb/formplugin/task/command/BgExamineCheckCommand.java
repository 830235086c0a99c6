/*
 * Runs the reconciliation (勾稽) check for the report open in the budget task page and reports the
 * outcome as notifications and page return data. doExecute calls checkCurReportExamine, which
 * needs a saved report id in the page cache, builds a SingleExamineCheckRequest and asks
 * getReportCheckRange for the member scope to check. getReportCheckRange first uses replacePageDim
 * to overwrite page-dimension members with the report process's own entity, period, data type and
 * version. It then turns each fixed-template area, or the whole dynamic report, into a CheckRange.
 * The result enum returned by ExamineCheckServiceImpl.singleCheck selects the message shown and
 * the boolean written as return data.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.utils.FixReportUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang.StringUtils;

/**
 * 勾稽检查命令
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BgExamineCheckCommand extends BgTaskExecuteCommand implements MainPage {

    private static final Log log = LogFactory.getLog(BgExamineCheckCommand.class);
    // Page dimensions whose members replacePageDim replaces with values taken from the report
    // process; any other page dimension keeps the members read from the spread.
    private static final Set<String> replaceDimSets = Sets.newHashSet("Entity", "BudgetPeriod", "DataType", "Version");
    // Command key; checkCurReportExamine shows its no-relation tips only when this is
    // examine_check or examine_remark (ignoring case), and showExamineResult passes it to the
    // result form.
    private String key;


    public BgExamineCheckCommand(String key) {
        this.key = key;
    }


    // All the work is in checkCurReportExamine, which reads the pageCache, formView and formPlugin
    // fields inherited from the base command.
    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        // 勾稽检查当前页面报表
        checkCurReportExamine(formPlugin);
    }

    // 执行当前页面报表的勾稽检查
    private void checkCurReportExamine(IBgTaskExecutePlugin formPlugin) {
        // A blank id means the report has not been saved yet, so the check stops with a tip before
        // any request is built.
        String curReportId = pageCache.get("current_report_id");
        if (StringUtils.isBlank(curReportId)) {
            formView.showTipNotification(ResManager.loadKDString("请先保存当前报表后再进行勾稽检查。", "BgExamineCheckCommand_0", "epm-eb-formplugin"));
            return;
        }
        SingleExamineCheckRequest singleExamineCheckRequest = new SingleExamineCheckRequest();
        singleExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        singleExamineCheckRequest.setModelId(formPlugin.getModelId());
        // The request always carries the current user, the model and the PREPARING_CHECK trigger;
        // the range, process type and variables are added below.
        singleExamineCheckRequest.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);

        // 获取检查范围
        ITemplateModel templateModel = this.formPlugin.getReportProcessPlugin().getTemplateModel();
        // A null range means no area produced anything to check, for example every fixed area had
        // no row/column members or no float intersection.
        ReportCheckRange reportCheckRange = getReportCheckRange(formPlugin);
        if (reportCheckRange == null) {
            // With nothing to check, earlier check reports and annotation info stored for this
            // process id are deleted so stale results do not remain, then the method returns.
            ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(Lists.newArrayList(formPlugin.getReportProcessPlugin().getProcessId()));
            ExamineCheckReportServiceImpl.getInstance().delAnnotationInfos(Lists.newArrayList(formPlugin.getReportProcessPlugin().getProcessId()));
            this.formView.showTipNotification(
                    ResManager.loadKDString("报表为空。", "ExamineCheckServiceHelper_3", "epm-eb-business"));
            return;
        }
        // Fixed templates ask for a Cartesian combination of the area members; every other
        // template type sets it to false.
        if(templateModel instanceof FixTemplateModel){
            reportCheckRange.setCartesian(true);
        }else{
            reportCheckRange.setCartesian(false);
        }
        singleExamineCheckRequest.setReportCheckRange(reportCheckRange);

        AbstractReportPlugin reportProcessPlugin = formPlugin.getReportProcessPlugin();
        // The process type is REPORT only when the plugin's type equals REPORT's number; any other
        // value, including null, is treated as TASK.
        if (ProcessTypeEnum.REPORT.getNumber().equals(reportProcessPlugin.getProcessType())) {
            singleExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.REPORT);
        } else {
            singleExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.TASK);
        }
        // Variable values are looked up for the task process id with the literal "1" as the last
        // argument, whereas getReportCheckRange passes the template's var base.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(reportProcessPlugin.getProcessType(), formPlugin.getModelId(), reportProcessPlugin.getTaskProcessId(), "1");
        singleExamineCheckRequest.setVarValues(varValues);
        // Return data defaults to true; only Pass, Annotation, the NoPass cases and OverRange
        // overwrite it with isPass(), so a null report, NoExamine or an unlisted result leaves it
        // true.
        formView.setReturnData(true);
        log.info("abc examine BgExamineCheckCommand check start:" + System.currentTimeMillis());
        log.info("reportExamineCheck:" + formPlugin.getModelId() + SerializationUtils.toJsonString(reportCheckRange));
        // singleCheck may return null; that case is handled separately from the NoExamine result
        // below.
        ExamineCheckReport examineCheckReport = ExamineCheckServiceImpl.getInstance().singleCheck(singleExamineCheckRequest);
        if (examineCheckReport == null) {
            if ("examine_check".equalsIgnoreCase(key) || "examine_remark".equalsIgnoreCase(key)) {
                // The process record is loaded only to read its status: a READONLY process gets
                // the shorter tip, any other status gets the tip saying the report can be
                // submitted directly.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formPlugin.getReportProcessPlugin().getProcessId(), "eb_reportprocess");
                // A page cache value of "true" for hideUnExamineTip suppresses both no-relation
                // tips.
                String hideExamineTip = formPlugin.getView().getPageCache().get("hideUnExamineTip");
                if (BgTaskStateEnum.READONLY.getNumber().equals(dynamicObject.getString("status"))) {
                    if (!"true".equals(hideExamineTip)) {
                        formView.showTipNotification(ResManager.loadKDString("未检测关联的勾稽关系。", "BgExamineCheckCommand_8", "epm-eb-formplugin"));
                    }
                } else {
                    if (!"true".equals(hideExamineTip)) {
                        formView.showTipNotification(ResManager.loadKDString("未检测关联的勾稽关系，无需检查，可直接提交。", "BgExamineCheckCommand_9", "epm-eb-formplugin"));
                    }
                }
            }
        } else {
            // sourceFrom equal to excel adds extra tips only in the two NoPass cases that allow
            // ignoring or annotation.
            String sourceFrom = pageCache.get("sourceFrom");
            switch (examineCheckReport.getExamineCheckResultEnum()) {
                case NoExamine:
                    // 未检测到关联的勾稽关系
                    formView.showTipNotification(ExamineCheckResultEnum.NoExamine.getDescription().loadKDString());
                    break;
                case Pass:
                    // 勾稽检查通过
                    formView.showSuccessNotification(ResManager.loadKDString("勾稽检查通过。", "BgExamineCheckCommand_2", "epm-eb-formplugin"));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                case Annotation:
                    formView.showSuccessNotification(ResManager.loadKDString("勾稽检查通过(批注通过)。", "BgExamineCheckCommand_11", "epm-eb-formplugin"));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                // NoPassIgnore falls through: from excel it shows the ignore tip, then the
                // annotation tip and the generic fail tip of the next case, three tips in all;
                // from elsewhere only the generic fail tip appears. Both paths set return data
                // from isPass().
                case NoPassIgnore:
                    if ("excel".equals(sourceFrom)) {
                        formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过(不影响提交)",
                                "BgExamineCheckCommand_6", "epm-eb-formplugin"));
                    }
                    // 无 break，继续执行下一分支
                case NoPassCanAnnotation:
                    if ("excel".equals(sourceFrom)) {
                        formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过(可批注)，请对不通过的报告批注说明。",
                                "BgExamineCheckCommand_7", "epm-eb-formplugin"));
                    }
                    // Shown for both NoPassIgnore and NoPassCanAnnotation, whatever the source.
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin"));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                case NoPass:
                    // 勾稽检查不通过
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin"));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                case OverRange:
                    // 勾稽检查不通过（检查数据超出范围）
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过（检查数据超出范围）。", "BgExamineCheckCommand_3", "epm-eb-formplugin"));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                default:
                    break;
            }
        }
        log.info("abc examine BgExamineCheckCommand check end:" + System.currentTimeMillis());

    }

    // 打开页面展示不通过信息
    private void showExamineResult(ExamineCheckReport examineCheckReport) {
        // Pass opens nothing; every other result, including Annotation, opens the modal result
        // form.
        if (ExamineCheckResultEnum.Pass == examineCheckReport.getExamineCheckResultEnum()) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // The report is sent as a JSON list holding one report.
        formShowParameter.setCustomParam("examineCheckReport", SerializationUtils.toJsonString(Lists.newArrayList(examineCheckReport)));
        formShowParameter.setCustomParam("key", key);
        // The ReportOrTaskPojo JSON cached on the page is forwarded only when it is present.
        String reportOrTaskPojoJsonString = CacheUtils.get(formView.getPageCache(), ReportOrTaskPojo.class.getName());
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }
        formShowParameter.setFormId("eb_examine_check_result");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(formView.getPageId());
        // The child page id is the parent page id with the form id appended, so each parent page
        // maps to one result page id.
        formShowParameter.setPageId(formView.getPageId() + "eb_examine_check_result");
        formView.showForm(formShowParameter);
    }

    /**
     * 获取报表的检查区间
     */
    private ReportCheckRange getReportCheckRange(IBgTaskExecutePlugin formPlugin) {
        // Builds the check scope from the spread's dimension members: page dimensions are first
        // replaced by process values, float members come from the template scope, and one
        // CheckRange is made per fixed area that has row/column members, or one for a whole
        // dynamic report. Returns null when no range is produced.
        IModelCacheHelper modelCache = this.formPlugin.getReportProcessPlugin().getModelCacheHelper();
        IEbSpreadManager spreadManager = this.formPlugin.getReportProcessPlugin().getSpreadManager();
        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
        Map<String, Set<String>> allDimMems = spreadManager.getAlldimensionWithMembers();
        List<CheckRange> mapList = new ArrayList<>(16);
        ITemplateModel templateModel = this.formPlugin.getReportProcessPlugin().getTemplateModel();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.formPlugin.getModelId());
        Long processId = formPlugin.getReportProcessPlugin().getProcessId();
        // From here allDimMems holds the process-specific page members; both pageDims and the
        // default fill for dimensions an area lacks read this replaced map.
        allDimMems = replacePageDim(modelCache, allDimMems, templateModel, processId);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // pageDims maps each page dimension to its replaced members, which may be null when the
        // spread has none, and feeds the template-scope float lookup.
        Map<String, Collection<String>> pageDims = new HashMap<>(pagemembentry.size());
        for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
            String number = pageDimensionEntry.getDimension().getNumber();
            pageDims.put(number, allDimMems.get(number));
        }
        String entityViewId = this.formPlugin.getReportProcessPlugin().getCurrentEntityViewId();

        String entityNumber = this.formPlugin.getReportProcessPlugin().getCurrentEntityNumber();
        String entityLongNumber = this.formPlugin.getReportProcessPlugin().getCurrentEntityLongNumber();
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(spreadManager.getProcessType(), this.formPlugin.getModelId(), spreadManager.getProcessId(), templateModel.getTemplateBaseInfo().getVarBase());
        FixReportUtils fixReportUtils = new FixReportUtils();
        fixReportUtils.setCurrentOrgNumber(entityNumber);
        fixReportUtils.setCurrentOrgLongNumber(entityLongNumber);
        // floatMemberMap holds, per dimension, the float members the template scope allows,
        // resolved with the current entity number and long number and the variable values.
        Map<String, Set<String>> floatMemberMap = fixReportUtils.getMemberByTemplateScope(null, templateModel, memberPropCache, pageDims, varValues, Boolean.TRUE);
        Set<String> entityNumberSet = new HashSet<>(16);
        // 先获取 orgMem ，再根据 orgMem 获取其子节点
        Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(entityViewId), entityNumber);
        // entityNumberSet collects the numbers from getAllMembers of the current entity member in
        // its view; it is used only by addFloatRelationList for fixed templates.
        entityNumberSet.addAll(orgMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
        // Relations are keyed by area range for fixed templates and by "dynamic" otherwise, as the
        // two lookups below show.
        Map<String, List<ReportRelation>> reportRelationMap = templateModel.getReportRelationList(this.formPlugin.getModelId(), memberPropCache, varValues);
        if (templateModel instanceof FixTemplateModel) {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            // Float relations are handled here, before the per-area loop reads reportRelationMap.
            fixReportUtils.addFloatRelationList(null, fixTemplateModel, reportRelationMap, entityNumberSet);
            List<IMultiAreaSetting> ranges = fixTemplateModel.getAreaRanges();
            for (IMultiAreaSetting multiAreaSetting : ranges) {
                // The area's start cell is the key both for its row/column members and for its
                // dimension view; the relation lookup uses getAreaRange instead.
                String areaIndex = multiAreaSetting.getAreaRangeStart();
                // 区域内各维度的成员
                Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
                Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers = fixTemplateModel.retrieveRowColMembersWithScope(areaIndex);
                // 区域没有行列成员时跳过
                if (MapUtils.isEmpty(areaRowColMembers)) {
                    continue;
                }
                for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()) {
                    Set<String> areaMembers = new HashSet<>(16);
                    for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                        // 非仅本身范围的成员按范围展开
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                        // A member whose range is not ONLY contributes every number the model
                        // cache returns for it and that range, in the dimension view configured
                        // for this area; an ONLY member adds just its resolved number.
                        if (RangeEnum.ONLY.getIndex() != member.getRange()) {
                            //获取维度视图
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetId, entry.getKey(), areaIndex);
                            List<Member> cacheMems = modelCache.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
                            // A null cache result adds nothing, leaving the dimension with fewer
                            // members rather than failing.
                            if (cacheMems != null) {
                                areaMembers.addAll(cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            }
                        } else {
                            areaMembers.add(realDimByVar);
                        }
                    }
                    areaMemberMap.put(entry.getKey(), areaMembers);
                }
                // floatOnWhere 为 0 时，与模板范围内的浮动成员取交集
                if (multiAreaSetting.getFloatOnWhere() == 0) {
                    // With no float members at all, an area with floatOnWhere 0 is skipped
                    // entirely.
                    if (MapUtils.isEmpty(floatMemberMap)) {
                        continue;
                    }
                    // 只要有一个维度没有交集，就不检查
                    boolean hasEmpty = false;
                    for (Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()) {

                        // Dimensions absent from floatMemberMap keep their full area members.
                        Set<String> floatMembers = floatMemberMap.get(dim.getKey());
                        Set<String> memNumbers = dim.getValue();
                        if (floatMembers == null) {
                            continue;
                        }
                        // retainAll narrows the set stored in areaMemberMap in place, so the
                        // CheckRange built below uses the intersection. Example: area {A,B,C} with
                        // float {B,D} leaves {B}; area {A} with float {D} leaves nothing and the
                        // whole area is skipped.
                        memNumbers.retainAll(floatMembers);
                        if (memNumbers.isEmpty()) {
                            hasEmpty = true;
                            break;
                        }
                    }
                    if (hasEmpty) {
                        continue;
                    }
                }
                // Dataset dimensions that are not on the area's rows or columns are filled from
                // allDimMems, or with an empty set when the spread has none, so each CheckRange
                // has a key for every dimension in dimensionList.
                for (Dimension dimension : dimensionList) {
                    String dimNumber = dimension.getNumber();
                    if (areaMemberMap.containsKey(dimNumber)) {
                        continue;
                    }
                    // The set from allDimMems is stored by reference, so areas filled this way
                    // share the same set instance.
                    areaMemberMap.put(dimNumber, allDimMems.get(dimNumber) == null ? new HashSet<String>(16) : allDimMems.get(dimNumber));
                }

                // Each area becomes a CheckRange with the literal 1 first, the spread's dimension
                // views, its member map and the relations stored under its area range, which may
                // be null.
                mapList.add(new CheckRange(1, dimensionViews, areaMemberMap, reportRelationMap.get(multiAreaSetting.getAreaRange())));
            }
        } else {
            // Non-fixed templates get a single range over all spread members, with the relations
            // stored under the "dynamic" key.
            mapList.add(new CheckRange(1, dimensionViews, allDimMems, reportRelationMap.get("dynamic")));
        }
        // A fixed template whose areas were all skipped ends here with null, which the caller
        // treats as an empty report.
        if (mapList.isEmpty()) {
            return null;
        }
        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        reportCheckRange.setReportProcessId(formPlugin.getReportProcessPlugin().getProcessId());
        reportCheckRange.setCheckRangeList(mapList);

        // 处理中央审批单据勾稽检查维度过滤
        ApproveUtils.getInstance().filterExamineRangeByCentralBill(reportCheckRange, ApproveBillHelper.getAppBillIdFromPage(this.formView), modelCache);
        return reportCheckRange;
    }


    /**
     * 按报表流程替换页面维度成员
     */
    private Map<String, Set<String>> replacePageDim(IModelCacheHelper modelCache, Map<String, Set<String>> allDimMems, ITemplateModel templateModel, Long processId) {
        // Only the first process returned for the id is used; with no process or no page
        // dimensions the input map is returned unchanged.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(Lists.newArrayList(processId));
        ReportProcess reportProcess = null;
        if (CollectionUtils.isNotEmpty(reportProcessList)) {
            reportProcess = reportProcessList.get(0);
        }
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (reportProcess == null || CollectionUtils.isEmpty(pageMems)) {
            return allDimMems;
        }
        // Results go into a new map, so the caller's map is not modified; if no replaceable page
        // dimension is found, the original map is returned.
        Map<String, Set<String>> newDimMembers = Maps.newHashMapWithExpectedSize(allDimMems.size());
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimNumber = pageMem.getDimension().getNumber();
            if (!replaceDimSets.contains(dimNumber)) {
                continue;
            }
            switch (dimNumber) {
                case "Entity":
                    Long entityId = reportProcess.getEntityId();
                    Member member = modelCache.getMember(dimNumber, entityId);
                    // Entity is limited to the process entity alone (ONLY range), looked up in the
                    // process's own entity view.
                    Set<String> members = modelCache.getMember(dimNumber, reportProcess.getEntityViewId(), member.getNumber(), RangeEnum.ONLY.getIndex()).stream()
                            .map(x -> x.getNumber()).collect(Collectors.toSet());
                    newDimMembers.put(dimNumber, members);
                    break;
                case "BudgetPeriod":
                    Long periodId = reportProcess.getPeriodId();
                    member = modelCache.getMember(dimNumber, periodId);
                    // BudgetPeriod expands the process period with the ALL range and no view id,
                    // so one period member can contribute several numbers.
                    members = modelCache.getMember(dimNumber, member.getNumber(), RangeEnum.ALL.getIndex()).stream()
                            .map(x -> x.getNumber()).collect(Collectors.toSet());
                    newDimMembers.put(dimNumber, members);
                    break;
                case "DataType":
                    Long dataTypeId = reportProcess.getDataTypeId();
                    member = modelCache.getMember(dimNumber, dataTypeId);
                    // DataType is pinned to the single member the process points to; Version below
                    // does the same.
                    newDimMembers.put(dimNumber, Sets.newHashSet(member.getNumber()));
                    break;

                case "Version":
                    Long versionId = reportProcess.getVersionId();
                    member = modelCache.getMember(dimNumber, versionId);
                    newDimMembers.put(dimNumber, Sets.newHashSet(member.getNumber()));
                    break;

                default:
                    break;
            }
        }
        if (newDimMembers.isEmpty()) {
            return allDimMems;
        }
        // Dimensions that were not replaced are copied over with their original sets, so the
        // result keeps every key of allDimMems in addition to the replaced ones.
        allDimMems.forEach((dimNumber, memNumbers) -> {
            if (!newDimMembers.containsKey(dimNumber)) {
                newDimMembers.put(dimNumber, memNumbers);
            }
        });
        return newDimMembers;
    }
}
