package kd.epm.eb.formplugin.task;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        removeRelationCache();
    }

    private void doRefresh() {
        removeRelationCache();
        if(isApproveBill()){
            clickRefresh();
            List<String> cacheAuditList = getCacheAuditList();
            // The save button is shown again only when the current process id is in the cached
            // audit list; a missing list or a null process id leaves the buttons as clickRefresh
            // set them.
            if (cacheAuditList != null && cacheAuditList.contains(this.getProcessIdStr())) {
                this.getView().setVisible(true, new String[]{"save"});
                // This inner check repeats the outer isApproveBill() test, so the import/export
                // buttons are shown here only if the approve-bill state has changed during
                // clickRefresh.
                if(!isApproveBill()) {
                    this.getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                }
            }
        }else{
            clickRefresh();
        }
    }


    private void removeRelationCache() {
        Long processId = getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);
        getView().getPageCache().remove("approveAdjust");
    }

    private Boolean checkReportProcessStatus() {
        Long reportProcessId = getCurrentReportProcessId();
        Long approveBillId = getApproveBillId();
        if (getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(getTemplateId(), getPeriodId(), getVersionId(), getDataTypeId(), getOrgViewId());
            // When a report process plugin is open, the process id is resolved again from the
            // spread manager and the current template, period, version, data type and org view, so
            // the status check follows the report actually on screen.
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, approveBillId, spreadManager, processQInfo);
        }
        // A zero id means no report process was resolved; the status is then not checked and
        // editing is allowed.
        if (reportProcessId != 0) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId, approveBillId);
            // Returns false while the approve bill is submitted or audited, and true for any other
            // status, including a null status.
            return !ApproveBillStatus.SUBMIT.getNumber().equals(approveBillStatus) && !ApproveBillStatus.AUDIT.getNumber().equals(approveBillStatus);
        }
        return true;
    }



    private void clickBack() {
        if (isCentralBill()) {
            // A central bill opened from the central list, and not in open-all mode, goes back by
            // asking the parent page to show that list; in every other case the central bill view
            // is simply closed.
            if (CentralOptimization.getInstance().isFromCentralList(getView())&&!CentralOptimization.getInstance().isCentralOpenAll(getView())) {
                getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST,false);
                return;
            } else {
                this.getView().close();
                return;
            }
        }
        //填报界面跳转，点返回则应该跳到进入时界面，
        String currentNodeId = this.getCacheCurrentNodeID();
        TreeNode treeNode = this.getCacheLeftRoot();
        if (StringUtils.isNotEmpty(currentNodeId) && treeNode != null) {
            // The node is searched to depth 5 from the cached left root; a node outside that depth
            // is treated as not found.
            TreeNode currentTreeNode = treeNode.getTreeNode(currentNodeId, 5);
            switchShowLeftPanel(true);
            if (currentTreeNode != null) {
                // Going back selects the parent of the node that was open on entry, so the user
                // returns to the level they came from.
                fireClickTreeNodeAndFocus(currentTreeNode.getParentid());
            } else if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                // If the entry node is no longer in the tree, the first child of the root is
                // selected instead.
                fireClickTreeNodeAndFocus(treeNode.getChildren().get(0).getId());
            } else {
                // With no children to select, the left tree is shown and the report area is
                // hidden.
                this.getView().setVisible(true, new String[]{"lefttreepanel"});
                this.getView().setVisible(false, new String[]{"flexpanelap14"});
            }
        }
        // This runs even when no node was cached, so the parent page items are always shown again
        // on back.
        setParentPageItemVisible(true);
    }


    private void updateReportStatus() {
        String task = getPageCache().get("current_task");
        Long taskId = IDUtils.toLong(task);
        Long orgId = IDUtils.toLong(getPageCache().get("current_org"));
        Long reportProcessId = this.getReportProcessId();
        // The org view is looked up first on the dispatch record for this task and org; the
        // decomposition entity is used only when no dispatch record exists.
        QFilter qfilter = new QFilter("taskid", "=", taskId).and(new QFilter("distorg", "=", orgId));
        DynamicObject taskOrgSaveDy = BusinessDataServiceHelper.loadSingle("eb_taskdispatchsave",
                "id,distorg,orgview",
                qfilter.toArray());
        if (taskOrgSaveDy != null) {
            Long orgViewId = IDUtils.toLong(taskOrgSaveDy.getLong("orgview.id"));
            ApproveBillUtil.updateReportStatus(this.getModelId(), reportProcessId, orgViewId);
            this.updateReportTabStatus();
            return;
        }

        QFilter qf = new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId));
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_taskdecompose_entity",
                "orgview",
                qf.toArray());
        // If neither record is found, no report status is updated and the tab status is left as it
        // is.
        if (object != null) {
            ApproveBillUtil.updateReportStatus(this.getModelId(), reportProcessId, object.getLong("orgview.id"));
            this.updateReportTabStatus();
        }
    }

    private void cacheCurrentDataUnitKey(String dataUnitKey) {
        // The cache key is spelled "currrentDataUnitKey" with three r's; the getter below uses the
        // same spelling, so both must be changed together.
        this.getPageCache().put("currrentDataUnitKey", dataUnitKey);
    }

    private String getCurrentDataUnitKey() {
        return this.getPageCache().get("currrentDataUnitKey");
    }

    private String getExportDataEntityName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        // An empty process id or a missing report process record yields an empty string rather
        // than null, so export naming never has to handle null here.
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    private String getExportDataVersionName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    private Long getTemplateId() {
        return IDUtils.toLong(getPageCache().get("current_rpt"));
    }

    /**
     * @return 获取当前任务单的模板的元数据
     */
    private DynamicObject getTemplateDynamicObj() {
        return BusinessDataServiceHelper.loadSingle(this.getTemplateId(), "eb_templateentity");
    }

    /**
     *
     * @return 获取当前加载的模板对象
     */
    protected ITemplateModel getTemplateModel(){
        DynamicObject templateDynamicObj = getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        } else {
            return TemplateHelper.parseTemplateModel(templateDynamicObj);
        }
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(getPageCache().get("current_org"));
    }

    private Long getProcessId() {
        return IDUtils.toLong(getProcessIdStr());
    }

    private String getProcessIdStr() {
        return getPageCache().get("current_processid");
    }

    private Long getCurrentReportProcessId() {
        return this.getReportProcessId();
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(getPageCache().get("current_entity_view_id"));
    }

    private Long getPeriodId() {
        // Period, data type and version are all read from the same map keyed by system dimension
        // number; a dimension missing from the map returns null.
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    private Long getDataTypeId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.DataType.getNumber());
    }

    private Long getVersionId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.Version.getNumber());
    }

    /**
     * 数据导入
     * @param importTypeEnum 导入类型
     */
    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        //判断当前选中的节点是否为组织
        //只导入当前报表模板时，不用需要校验组织
        if(importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。",
                    "BgTaskExecutePlugin_excel_01",
                    "epm-eb-formplugin", new Object[]{}));
            return;
        }
        // A single-report import takes the org from the page cache, whereas a batch import uses
        // the org selected in the left tree, which was checked above to be an org.
        long leftCurrentEntityId = importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE ? IDUtils.toLong(getPageCache().get("current_org")).longValue() : getLeftCurrentEntityId();
        // The parameter is read from the model settings with ids 20 and 23; if it is absent the
        // default is false. The key is spelled "nopagemumber" here.
        Boolean nopagenumber = (Boolean) CommonUtils.getParamSetting(getModelId(),
                Arrays.asList(20L, 23L),
                "nopagemumber", () -> false);
        //当导入类型属于模版导入并且开启不含页面维时，判断当前选中组织是否为明细组织
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), getOrgViewId(), leftCurrentEntityId);
            // When page dimensions are left out of the import template, a batch import is limited
            // to leaf orgs; a member that cannot be found is not blocked.
            if (member != null && !member.isLeaf()) {
                this.getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，只能选择明细组织导入。",
                        "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", getModelId());
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", this.getCurrentReportProcessId());
            DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
            // The template record and the parsed template model are checked separately, because
            // parsing can fail even when the record exists; each failure shows its own message.
            if (templateDynamicObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。",
                        "BgTaskExecutePlugin_excel_02",
                        "epm-eb-formplugin", new Object[]{}));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。",
                        "BgTaskExecutePlugin_excel_03",
                        "epm-eb-formplugin", new Object[]{}));
                return;
            }
            // 当前页面维使用静作为默认页面维
            formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(this.getCurrentDefaultPageDimMemberMap(templateModel)));
            String currentDataUnitKey = this.getCurrentDataUnitKey();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
                // Only the last character of the cached data-unit key is passed on as the unit; an
                // empty or blank key falls through to the template's own data unit instead.
                String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                formShowParameter.setCustomParam("currentDataUnit", changeunit);
            } else if (templateModel.getTemplateBaseInfo() != null) {
                formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
            }
        } else {
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前列表没有报表，不允许导入。", "BgTaskExecutePlugin_excel_04", "", new Object[]{}));
                return;
            }
            // For batch import the task process of the first row stands for the whole list, so
            // every row is expected to belong to the same task process.
            long taskProcessId = entryentity.get(0).getLong("ls_taskprocessid");
            formShowParameter.setCustomParam("taskprocessId", taskProcessId);
        }
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", getOrgViewId());
        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());
        formShowParameter.setCustomParam("userRole", getUserRole());
        formShowParameter.setCustomParam("current_taskp", getPageCache().get("current_taskp"));
        formShowParameter.setCustomParam("current_task", getPageCache().get("current_task"));
        formShowParameter.setCustomParam("filterCache", getPageCache().get("filterCache"));
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.TASK.getNumber());
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据",
                "BgTaskExecutePlugin_excel_05",
                "epm-eb-formplugin", new Object[]{}));
        //设置样式
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        // The "importData" callback key must match what the close-callback handler expects, so the
        // result of the import form reaches this plugin.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开导出页面，视为来自非审批页面
     *
     * @param exportTypeEnum 导出类型
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        openExportDataPage(exportTypeEnum, true);
    }

    /**
     * openExportDataPage 导出时，既能导出当前节点下的报表，也能导出所有节点下的报表；
     * 区别就是 导出当前节点下的报表时，需选中报表
     * @param exportTypeEnum 导出模式
     * @param isNotFromApprovePage 是否来自非审批页面
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage) {
        boolean isApproveBill = this.isApproveBill();
        // On the approve-bill page no org or report needs to be selected, because the export
        // selection form lets the user choose reports itself.
        if (!checkCurrentLeftNodeIsOrg() && !isApproveBill) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。",
                    "BgTaskExecutePlugin_excel_06",
                    "epm-eb-formplugin", new Object[]{}));
            return;
        }
        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
        List<Long> selectedReportProcessIdSet = this.getSelectedReportProcessIdSet(taskProcessIdMap);
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet) && !isApproveBill) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出数据的报表。",
                    "BgTaskExecutePlugin_excel_07",
                    "epm-eb-formplugin", new Object[]{}));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        if (isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("导出报表选择","ReportPreparationListPlugin_excel_13", "epm-eb-formplugin", new Object[]{}));
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Zero is passed as the current process id when the call comes from the approval page,
            // so the export form preselects no report.
            Long currentReportProcessId = 0L;
            if(isNotFromApprovePage){
                currentReportProcessId = getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
            // For approve bills the map from the selected rows is replaced by all task process
            // ids, so the export covers every task on the bill.
            taskProcessIdMap = getAllTaskProcessIds();
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(this.getAllProcessIds(true)));
        formShowParameter.setCustomParam("schemeId", this.getView().getFormShowParameter().getCustomParam("taskListId"));
        formShowParameter.setCustomParam("sourceType", "eb_tasklist");
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("period", getPeriodId());
        formShowParameter.setCustomParam("dataType", getDataTypeId());
        formShowParameter.setCustomParam("version", getVersionId());
        formShowParameter.setCustomParam("orgViewId", this.getCurrentOrgNodeViewId());
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
        // With an empty map no processId is set, and the export form then runs without a task
        // process context.
        if (taskProcessIdMap.size() != 0) {
            // 取其中一个任务单作为上下文环境
            formShowParameter.setCustomParam("processId", taskProcessIdMap.entrySet().iterator().next().getValue());
        }
        formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);

        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_08", "epm-eb-formplugin", new Object[]{}));
        }
        // The filter information is added only for data export and only when the report plugin has
        // a non-empty filter; template export never carries filters.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA && this.getReportProcessPlugin() != null &&
                CollectionUtils.isNotEmpty(this.getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(this.getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        this.getView().showForm(formShowParameter);
    }
}
