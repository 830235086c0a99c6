package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 任务处理插件（用户执行任务）
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant,
        HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage,
        ICustomStatusTabAp, ApproveBillEditSupport {

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {

        List<ExamineCheckReportV1> examineCheckReportV1s = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        if (CollectionUtils.isNotEmpty(examineCheckReportV1s)) {
            // The current float id and the report id list, keyed by process type plus process id,
            // are cached before the form opens.
            this.getPageCache().put("currentFloatId", this.getReportProcessPlugin().getProcessId().toString());
            this.getPageCache().put(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId(), SerializationUtils.toJsonString(reportIds));
            this.getView().setVisible(true, new String[]{"eb_dimcontentpanel"});
            this.getPageCache().put("isExamineVisible", "true");
            FormShowParameter showParameter = new FormShowParameter();
            // The page pool is reset to an empty map before a page id is taken from it.
            this.setCache("pagePool", SerializationUtils.toJsonString(new HashMap()));
            String pageId = this.getPageIdAndCache(this.getPageCache(), "eb_examine_report_sketch");
            this.beforeShowDesigner(pageId, false);
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", this.getModelId());
            showParameter.setCustomParam("reportProcessIds", SerializationUtils.toJsonString(reportIds));
            showParameter.setFormId("eb_examine_report_sketch");
            showParameter.getOpenStyle().setShowType(showType);
            // Shown in the container, the form targets the "designer" panel; any other show type
            // gets a close callback instead.
            if (showType == ShowType.InContainer) {
                showParameter.getOpenStyle().setTargetKey("designer");
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));
            }
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin", new Object[0]));
            this.getView().showForm(showParameter);
        } else {
            // With no check results for these reports, any open sketch tab is closed rather than
            // shown empty.
            CommandParam commandParam = new CommandParam("eb_executetask", "eb_examine_report_sketch", "closeTab", new Object[0]);
            sendMsg(this.getView(), commandParam);
        }
    }

    private void beforeShowDesigner(String pageId, boolean isFloatForm) {
        IFormView view = this.getView().getView(this.getCache("floatDesignerPageId"));
        if (view != null) {
            // The flag is set only while the old float designer closes, so its close handling can
            // tell this forced close from a user close; it is removed right after.
            this.setCache("isNoExecuteShowInDesigner", "1");
            view.close();
            // The close has to be pushed to the client before the new designer page is shown.
            this.getView().sendFormAction(view);
            this.clearCache("isNoExecuteShowInDesigner");
        }

        // Only a float form records its page id, so the next call knows which view to close first.
        if (isFloatForm) {
            this.setCache("floatDesignerPageId", pageId);
        }
    }

    private void clearCache(String cacheKey) {
        this.getPageCache().remove(cacheKey);
    }

    private String getCache(String cacheKey) {
        return this.getPageCache().get(cacheKey);
    }

    private void setCache(String cacheKey, String cacheValue) {
        this.getPageCache().put(cacheKey, cacheValue);
    }

    private String getSortInfoKey() {
        return "sortInfo" + getCurrentReportProcessId();
    }

    private void handleCommit(String commit) {
        // Unsaved changes come first: the user is asked to save, and the commit does not go on
        // here.
        if (isModified() && canSaveReport()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "saveTipCallback");
        } else if (isFromHasDealPage()) {
            ApproveUtils.getInstance().updateRejectStatusByProcessId(getReportProcessId(), this.getApproveBillId());
            getView().setVisible(false, "commit");
            getView().setVisible(true, "cancelcommit");
        } else {
            // This value marks a second pass; the flag is cleared before the commit goes on, as a
            // batch or single commit according to the cached submit type.
            if ("needCheckMetricNotNull".equals(commit)) {
                this.getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
                if ("batchCommit".equals(this.getPageCache().get("submitType"))) {
                    this.getCommitPlugin("batch_commit").execute(this);
                } else {
                    this.getCommitPlugin("commit").execute(this);
                }
            } else {
                // The submit type is recorded before committing so that a later pass can choose
                // between batch and single commit.
                this.getPageCache().put("submitType", "commit");
                updateReportStatus();
                // 提交时要求校验指标非空
                this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                this.getCommitPlugin("commit").execute(this);
                this.getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
            }
        }
    }

    protected CommitCommandBGMTask getCommitPlugin(String key) {
        return new CommitCommandBGMTask(key);
    }

    protected void afterCancelCommit() {
        workFlowStatusChanged();
        fireCurrTreeNodeClick();
        refreshStatusPanel(); // 刷新状态面板
        refreshTaskTree(true, false);
    }

    protected Set<Long> getTaskIds() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        // Returns null, not an empty set, when nothing is selected; callers must handle null after
        // the tip is shown.
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("至少选择一行。", "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        Set<Long> set = new HashSet<>(16);
        for (int row : rows) {
            Long taskId = (Long) this.getModel().getValue("ls_taskid", row);
            set.add(taskId);
        }
        return set;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "refresh":
                refreshTaskTree();
                break;
            case "open": {
                Donothing operate = (Donothing) args.getSource();
                OperateOption option = operate.getOption();
                // The option value defaults to an empty string, so the bill map is cached only
                // when the operation really carries parameters.
                String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM, "");
                if (StringUtils.isNotEmpty(params)) {
                    // 存打开报表涉及的 processId 和 billId
                    this.getPageCache().put(CentralOptimization.PROCESS_BILL_MAP, params);
                }
                // Opening from the central list takes every grid row; otherwise only the selected
                // rows are opened.
                openRpt(CentralOptimization.getInstance().isFromCentralList(this.getView()));
                break;
            }
            case "export":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
                break;
            case "reject": {
                IFormView parentView = this.getView().getParentView();
                // Reject needs a parent view to open its page in and to refresh, so with no parent
                // the operation does nothing.
                if (parentView == null) {
                    return;
                }
                List<Long> selectedProcessIds = getSelectedProcessIds();
                ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(), this.getApproveBillId(), getModelId(), selectedProcessIds);
                // 刷新父页面
                this.getView().sendFormAction(parentView);
                break;
            }
            case "rejectonreport": {
                // 单报表驳回
                List<Long> _selectedProcessIds = getSelectedProcessIds();
                ApproveOptimization.getInstance().openSingleRejectPage(this.getView(), getPluginName(), this.getApproveBillId(), getModelId(), _selectedProcessIds);
                break;
            }
            default:
                break;
        }
    }

    private void openRpt(boolean isAll) {
        // 获取所有处理任务及其对应的状态
        Map<Long, String> taskProcessStatusMap = this.getTaskProcessStatus(isAll);
        // With no target rows or no cached tree there is nothing to match, so no tab is built.
        if (taskProcessStatusMap.size() == 0) {
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        // The all-rows report process ids give the base set of allowed nodes.
        Set<Long> processIds = new HashSet<>(getAllProcessIds(true)); // 存在全局过滤时，按过滤中的 processIds 再次过滤
        Set<Long> bills = new HashSet<>(16);
        List<Long> filterProcessIds = new ArrayList<>(16);
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(this.getView());
        // Each key is a process id in text form and each value is the list of bill ids opened with
        // it; both are flattened for the node filter below.
        processBillMap.forEach((key, value) -> {
            filterProcessIds.add(ConvertUtils.toLong(key));
            bills.addAll(value);
        });
        // An empty bill map leaves the grid's process ids unfiltered; retaining against an empty
        // list would drop every node.
        if (processBillMap.size() != 0) {
            processIds.retainAll(filterProcessIds);
        }
        // 获取 taskProcess 和 报表 process 的映射关系
        Map<Long, Long> taskProcessToReportProcessMap = ReportProcessUtil.getTaskProcessToReportProcessMap(taskProcessStatusMap.keySet());
        String centralBillStatus = getCentralBillStatus();
        TreeNode finalRoot = root;
        List<TreeNode> allNodes = TreeSearchUtil.getNodeList(finalRoot);
        List<TreeNode> nodes = allNodes.stream().filter(e -> {
            if (e.getData() != null && e.getData() instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) e.getData();
                // The match is a substring test on the processidall text, so any listed task
                // process id that appears inside that text counts as a hit.
                if (dataMap.containsKey("processidall") && contains(dataMap.get("processidall").toString(), taskProcessStatusMap.keySet())) {
                    // Under central approval every matched node shows the bill status instead of
                    // its own task process status.
                    if (notEmpty(centralBillStatus)) {
                        // 集中审批时，显示的状态是单据的状态
                        dataMap.put("reportProcessStatus", centralBillStatus);
                    } else {
                        dataMap.put("reportProcessStatus", taskProcessStatusMap.get(IDUtils.toLong(dataMap.get("processid"))));
                    }
                    Long reportProcessId = taskProcessToReportProcessMap.get(IDUtils.toLong(dataMap.get("processid")));
                    Long bill = ConvertUtils.toLong(dataMap.get(CentralOptimization.CENTRAL_BILL));
                    // A node is kept only when its task process maps to a nonzero report process
                    // that is also among the grid's report processes, narrowed further by the bill
                    // map when one exists.
                    if (reportProcessId != null && reportProcessId != 0L && processIds.contains(reportProcessId)) {
                        // 存在单据过滤时，需要判断 单据是否存在
                        if (bill != 0L && !bills.contains(bill)) {
                            return false;
                        }
                        // The report process id is written into the node data so the tab built
                        // from it can refer to it.
                        dataMap.put("reportProcessId", reportProcessId);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }).collect(Collectors.toList());
        List<TabInfo> tabInfos = getTabInfos(nodes);
        handleTab(tabInfos);
        Tab reporttab = this.getControl("reporttab");
        TabInfo selectedTabInfo = this.getTaskTabManager().getSelectedTabInfo();
        if (selectedTabInfo != null) {
            String currentTab = reporttab.getCurrentTab();
            String toSelectTab = selectedTabInfo.getTabKey();
            // Re-activating a tab that is already current may not raise a tab change, so the node
            // click is fired directly to load the report.
            if (currentTab.equals(toSelectTab)) {
                clickTreeNode(new TreeNodeEvent(this.getControl("tasktree"), "0", toSelectTab));
            } else {
                reporttab.activeTab(toSelectTab);
            }
        }
    }

    private void activeSelectedTab() {
        // 激活上一次所选中的Tab
        Tab reporttab = this.getControl("reporttab");
        TabInfo selectedTabInfo = this.getTaskTabManager().getSelectedTabInfo();
        if (selectedTabInfo != null) {
            reporttab.activeTab(selectedTabInfo.getTabKey());
            // A bill id of 0 means the tab has no central bill, so no approve bill is cached and
            // no read record is written.
            Long centralBill = ConvertUtils.toLong(selectedTabInfo.getUserObject(CentralOptimization.CENTRAL_BILL));
            if (centralBill != 0L) {
                this.cacheApproveBillId(centralBill);
                Map<Long, Boolean> inProcessApproveBills = getRptPluginCommonLogic().isInProcessApproveBills(Sets.newHashSet(centralBill));
                boolean isInProcess = inProcessApproveBills.getOrDefault(centralBill, false);
                // The read record is saved only while the bill is still in approval.
                if (isInProcess) {
                    ApproveUtils.getInstance().saveCurApproveBillReadRecord(centralBill, getReportProcessId());
                }
            }
        }
    }

    private boolean contains(String processIdAll, Set<Long> processIds) {
        for (Long processId : processIds) {
            if (processIdAll.contains(processId.toString())) {
                return true;
            }
        }
        return false;
    }

    private void setParentPageItemVisible(boolean visible) {
        if (this.isApproveBill()) {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return;
            }
            parentView.setVisible(visible, "flexpanelap");
            // On the audit page the parent submit and cancel buttons are shown exactly when the
            // panel is hidden.
            if (isFromAuditPage()) {
                parentView.setVisible(!visible, "btn_submit", "btn_cancel");
            }
            // Parent view changes only reach the client after this send.
            getView().sendFormAction(parentView);
            setCollapsible("splitcontainerap", "splitpanelap", visible);
        }
    }

    /**
     * @param containerKey 容器控件标识
     * @param panelKey     容器面板标识
     * @param collapsible  是否可折叠
     */
    private void setCollapsible(String containerKey, String panelKey, boolean collapsible) {
        SplitContainer splitContainerAp = this.getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    private boolean isFromAuditPage() {
        return ApproveUtils.getInstance().isFromAuditPage(this.getView());
    }

    private boolean isFromHasDealPage() {
        return ApproveUtils.getInstance().isFromHasDealPage(this.getView());
    }

    private List<Long> getSelectedProcessIds() {
        EntryGrid entryGrid = getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        return getSelectedProcessIds(rows, true);
    }

    private List<Long> getSelectedProcessIds(int[] rows, boolean isReportProcessId) {
        List<Long> processIds = new ArrayList<>(16);
        // An empty row array gives an empty list, never null.
        if (rows.length == 0) {
            return processIds;
        }
        for (int row : rows) {
            String fieldName = "ls_taskprocessid";
            String propertyName = null;
            // isReportProcessId 用于标识获取汇报树还是任务树的 Id
            if (isReportProcessId) {
                fieldName = "reportprocess";
                propertyName = "id";
            }
            Object fieldValue = this.getModel().getValue(fieldName, row);
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject) fieldValue).getLong(propertyName);
            }
            // Each row adds one entry, so duplicates are kept and order follows the rows.
            processIds.add(ConvertUtils.toLong(fieldValue));
        }
        return processIds;
    }

    private List<Long> getAllProcessIds(boolean isReportProcessId) {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // No rows gives an empty list, so the caller's filter set is empty.
        if (rowCount == 0) {
            return new ArrayList<>(16);
        }
        // Builds the index array 0..rowCount-1 so every row goes through the selected-rows path; 3
        // rows give {0, 1, 2}.
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        return getSelectedProcessIds(rows, isReportProcessId);
    }

    private void invokeParentOperation(String operateKey) {
        RptPluginCommonLogic.getInstance(this).invokeParentOperation(operateKey);
    }

    @Override
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        // Only one status tab control is filled, keyed by its control key.
        Map<String, CustomStatusTabAp> map = new HashMap<>(1);
        CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();
        TabManager tabManager = this.getTaskTabManager();
        List<CustomStatusTab> customStatusTabs = this.getStatusTabsInfoByTabManager(tabManager);
        customStatusTabAp.setCustomStatusTabs(customStatusTabs);
        // The focus tab is set only when the tab manager has a selection; otherwise the client's
        // default stays.
        if (tabManager.getSelectedTabInfo() != null) {
            customStatusTabAp.setFocusTabId(tabManager.getSelectedTabInfo().getTabKey());
        }
        map.put(this.getStatusTabControlKey(), customStatusTabAp);
        return map;
    }

    @Override
    public void statusTabSelected(String cusControlKey, String statusTabId) {
        Tab reportTab = this.getControl("reporttab");
        // An empty tab id or a missing report tab control ignores the selection.
        if (StringUtils.isNotEmpty(statusTabId) && reportTab != null) {
            reportTab.activeTab(statusTabId);
            this.updateCurReportReadStatus(cusControlKey, statusTabId);
        }
    }

    /**
     * 更新已读状态信息
     *
     * @param cusControlKey 自定义容器key
     * @param statusTabId   更新的打开的标签tabId
     */
    private void updateCurReportReadStatus(String cusControlKey, String statusTabId) {
        // 未开启多状态标签功能/未初始化多状态标签/非审批流程下 状态栏不显示已读未读状态信息
        if (!isOpenStatusTab() || !this.curCustomInitialized(cusControlKey) || !this.isInProcessApproveBill()) {
            return;
        }
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        CustomStatusTab tabItemInfo = customStatusTabInfo.getStatusTabByTabId(statusTabId);
        // A tab that is unknown or has no name leaves read status alone.
        if (tabItemInfo == null || StringUtils.isEmpty(tabItemInfo.getTabName())) {
            // 当前切换的标签不存在 不需要更新已读未读状态信息
            return;
        }

        // 清空状态名称
        tabItemInfo.setTabStatusName("");
        // Clearing the status name marks the tab as read when the tabs are pushed back.
        this.updateStatusTabs(cusControlKey, tabItemInfo, tabItemInfo.getTabId());
    }

    @Override
    public void statusTabCloseClick(String cusControlKey, Set<String> statusTabIds) {
        // No ids to close means no close event is sent.
        if (CollectionUtils.isEmpty(statusTabIds)) {
            return;
        }

        List<Map<String, Object>> closeInfo = new ArrayList<>(statusTabIds.size());
        for (String tabId : statusTabIds) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", tabId);
            // Each closed tab is sent as id plus closable true, the form the closeTabs event
            // takes.
            map.put("closable", true);

            closeInfo.add(map);
        }

        // Closing is routed through the same custom event path the client would raise.
        this.customEvent(new CustomEventArgs(this.getView().getControl(this.getStatusTabControlKey()), cusControlKey, "closeTabs", SerializationUtils.toJsonString(closeInfo)));
    }

    // 获取任务处理的状态
    private Map<Long, String> getTaskProcessStatus(boolean isAll) {
        Map<Long, String> processStatusMap = new HashMap<>(16);
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        // Selected row indexes are boxed into a set so each row's membership test is constant
        // time.
        Set<Integer> selectRows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toSet());
        for (int i = 0; i < rowCount; i++) {
            // With isAll every row is taken and the selection is ignored.
            if (isAll || selectRows.contains(i)) {
                String fieldName = "ls_taskprocessid";
                String propertyName = null;
                Object fieldValue = this.getModel().getValue(fieldName, i);
                if (fieldValue instanceof DynamicObject) {
                    fieldValue = ((DynamicObject) fieldValue).getLong(propertyName);
                }
                String processStatus = (String) this.getModel().getValue("ls_taskstate", i);
                // Rows sharing a task process id collapse into one key, and the last row's status
                // wins.
                processStatusMap.put(ConvertUtils.toLong(fieldValue), processStatus);
            }
        }
        return processStatusMap;
    }
}
