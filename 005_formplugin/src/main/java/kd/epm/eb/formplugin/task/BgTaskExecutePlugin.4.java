package kd.epm.eb.formplugin.task;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp,ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin = null;

    /**
     * 打开某个tab, 根据选择的树结构动态加载报表信息
     */
    public void loadReport(TreeNode node) {
        if (node == null) {
            return;
        }
        // 获取缓存中的模板id
        Long tempId = IDUtils.toLong(getPageCache().get("current_rpt"));
        if(tempId==0 && isFromRelationGraph()){
            // 关系图跳转，模板id取自跳转参数
            tempId=IDUtils.toLong(getView().getFormShowParameter().getCustomParam("templateId"));
        }

        // 动态加载该报表的所有数据
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,dataset.businessmodel,isreadonly,isrelation,dimrelationinfo2,data,dimmemdefaultdisplaytype,floatcalculate,varbaseforeb";
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, new QFilter("id", "=", tempId).toArray());

        // 设置模板属性
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model_id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog_id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset_id"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));

        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        getPageCache().put("varbaseforeb", dyna.getString("varbaseforeb"));

        Long busModelId = dyna.getLong("dataset.businessmodel_id");
        templateBaseInfo.setBizModel(busModelId);

        ITemplateModel templateModel = null;
        String data = dyna.getString("data");

        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }

        templateModel.setTemplateBaseInfo(templateBaseInfo);
        //normal模式下不存在行分区或列分区无数据的情况进行校验
        if (templateBaseInfo.getTemplatetype() == 1 && (templateModel.getPartitionSetting() == null
                || templateModel.getPartitionSetting().getColPartition().size() == 0 || templateModel.getPartitionSetting().getRowPartition().size() == 0)) {
            throw new KDBizException(ResManager.loadKDString("模板未设置行分区或者列分区，不可打开报表。", "BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        // The report process must be found as a task-type process of this model; an empty result
        // means the tab has no report instance to open.
        Set<Long> set = ReportProcessQuoteService.getInstance().filterReportProcessByProcessType(Collections.singleton(getReportProcessId()),ProcessTypeEnum.TASK,templateBaseInfo.getModelID());
        if(CollectionUtils.isEmpty(set)){//未找到报表引用实例，不可打开
            throw new KDBizException(ResManager.loadKDString("未找到报表实例来源，不可打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
        }

        // 模板属性存cache
        getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        getPageCache().put("isreadonly", templateBaseInfo.getIsReadOnly());

        // 报表结构json存cache
        getPageCache().put("TemplateModel", data);

        String taskListIds = getPageCache().get("current_taskp");
        DynamicObject tasklist = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(taskListIds), "eb_tasklist", "year, version, datatype");
        Long year = tasklist.getLong("year.id");
        getPageCache().put("CURRENT_PERIOD", String.valueOf(year));

        // 页签首次打开时清理虚拟报表流程
        TabManager tabManager = getTaskTabManager();
        TabInfo tabInfo = tabManager.searchTab(node.getId());
        boolean isFirstOpen = false;
        // A tab not yet registered in the tab manager marks the first open; only then are virtual
        // report processes cleaned and the entity read with the first-open flag.
        if (tabInfo == null) {
            isFirstOpen = true;
            this.cleanVirtualReportProcess();
        }

        Map<String, Long> defaultDimMember = getDefaultFromCustomParam();

        // Parameters passed by the caller take precedence; only when none are given are the user's
        // cached F7 selections used as defaults.
        if (defaultDimMember == null) {
            defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(this.getView(), true);
        }

        Long hasPermOrg = getHasPermOrg(busModelId, isFirstOpen);

        // For approve bills the entity entry is overwritten even when the resolved org is null, so
        // a null entity id can be placed in the default member map.
        if (isApproveBill() || IDUtils.isNotNull(hasPermOrg)) {
            //审批单打开显示单据组织
            defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), hasPermOrg);
        }

        // 集中处理
        boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
        if(!fromCentralList && isInProcessApproveBill()) {
            ApproveUtils.getInstance().saveCurApproveBillReadRecord(ApproveBillHelper.getAppBillIdFromPage(this.getView()), this.getReportProcessId());
        }

        List<TabInfo> tabInfos = getTabInfos(Lists.newArrayList(node));

        handleTab(tabInfos);

        activeSelectedTab();

        statusTabReLoad();

        // DataType, Version and BudgetPeriod are always present before the map reaches the report
        // plugin; any missing one is taken from the task list, while values already set are kept.
        if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber()) || !defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())
                || !defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            DynamicObject taskP = BusinessDataServiceHelper.loadSingle(
                    getPageCache().get("current_taskp"),
                    "eb_tasklist",
                    "datatype.id, datatype.number, version.id, version.number,year.id,year.number"
            );

            if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            }

            if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            }

            if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
            }
        }

        // Relation graph members override earlier defaults, but only for dimensions that are page
        // dimensions of this template and members that resolve in the model cache.
        if (isFromRelationGraph()) {
            // 如果是关系图跳转 用传入的页面维度成员作为默认成员
            // 解析对应的关系图传递参数
            Object pointMap = getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if (pointMap != null) {
                List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
                Set<String> pageDimember = pagemembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
                Map<String, String> memberMap = SerializationUtils.fromJsonString((String) pointMap, Map.class);
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    if (pageDimember.contains(entry.getKey())) {
                        Member member = orCreate.getMember(entry.getKey(), entry.getValue());
                        if (member != null) {
                            defaultDimMember.put(entry.getKey(), member.getId());
                        }
                    }
                }
            }
        }

        String orgNumber = "";
        String orgLongNumber = "";
        String orgViewId = "";

        if (node.getData() != null) {
            HashMap<String, String> dataMap = (HashMap<String, String>) node.getData();
            if (dataMap.containsKey("orgViewId")) {
                orgViewId = dataMap.get("orgViewId");
            }
            if (dataMap.containsKey("orgNumber")) {
                orgNumber = dataMap.get("orgNumber");
            }
            if (dataMap.containsKey("orgLongNumber")) {
                orgLongNumber = dataMap.get("orgLongNumber");
            }
        }

        Map<String, QFilter> extraFilters = new HashMap<>(16);
        extraFilters.put(SysDimensionEnum.Entity.getNumber(), setEntityFilter());
        extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));

        // 初始化报表插件，已存在时更新报表流程id
        Long processId = getReportProcessId();
        // The report plugin is created once per page; later opens reuse it and only switch its
        // report process id.
        if (abstractReportPlugin == null) {
            initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
        }else{
            abstractReportPlugin.setProcessId(processId);
        }

        // 传入任务流程id
        this.getReportProcessPlugin().setTaskProcessId(getProcessId());

        // 传入关系图参数 用于设置Filter
        Object pointMap = getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
        if (pointMap != null) {
            getReportProcessPlugin().setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String) pointMap, Map.class));
        }

        this.getReportProcessPlugin().setExtraQfilter(extraFilters);
        this.getReportProcessPlugin().setDefaultDimMember(defaultDimMember);

        // Defaults are cached per report process id, so each opened report keeps its own default
        // members.
        getPageCache().put("defaultMember" + processId, ObjectSerialUtil.toByteSerialized(defaultDimMember));
        this.getReportProcessPlugin().setCurrentEntityNumber(orgNumber);
        this.getReportProcessPlugin().setCurrentEntityLongNumber(orgLongNumber);
        this.getReportProcessPlugin().setCurrentEntityViewId(orgViewId);

        // The template model is cleared before afterCreateNewData so the plugin rebuilds it; the
        // filter setup below reads the rebuilt model.
        this.getReportProcessPlugin().setTemplateModel(null);

        this.getReportProcessPlugin().afterCreateNewData(null);

        // 设置过滤
        String filterMemberStr = getPageCache().get(processId + "filterMemberCache");
        Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr,
                this.getIModelCacheHelper(),
                orgNumber,
                this.getReportProcessPlugin().getTemplateModel(),
                this.getPageCache(),
                processId,
                IDUtils.toLong(orgViewId));

        // Only one filter map is passed, wrapped as a single-element list.
        this.getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(filterMember));

        // 初始化报表信息
        ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();

        reportOrTaskPojo.setModelIdLong(this.getModelId());
        reportOrTaskPojo.setBusinessModelIdLong(templateBaseInfo.getBizModel());
        reportOrTaskPojo.setReportProcessIdLong(processId);
        reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
        // The budget period is filled from the business model id, not from a period member id; the
        // trailing comment names it as the current business model (time dimension).
        reportOrTaskPojo.setBudgetPeriodIdLong(templateBaseInfo.getBizModel());// 当前业务模型(时间维)
        reportOrTaskPojo.setEnableMatchReportBoolean(true);

        reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
        reportOrTaskPojo.setTaskListIdLong(ObjUtils.getLong(taskListIds));

        CacheUtils.put(getPageCache(), reportOrTaskPojo);
    }

    /**
     * Resolves the entity member to preselect: the org the user last picked, or, when that org is
     * not permitted, a permitted descendant that also lies in the template's org range.
     */
    private Long getHasPermOrg(Long busModelId, boolean isFirstOpen) {

        Long orgid = IDUtils.toLong(BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber(), isFirstOpen));
        // 该组织没有权限时，取其下级中有权限的组织
        QFilter orgFilter = new QFilter("id", "=", orgid);
        orgFilter.and("model", "=", this.getModelId());
        DynamicObject org1 = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, number, longnumber",
                orgFilter.toArray());
        if (org1 != null && BgTaskExecuteHelper.isNopermOrg(this.getModelId(), busModelId, org1.getString("number"))) {
            orgid = null;

            // The "!" suffix restricts the match to descendants of this org by long number, so the
            // org itself is not returned, only members whose long number continues below it.
            QFilter filter = new QFilter("longnumber", "like", org1.getString("longnumber") + "!%");
            filter.and("model", "=", this.getModelId());

            DynamicObject[] orgs = BusinessDataServiceHelper.load("epm_entitymembertree", "id,number,longnumber", filter.toArray());
            if (ArrayUtils.isEmpty(orgs)) {
                // 没有下级组织
                return null;
            }
            Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
            Long processId = this.getProcessId();
            Set<Long> tmplOrgs = TemplateModelHelper.parseOrgIdRange(this.getModelId(), templateId, processId, ProcessTypeEnum.TASK);
            boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), this.getModelId());
            // A user with root permission on the model skips the no-permission lookup entirely; a
            // null set here means every descendant counts as permitted.
            Set<String> noPermOrgs = isHasRootPerm?null
                    :MemberPermCacheServiceHelper.build(null, this.getModelId(), busModelId, new String[]{SysDimensionEnum.Entity.getNumber()}).getNopermMems(SysDimensionEnum.Entity.getNumber());
            for (DynamicObject d : orgs) {
                if(noPermOrgs!=null && noPermOrgs.contains(d.getString("number"))){
                    continue;
                }
                // With no org range parsed from the template, the first permitted descendant in
                // load order is taken; otherwise the first permitted one inside the template's
                // range wins.
                if (CollectionUtils.isEmpty(tmplOrgs)) {
                    orgid = d.getLong("id");
                    break;
                }
                if (tmplOrgs.contains(d.getLong("id"))) {
                    orgid = d.getLong("id");
                    break;
                }
            }
        }
        // Returns the cached org unchanged when it is permitted or not found in the model, the
        // chosen descendant when one matched, and null when the org is unpermitted and no
        // descendant qualifies.
        return orgid;
    }


    /**
     * Builds one tab per tree node carrying data; nodes without data produce no tab.
     */
    private List<TabInfo> getTabInfos(List<TreeNode> nodes) {
        List<TabInfo> tabInfos = new ArrayList<>(16);
        //集中处理
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
        Map<Long, String> centralBillEntityMap = new HashMap<>(16);
        // Bill entity names are queried only when the view has central processing bills, avoiding
        // a lookup for ordinary opens.
        if (processBillMap.size() != 0) {
            Set<Long> centralBills = new HashSet<>(16);
            processBillMap.values().forEach(centralBills::addAll);
            centralBillEntityMap.putAll(
                    CentralOptimization.getInstance().getCentralBillEntityMap(centralBills, getModelId()));
        }

        for (TreeNode node : nodes) {
            if (node.getData() != null) {
                Map<String, Object> data = (Map<String, Object>) node.getData();
                String processStatus = (String) data.get("reportProcessStatus");
                String reportProcessId = data.get("reportProcessId") != null ? String.valueOf(data.get("reportProcessId")) : null;
                // If the node lacks either status or process id, both are taken from the page
                // cache together, so they always come from the same source.
                if (StringUtils.isEmpty(processStatus) || StringUtils.isEmpty(reportProcessId)) {
                    processStatus = this.getPageCache().get("current_report_status");
                    reportProcessId = this.getPageCache().get("current_report_id");
                }
                String tabKey = node.getId();
                String tabName=isReadonly() ? ResManager.loadResFormat(" 报表分析:%1", "RptPluginCommonLogic_1",
                        "epm-eb-formplugin", new Object[]{node.getText()}) : node.getText();
                Long processId = ConvertUtils.toLong(reportProcessId);
                // Bills are keyed by the process id as a string; a null process id becomes "null"
                // and finds no bills.
                List<Long> centralBills = processBillMap.get(String.valueOf(processId));
                Map<String, Object> userObjects = new HashMap<>(16);
                if (centralBills != null) {
                    Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
                    String entityName = centralBillEntityMap.getOrDefault(centralBill, "");
                    // The entity name is appended in brackets only when one is found, so tabs for
                    // bills without an entity keep the plain name.
                    if (StringUtils.isNotEmpty(entityName)) {
                        tabName = String.format("%s 【%s】", tabName, entityName);
                    }
                    userObjects.put(CentralOptimization.CENTRAL_BILL, centralBill);
                    userObjects.put("centralEntity", entityName);
                }
                TabInfo tabInfo = new TabInfo(tabKey, tabName);
                userObjects.put("orgNumber", data.get("orgNumber"));
                userObjects.put("reportProcessStatus", processStatus);
                userObjects.put("reportProcessId", reportProcessId);
                tabInfo.setUserObjects(userObjects);
                tabInfos.add(tabInfo);
            }
        }
        return tabInfos;
    }
}
