package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin
        implements SearchEnterListener,
        TabSelectListener,
        BeforeF7SelectListener,
        AfterF7SelectListener,
        ClickListener,
        ItemClickListener,
        TreeNodeClickListener,
        IReportBySchemePlugin,
        EbMembPerm,
        IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin = null;

    /**
     * Keyed by tree node id. The linked map keeps nodes in insertion order.
     */
    private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<>(16);//组织树类分类缓存

    /**
     * 0 stands for "not selected". Callers such as getCurrentSchemeAssign put it straight into
     * their query filters.
     */
    protected Long getPeriodId() {
        Object year = this.getModel().getValue("year");
        if (year == null) {
            return 0L;
        }
        return ((DynamicObject) year).getLong("id");
    }

    protected Long getDataTypeId() {
        Object datatype = this.getModel().getValue("datatype");
        if (datatype == null) {
            return 0L;
        }
        return ((DynamicObject) datatype).getLong("id");
    }

    protected Long getVersionId() {
        Object version = this.getModel().getValue("version");
        if (version == null) {
            return 0L;
        }
        return ((DynamicObject) version).getLong("id");
    }

    private List<Long> getRptProcessIdListFromApprove(){
        List<Long> result = new ArrayList<>(16);
        String billProcessId = this.getPageCache().get("BILL_PROCESSID");
        if (StringUtils.isBlank(billProcessId)){
            return result;
        }
        // The cache holds a JSON array. When the key is missing or blank, a new empty list is
        // returned.
        return SerializationUtils.fromJsonString(billProcessId, List.class);
    }

    private String getFilterListCacheId() {
        return this.getPageCache().get("filterListCacheId");
    }

    @Override
    public void fireCurrTreeNodeClick() {
    }


    private void clearCacheId() {
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);
    }


    /**
     * 获取左侧(模板tab)树选中或者组织树选中节点ID列表<br>
     *
     * @param isAllNode 组织树下是否获取所有子孙节点(包括当前节点)；传 true 时忽略组织全部下级勾选值
     */
    public List<Long> getLeftTreeNodeIds(Boolean isAllNode) {
        // A blank focus node returns an empty list without touching the entry grid, whichever tab
        // is active.
        String focusNodeId = getFocusNodeId();
        if (StringUtils.isBlank(focusNodeId)) {
            return new ArrayList<>(16);
        }
        String currentTab = getCurrentTab();
        List<TreeNode> children = new ArrayList<>(16);
        List<Long> nodeIds = new ArrayList<>(16);

        ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();
        if ("orgtab".equals(currentTab)) {// 组织
            TreeNode rootNode = null;
            Map<String, TreeNode> orgTreeNodesCacheMap = this.getOrgTreeNodesCacheMap();
            // The org cache is rebuilt lazily on first use. If it is still empty afterwards, the
            // entry grid is cleared and an empty list is returned.
            if (orgTreeNodesCacheMap == null || orgTreeNodesCacheMap.size() == 0) {
                rebuildOrgTreeCache();
            }
            Map<String, TreeNode> treeNodesMap = this.getOrgTreeNodesCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }

            if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)){
                TreeNode entityRootNode = reportPreparationListHelper.getEntityRootNode(getModelCacheHelper());
                focusNodeId = entityRootNode.getId();
            }
            rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }
            children.add(rootNode);
            // Descendants are added only when the org "all children" checkbox is ticked or
            // isAllNode is true. Otherwise only the focused node's own id is returned.
            if (BooleanUtils.isTrue(getOrgAllChildChkValue()) || isAllNode) {
                getAllChildren(rootNode, children); // 获取所有子节点
            }

            // Org tree node ids look like "prefix#id", and the number after the first '#' is the
            // org id, so "x#123" gives 123. Nodes whose id has no '#' are skipped rather than
            // parsed.
            for (TreeNode child : children) {
                String[] split = child.getId().split("#");
                if (split.length < 2) {
                    continue;
                }
                nodeIds.add(IDUtils.toLong(child.getId().split("#")[1]));
            }

        } else if ("templatetab".equals(currentTab)) {// 模板
            rebuildTemplateTreeNodeCache();
            TreeNode rootNode = null;
            Map<String, TreeNode> treeNodesMap = this.getTemplateTreeNodesCacheMap();

            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.rebuildTemplateTreeNodeCache();
            }
            // 强制刷新缓存后，还无数据
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }
            rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }
            // Unlike the org tab, the template tab always collects the whole subtree, and its node
            // ids are plain numbers with no prefix.
            children.add(rootNode);
            getAllChildren(rootNode, children); // 获取所有子节点

            for (TreeNode child : children) {
                nodeIds.add(IDUtils.toLong(child.getId()));
            }

        }

        return nodeIds;
    }


    private void renderRightList() {
        renderList();
    }

    private DynamicObject getNewestSchemeAssign() {
        QFilter filter = new QFilter("model", "=", this.getModelId());
        // Only the most recent assignment of the current model is read, ordered by assign time
        // descending with a limit of 1. Null is returned when there is none.
        DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version",
                filter.toArray(),
                "assigntime desc", 1);
        if (CollectionUtils.isEmpty(assignList)) {
            return null;
        }
        return (DynamicObject) assignList.get(0);
    }

    private DynamicObject getCurrentSchemeAssign() {
        // Matches on the scheme plus the selected year, version and data type. Any unselected
        // field adds a condition on 0.
        QFilter qFilter = new QFilter("scheme", "=", this.getSchemeId());
        qFilter.and("year", "=", this.getPeriodId());
        qFilter.and("version", "=", this.getVersionId());
        qFilter.and("datatype", "=", this.getDataTypeId());

        DynamicObject dataInfo = QueryServiceHelper.queryOne("eb_schemeassign", "id,createdate",
                qFilter.toArray());
        return dataInfo;
    }

    /**
     * 此列表不按当前登录用户过滤数据
     */
    @Override
    public void filterCurrentUser(QFBuilder qb) {

    }

    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        // Marks that the user has searched, so rendering uses the cached filters below instead of
        // the default query.
        this.getPageCache().put("needDefaultQuery", "false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                // An empty string is stored instead of leaving the key alone, so filters from an
                // earlier search do not carry over into this one.
                this.getPageCache().put("fastFilters", "");
            }
        } else {
            this.getPageCache().put("fastFilters", "");
        }
        if (CollectionUtils.isNotEmpty(qFilters)) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            this.getPageCache().put("qFilters", "");
        }
        renderRightList();
    }

    /**
     * 转化快速过滤条件
     * 值形如 属性1,属性2#值1\b值2：第一个#前为属性(逗号分隔)，其后为值(\b分隔)，
     * 每个属性与每个值组合为一个 like 条件
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if (StringUtils.isNotEmpty(valueStr)) {
                String property = valueStr.substring(0, valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#") + 1);
                if (property.contains(",")) {
                    String[] propertySplit = property.split(",");
                    for (String s : propertySplit) {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(s, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(s, "like", value);
                            filters.add(qFilter);
                        }
                    }
                } else {
                    if (value.contains("\b")) {
                        String[] strings = value.split("\b");
                        for (String string : strings) {
                            QFilter qFilter = new QFilter(property, "like", string);
                            filters.add(qFilter);
                        }
                    } else {
                        QFilter qFilter = new QFilter(property, "like", value);
                        filters.add(qFilter);
                    }

                }
            }
            // The inner list is added even when the value is empty, so the result always has one
            // entry per fast filter, in the same order.
            qFilters.add(filters);
        }
        return qFilters;
    }

    /**
     * 过滤模板, 实体, 提交人, 修改人
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        if (StringUtils.equals("template.name", fieldName)) {
            filters.add(new QFilter("model", "=", this.getModelId()));
            String templateIdStr = this.getPageCache().get("templateIds");
            if (StringUtils.isNotEmpty(templateIdStr)) {
                List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
                QFilter qFilter = new QFilter("id", "in", templateIds);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("entity.name", fieldName)) {
            filters.add(new QFilter("model", "=", this.getModelId()));
            String entityStr = this.getPageCache().get("entityIds");
            if (StringUtils.isNotEmpty(entityStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("submituser.name", fieldName)) {
            String submitUserIdStr = this.getPageCache().get("submitUserIds");
            if (StringUtils.isNotEmpty(submitUserIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("modifier.name", fieldName)) {
            String modifierIdStr = this.getPageCache().get("modifierIds");
            if (StringUtils.isNotEmpty(modifierIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }


    /**
     * 编制说明书标签，是否可见
     */
    private void setWeaveVisible() {
        // The weave description button is shown only when a description exists for the cached
        // current template, and is hidden when no template is cached.
        boolean exist = false;
        String templateId = this.getPageCache().get("current_rpt");
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateId))});
        }
        this.getView().setVisible(exist, "btn_weavedesc");
    }

    /**
     * 更新模型标签
     */
    private void updateModelLables() {
        // The model field must already be set, or this cast-and-read throws.
        String modelname = ((DynamicObject) this.getModel().getValue("model")).getString("name");
        ((Label) this.getControl("modellabel")).setText(modelname);
        ((Label) this.getControl("modellabelrpt")).setText(modelname);
    }

    // 抽取的公共操作逻辑，延迟创建
    private RptPluginCommonLogic rptPluginCommonLogic = null;

    public RptPluginCommonLogic getRptPluginCommonLogic() {
        // Created on first use and reused for the life of this plugin instance.
        if (this.rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return this.rptPluginCommonLogic;
    }

    @Override
    public String getMutexKey() {
        return this.getPageCache().get("mutexKey");
    }


    private void cacheMutexKey(ReportProcess process) {
        if (process != null) {
            // The key joins entity, template, version, data type and period with commas, e.g.
            // "1,2,3,4,5", before any central bill info is added. A null process leaves the
            // previously cached key in place.
            String mutexKey = String.format("%s,%s,%s,%s,%s",
                    process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(),
                    process.getPeriodId());
            mutexKey = addCentralBillInfo(mutexKey);
            this.getPageCache().put("mutexKey", mutexKey);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The lock is released on page release only when this page uses mutex locking.
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            // Row indexes start at the event's start index, not zero, so styles land on the right
            // absolute rows when only part of the grid is bound.
            int i = e.getStartIndex();
            String color;
            List<CellStyle> styleList = new ArrayList(16);
            for (RowDataEntity rowDataEntity : rows) {
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                String status = dataEntity.getString("status");
                // Status is compared against display names, including the localized text for a
                // failed review, so the status column must hold those same localized strings.
                // Unprepared or failed-review rows take COLOR[0], completed rows take COLOR[1],
                // and every other status takes COLOR[2].
                if (BgTaskStateEnum.UNPREPARED.getName().equals(status) || ResManager.loadKDString("审核未通过", "", "", new Object[0]).equals(status)) {
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    color = BgConstant.COLOR[2];
                }
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }

            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        String status = this.getPageCache().get("status");
        if (StringUtils.isNotEmpty(status)) {
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("status".equals(fieldName)) {
                    List<QFilter> qFilters = new ArrayList<>(1);
                    qFilters.add(new QFilter("status", "=", status));
                    this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
                    commonFilterColumn.setDefaultValue(status);
                    // The status handed in through the page cache is applied only once, as the
                    // default value of the status filter and as the cached qFilters. It is then
                    // blanked so that later filter inits do not apply it again.
                    this.getPageCache().put("status", "");
                }
            }
        }
    }

    @Override
    public void destory() {
        // The report plugin is created elsewhere and may still be null here.
        if (this.abstractReportPlugin != null) {
            this.abstractReportPlugin.destory();
        }
    }

    @Override
    public String getBGRPSpecialEntity() {
        Long modelId = getModelId();
        // The special entity is used only when the view is in the special BGRP app and the model
        // is a new model. Otherwise null is returned.
        if (NewEbAppUtil.isSpecialBGRPApp(this.getView()) && NewEbAppUtil.isNewEbModel(modelId)) {
            return "eb_rptpreparation_nbg";
        }
        return null;
    }


    /**
     * 批量导入回调
     */
    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;

        if (returnMap != null && returnMap.size() > 0) {

            // The return map carries "taskinfo" as JSON, and its "data" entry is itself a JSON
            // string that must be parsed a second time.
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
                Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);

                // A "status" key in the task data closes this view right away, with no
                // notification and no refresh.
                if (data.containsKey("status")) {
                    this.getView().close();
                    return;
                } else {
                    // When "status" is absent, "success" must be present as a boolean, or unboxing
                    // throws.
                    boolean success = (boolean) data.get("success");
                    if (success) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                                "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin", new Object[0]));

                    } else {
                        String errorMessage = (String) data.get("errorMessage");
                        String errorFileId = (String) data.get("errorFileId");
                        if (StringUtils.isNotEmpty(errorFileId)) {
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId,
                                    "eb_exportfilelist");
                            if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                                String processType = this.getPageCache().get("current_rpt_type");
                                if (StringUtils.isNotEmpty(processType)) {
                                    // The temp-file check is registered only when a process type
                                    // is cached. Task processes use the execute-task entity and
                                    // all others use the report preparation entity.
                                    ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),
                                            ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(), 10000);
                                }
                                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
                                        .addAction("download", dynamicObject.getString("url"));
                                // Each delivery of the error file increments its download count.
                                // The error message is cut to its first 2000 characters before the
                                // record is saved.
                                int download = dynamicObject.getInt("downloadcount") + 1;
                                dynamicObject.set("downloadcount", download);
                                dynamicObject.set("errormsg",
                                        errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                            }
                        }
                        this.getView().showErrorNotification(StringUtils.isEmpty(errorMessage) ? ResManager.loadKDString(
                                "导入失败", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin", new Object[0]) : errorMessage);
                    }
                }
                // The report is refreshed after both the success and the failure notification, but
                // not when the view was closed above.
                refreshReport();
            }
        }
    }

    /**
     * 处理弹出窗口之后的回调，excel导入
     *
     * @param event
     */
    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // The async import job starts only when the dialog returned both the file URL and the
            // custom params. The job's outcome comes back through the "importDataCloseCallBack"
            // action.
            if (returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {
                //把参数封装为任务实时查询表单
                JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, this.getView(), this.getModelId());
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                // 调用异步任务统一入口
                JobForm.dispatch(jobFormInfo, this.getView());
            }

        }
    }

    /**
     * 导出报表弹出框回调
     *
     * @param event
     */
    private void exportReportList(ClosedCallBackEvent event) {

        Object returnData = event.getReturnData();
        if (returnData != null) {
            // The return data must be a list of export requests. A success tip takes precedence
            // over a failure tip, and the download page opens only on success.
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,
                    this.getView(), new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                if (!StringUtils.isBlank(success)) {
                    this.getView().showSuccessNotification(success);
                    ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                } else if (!StringUtils.isBlank(failed)) {
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }

    /**
     * 按关联实体导出回调
     *
     * @param event
     */
    private void exportReportByOrg(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            Map<String, String> returnTipsMap = (Map<String, String>) returnData;
            String success = returnTipsMap.get("success");
            String failed = returnTipsMap.get("failed");
            if (!StringUtils.isBlank(success)) {
                this.getView().showSuccessNotification(success);
                // On success the export page opens with the by-org export type. A failure only
                // shows a tip.
                this.openExportDataPage(ReportExportTypeEnum.EXPORT_BY_ORG);
            } else if (!StringUtils.isBlank(failed)) {
                this.getView().showTipNotification(failed);
            }
        }
    }

}
