package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp,
        ApproveBillEditSupport {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

    private static final String[] LAB_KEYS = {
            "lab_all",
            "lab_notprepared",
            "lab_prepared",
            "lab_submitted",
            "lab_checked",
            "lab_overdue",
            "lab_readonly",
            "lab_incomplete"
    };

    private Long modelId = 0L;


    /**
     * 如果页签有变化 执行重新渲染
     */
    public void statusTabReLoad() {
        TabManager tabManager = getTaskTabManager();
        String statusTabControlKey = getStatusTabControlKey();
        // Nothing is redrawn until the custom status-tab control has been initialized; otherwise
        // there would be no previous tab list to compare against.
        if (!isOpenStatusTab() || !this.curCustomInitialized(statusTabControlKey)) {
            return;
        }

        // 源数据
        String sourceFocusTabKey = this.getCurSelStatusTabId(statusTabControlKey);
        String targetFocusTabKey = tabManager.getSelectedTabInfo() != null ? tabManager.getSelectedTabInfo().getTabKey() : null;

        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        List<CustomStatusTab> sourceCustomStatusTabs = this.getCustomStatusTabInfo(statusTabControlKey).getCustomStatusTabs();

        // 页签的焦点发生变化
        boolean focusChange = !StringUtil.equals(sourceFocusTabKey, targetFocusTabKey);

        // Both tab lists are compared through their JSON form, so any change in name, status or
        // color counts as a change, not only a change in tab ids.
        boolean tabInfoChange = !StringUtil.equals(SerializationUtils.toJsonString(sourceCustomStatusTabs),
                SerializationUtils.toJsonString(customStatusTabs));

        // An empty target list never clears the rendered tabs; it can at most trigger a focus
        // update when the JSON is unchanged.
        if (tabInfoChange && CollectionUtils.isNotEmpty(customStatusTabs)) {
            // 页签集合变化时重新渲染custom控件
            if (compareTabIdsChange(customStatusTabs, sourceCustomStatusTabs)) {
                statusTabReLoad(statusTabControlKey, customStatusTabs, targetFocusTabKey);
            } else {
                //否则只更新区别页签的状态
                updateStatusTabs(statusTabControlKey, new HashSet<>(customStatusTabs), targetFocusTabKey);
            }
        } else if (!tabInfoChange && focusChange) {
            // 仅焦点变化，更新焦点
            focusStatusTab(statusTabControlKey, targetFocusTabKey);
        }
    }


    /**
     * 将tabManager中的tabs转为statusTabReLoad需要的参数
     */
    private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {
        //页签显示的名称 1表简单名称 2表全名
        String reportTitleShowType = "2";
        //页签是否展示状态
        boolean isShowReportStatus = true;
        // Node id 16 is read for budget models and 11 for all other models; the setting row is
        // keyed by this node id plus the plugin's model id.
        int nodeId =  ModelUtil.isBGModel(getModelId()) ? 16 : 11;
        String sql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        // The query binds the modelId field directly, not getModelId(), so the two must hold the
        // same value for the right settings row to be read.
        try (DataSet ds  = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, sql , new Object[]{nodeId, modelId} )) {
            Map<String, Object> paramMap = null;
            // Every returned row is applied in turn, so when several rows match, the values from
            // the last row win.
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String paramJson = row.getString("fparams");
                if (StringUtils.isNotEmpty(paramJson)) {
                    // Keys that are absent leave the defaults in place: full names (type "2") and
                    // status shown.
                    paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramJson, Map.class);
                    if (paramMap.get("reporttitle") != null) {
                        reportTitleShowType = String.valueOf(paramMap.get("reporttitle"));
                    }
                    if (paramMap.get("reporttabshowstatus") != null) {
                        // The stored value is cast straight to Boolean, so the JSON must hold a
                        // true or false literal here, not a string.
                        isShowReportStatus = (Boolean) paramMap.get("reporttabshowstatus");
                    }
                }
            }
        }

        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());

        Map<Long, List<Long>> readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(Sets.newHashSet(approveBillId), UserUtils.getUserId());
        Map<Long, Boolean> inProcessApproveBill = getRptPluginCommonLogic().isInProcessApproveBills(Sets.newHashSet(approveBillId));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<TabInfo> tabs = tabManager.getTabs();
        Set<Long> centralBills = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(tabs)) {
            boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(this.getView());
            if (fromCentralList) {
                // Tabs opened from the central list each carry their own bill id, so the read
                // records and in-process flags are re-queried for all of those bills and replace
                // the single-bill results above.
                tabs.forEach(e -> centralBills.add(ConvertUtils.toLong(e.getUserObject(CentralOptimization.CENTRAL_BILL))));
                readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(centralBills, UserUtils.getUserId());
                inProcessApproveBill = getRptPluginCommonLogic().isInProcessApproveBills(centralBills);
            }

            List<CustomStatusTab> customStatusTabs = new ArrayList<>(tabs.size());
            // entityName is declared outside the loop, so a tab whose org has no cached member
            // takes the previous tab's entity name as its prefix. The first tab gets an empty
            // prefix.
            String entityName = "";
            for (TabInfo tab : tabs) {
                Member member = modelCacheHelper.getMember("Entity", (String)tab.getUserObject("orgNumber"));
                if (member != null) {
                    entityName = "1".equals(reportTitleShowType) && StringUtils.isNotEmpty(member.getSimpleName()) ?
                            member.getSimpleName() : member.getName();
                }
                String tabName =  entityName + " " + tab.getTabName();

                if (fromCentralList) {
                    // In central mode the bill id used for the lookups below is switched to this
                    // tab's own bill.
                    approveBillId = ConvertUtils.toLong(tab.getUserObject(CentralOptimization.CENTRAL_BILL));
                }

                // If a bill has no read record, it is treated as read by nobody, so every
                // unselected tab of an in-process bill shows as unread.
                List<Long> hasReadProcessIds = readReportProcessIds.getOrDefault(approveBillId, new ArrayList<>(16));
                Boolean isInProcess = inProcessApproveBill.getOrDefault(approveBillId, false);
                String statusNumber;
                // Tabs of bills that are not in process show their cached report status. Tabs of
                // in-process bills show only the unread state, or no status at all once they are
                // read or selected.
                if (!isInProcess) {
                    statusNumber = (String) tab.getUserObject("reportProcessStatus");
                } else {
                    if (!hasReadProcessIds.contains(IDUtils.toLong(tab.getUserObject("reportProcessId")))
                            && !tab.isSelected()) {
                        statusNumber = BgTaskStateEnum.UNREAD.getNumber();
                    } else {
                        statusNumber = null;
                    }
                }
                // When status display is turned off, only the name is dropped; the color is still
                // taken from the status number.
                String statusName = isShowReportStatus ?  BgTaskStateEnum.getNameByNumber(statusNumber) : null;
                String statusColor = BgTaskStateEnum.getColorByNumber(statusNumber);
                CustomStatusTab customStatusTab = new CustomStatusTab(tab.getTabKey(),
                        tabName,
                        statusName,
                        statusColor,
                        true);
                customStatusTabs.add(customStatusTab);
            }
            return customStatusTabs;
        }
        return new ArrayList<>(0);
    }

    /**
     * This runs only once per control, and only after a model id is known.
     */
    private void initStatusTabs() {
        if (isOpenStatusTab() && IDUtils.isNotEmptyLong(getModelId()) && !this.curCustomInitialized(getStatusTabControlKey())) {
            initStatusTabAp();
        }
    }

    private void updateReportTabStatus() {
        if (!isOpenStatusTab()) {
            return;
        }
        String statusTabControlKey = getStatusTabControlKey();
        String curSelStatusTabId = this.getCurSelStatusTabId(statusTabControlKey);
        String statusStr;
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        // Central bills take their status from the bill itself. Other bills read it from the
        // report process record, and the method stops if that record is missing.
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            statusStr = approveBillInfo.getStatus4Rpt();
        } else {
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                    new QFilter("id", "=", getReportProcessId()).toArray());
            if (query == null) {
                return;
            }
            statusStr = query.getString("status");
        }
        CustomStatusTab curSelStatusTab = this.getCustomStatusTabItemInfo(statusTabControlKey, curSelStatusTabId);
        BgTaskStateEnum status = BgTaskStateEnum.getEnumByNumber(statusStr);
        if (curSelStatusTab != null && status != null) {
            curSelStatusTab.setTabStatusName(status.getName());
            curSelStatusTab.setTabStatusBackColor(status.getColor());
            this.updateStatusTabs(statusTabControlKey, curSelStatusTab, curSelStatusTabId);
            TabInfo tabInfo = this.getTaskTabManager().searchTab(curSelStatusTab.getTabId());
            if (tabInfo != null) {
                // The new status is also written back to the tab's user data and the tab manager
                // is re-cached, so a later statusTabReLoad sees the same status and does not
                // overwrite it.
                tabInfo.putUserObject("reportProcessStatus", status.getNumber());
                this.cacheTaskTabManager();
            }
        }
    }

    private String getStatusTabControlKey() {
        return "customcontrolap";
    }

    private boolean isOpenStatusTab() {
        // This unboxes the field value, so the field must never be null.
        return (Boolean) getModel().getValue("isOpenStatusTab");
    }

    private void showTaskTransferDialog() {
        // The task list lives in the page cache as a Base64-serialized list. An absent or empty
        // list is a silent no-op.
        String listDataStr = this.getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList =
                (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            log.error("[showTaskTransferDialog] taskList is empty");
            return;
        }

        DynamicObject budgetPeriod = getModel().getDataEntity().getDynamicObject("year");
        String periodName = budgetPeriod == null ? "" : budgetPeriod.getString("name");
        List<TaskTransferDto> taskTransferList = BgTaskExecuteHelper.getTaskTransferList(myTaskList, periodName);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_transfertask_setting");
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("modelId", getModelId());
        // A missing budget period is passed as period id 0 and period name "".
        paramMap.put("periodId", budgetPeriod == null ? 0L : budgetPeriod.getLong("id"));
        paramMap.put("taskTransferList", taskTransferList);
        parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(paramMap));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString(
                "转交设置", "BgTaskTransferFormPlugin_3", "epm-eb-formplugin"));
        parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
        this.getView().showForm(parameter);
    }

    private void updateStateCount() {
        // Every label is first reset to a count of 0 and lab_all is highlighted, so the labels
        // stay consistent even when the cached list is missing or empty.
        this.resetOtherLab("lab_all");
        for (String labKey : LAB_KEYS) {
            Label label = (Label) getView().getControl(labKey);
            label.setText(ReportQueryStatusEnum.getMessage(labKey, 0));
        }
        String listDataStr = this.getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList =
                (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            return;
        }
        // Labels whose key maps to no status enum keep the zero set above.
        Map<String, Integer> stateCountMap = BgTaskExecuteHelper.getStateCountMap(myTaskList, LAB_KEYS);

        for (String labKey : LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null) {
                Integer integer = stateCountMap.getOrDefault(enumByKey.getNumber(), 0);
                Label label = (Label) getView().getControl(labKey);
                label.setText(ReportQueryStatusEnum.getMessage(labKey, integer));
            }
        }
    }

    /**
     * 处理状态标签可见
     */
    private void handleStatusLabVisible(List<String> reportStates) {
        // A null selection, or one that includes ALL, shows every label. Otherwise only the labels
        // for the selected states are shown.
        if (reportStates == null || reportStates.contains(ReportQueryStatusEnum.ALL.getNumber())) {
            this.getView().setVisible(true, LAB_KEYS);
            this.resetOtherLab("lab_all");
        } else {
            this.getView().setVisible(false, LAB_KEYS);
            List<String> keys = new ArrayList<>(reportStates.size());
            for (String reportState : reportStates) {
                keys.add(ReportQueryStatusEnum.getKeyByNumber(reportState));
            }
            this.getView().setVisible(true, keys.toArray(new String[0]));
        }
    }

    private void clickStatusLab(String labKey) {
        this.resetOtherLab(labKey);
        fillEntryEntity(labKey);
    }

    private void resetOtherLab(String key) {
        for (String labKey : LAB_KEYS) {
            if (!key.equals(labKey)) {
                // The clicked label takes the theme color and every other label is set back to the
                // default text color.
                setLabelForceColor(labKey,"#212121");
            } else {
                setLabelForceColor(labKey, "themeColor");
            }
        }
    }

    private void setLabelForceColor(String oldKey, String colorCode) {
        Map<String, Object> oldMap = new HashMap<>(1);
        oldMap.put("fc", colorCode);
        this.getView().updateControlMetadata(oldKey, oldMap);
    }

    private void fillEntryEntity(String labKey) {
        // Rows are cleared before the cache check, so an empty or missing cache leaves the grid
        // empty rather than stale.
        getModel().deleteEntryData("entryentity");
        String listDataStr = this.getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList =
                (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            return;
        }
        // The filter runs on the freshly deserialized copy, so the cached list itself is left
        // unfiltered.
        BgTaskExecuteHelper.filterMyTaskList(myTaskList, labKey);
        Map<String, Set<Integer>> colorMap = new HashMap<>(myTaskList.size());
        // Rows are created between beginInit and endInit so that batch insertion does not fire
        // per-field change events. The view is refreshed explicitly afterwards.
        getModel().beginInit();
        // colorMap is filled by the setter builder and must be populated before setStateColor
        // reads it.
        TableValueSetter setter = BgTaskExecuteHelper.getTableValueSetter(myTaskList, colorMap);
        setStateColor(colorMap);
        ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentity", setter);
        getModel().endInit();
        this.getView().updateView("entryentity");
    }

    private void setStateColor(Map<String, Set<Integer>> colorMap) {
        List<CellStyle> styleList = BgTaskExecuteHelper.getStyleList(colorMap);
        if (CollectionUtils.isEmpty(styleList)){
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }

    @Override
    public Long getApproveBillId() {
        // Outside an approve bill, the id comes from the page's approve-optimization context
        // instead.
        if (isApproveBill()) {
            return ApproveBillEditSupport.super.getApproveBillId();
        } else {
            return ApproveOptimization.getInstance().getApproveId(this.getView());
        }
    }

    private String getCentralBillStatus() {
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        return approveBillInfo != null && approveBillInfo.isCentralBill() ? approveBillInfo.getStatus4Rpt() : null;
    }

    @Override
    public void afterCommitRpt(Object returnData) {
        if (returnData == null) { return; }
        RptSubmitResult returnDataMap = (RptSubmitResult) SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
        String operationResultStr = returnDataMap.getOpResult();

        // Lists, status panel and task tree are refreshed before any message is shown. The tree
        // refresh is flagged as batch only for the "batchCommit" submit type.
        clickRefresh();
        refreshStatusPanel();
        this.refreshTaskTree(true, "batchCommit".equals(returnDataMap.getSubmitType()));
        OperationResult operationResult;
        // 提示信息
        if (operationResultStr != null) {
            operationResult = (OperationResult) SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
            this.getView().showOperationResult(operationResult);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin"));
        }
    }

}
