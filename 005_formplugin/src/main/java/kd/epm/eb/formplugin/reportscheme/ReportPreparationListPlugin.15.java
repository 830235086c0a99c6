package kd.epm.eb.formplugin.reportscheme;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"rawtypes"})
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
        ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm,IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport {

    // The return data is nested JSON: the map holds a "taskinfo" string, whose "data" string holds
    // "errorMessage" or "exportFileId". If any level is missing or empty, the method returns
    // without any message. An error message takes precedence over a file id.
    private void handleExportCloseCallBack(Object returnData) {
        if(returnData == null){
            return;
        }
        Map<String, Object> returnMap = (Map) returnData;
        if (returnMap == null || returnMap.size() <= 0) {
            return;
        }
        Map<String, Object> taskInfo = (Map) SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
        if (taskInfo == null || taskInfo.size() <= 0) {
            return;
        }
        Map<String, String> data = (Map) SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
        if (data == null || data.size() <= 0) {
            return;
        }
        String errorMessage = data.get("errorMessage");
        String exportFileId = data.get("exportFileId");
        if (StringUtils.isNotEmpty(errorMessage)) {
            this.getView().showErrorNotification(errorMessage);
        } else if (StringUtils.isNotEmpty(exportFileId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {

                // The temp-file check is registered only when the page cache holds a report type.
                // TASK maps to "eb_executetask" and any other type maps to "bgm_rptpreparation".
                String processType = getPageCache().get("current_rpt_type");
                if(StringUtils.isNotEmpty(processType)){
                    ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(),10000);
                }
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10", "epm-eb-formplugin", new Object[0]));
                // The count is raised and saved once per successful callback, after the download
                // action has been queued on the client.
                int download = (dynamicObject.getInt("downloadcount") + 1);
                dynamicObject.set("downloadcount", download);
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
            }
        }
    }

    private void treeNodeForExamineReport() {
        new BgExamineReportCommand("examinereport_inlist").execute(this);
    }

    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {
        // 返回为空则关闭页面，否则隐藏校验报告列表并刷新报表列表
        Object returnData = evt.getReturnData();
        // A null return from the check-report page closes this whole view, not just the panel.
        if (returnData == null) {
            getView().close();
        } else {
            showExamineReportListPanel(false);

            refreshReportList();
        }
    }

    private void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        getView().setVisible(isShowExamineReportListPanel, "flexpanelexalist");
        getView().setVisible(!isShowExamineReportListPanel, "flexpanelap");
        // Only "1" is stored, or null to clear the entry; isShowExamineReportList treats anything
        // other than "1" as hidden.
        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
    }

    private boolean isShowExamineReportList(){
        return "1".equals(getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(getView(), com);
    }

    /**
     * 处理消息
     */
    public void dealMsg(CommandParam com) {
        RptPluginCommonLogic.getInstance(this).dealMsg(com);
    }

    @Override
    public void examineRemark(String number) {
        // Without a spread manager there are no cells to colour, so the user gets a tip and
        // nothing is queried.
        if (getReportProcessPlugin().getSpreadManager() == null) {
            getView().showTipNotification(ResManager.loadKDString("当前浮动设计区与主页面报表不匹配，请关闭当前设计区重新打开。",
                    "ReportQueryProcess_72", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(getCurrentReportProcessId());
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            return;
        }
        // A blank number colours every examine on the current report process. Otherwise only check
        // results with exactly that examine number are kept.
        if (StringUtils.isNotBlank(number)) {
            examineCheckReportV1List = examineCheckReportV1List.stream()
                    .filter(x -> x.getExamineNumber().equals(number))
                    .collect(Collectors.toList());
        }

        Set<String> examineNumbers = examineCheckReportV1List.stream()
                .map(x -> x.getExamineNumber())
                .collect(Collectors.toSet());
        // Colours are looked up only for the examine numbers left after filtering.
        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());

        getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
    }

    private String getSortInfoKey() {
        // The key is per report process, so each report keeps its own sort state in the cache.
        return "sortInfo" + getCurrentReportProcessId();
    }

    protected CommitCommandBGMReport getCommitPlugin(String key) {
        return new CommitCommandBGMReport(key);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt,getModelId(),this.getView(), Sets.newHashSet("exit","btn_exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt,getModelId(),this.getView(), Sets.newHashSet("modelswitch","treepanelswitchrpt"));
    }

    private void setCollapsible(String containerKey, String panelKey, boolean collapsible){
        SplitContainer splitContainerAp = this.getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    private boolean isFromAuditPage() {
        return ApproveUtils.getInstance().isFromAuditPage(getView());
    }

    private boolean isFromHasDealPage() {
        return ApproveUtils.getInstance().isFromHasDealPage(getView());
    }

    private void setParentPageItemVisible(boolean visible) {
        // Only approve-bill pages change the parent. When `visible` is true, the parent's
        // "flexpanelap" is shown and its submit and cancel buttons are hidden. These buttons are
        // toggled only when the page was opened from the audit or handled tab.
        if (isApproveBill()) {
            IFormView parentView = getView().getParentView();
            parentView.setVisible(visible, "flexpanelap");
            //隐藏审批操作按钮，当前是审批已办页签
            if (isFromAuditPage() || isFromHasDealPage()) {
                parentView.setVisible(!visible, "btn_submit", "btn_cancel");
            }
            //刷新下
            getView().sendFormAction(parentView);
            //部分折叠
            setCollapsible("splitcontainerap1", "splitpanelap2", visible);
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "refresh":
                refreshReportList();
                break;
            case "open":
                //操作完成后做一下打开
                openSelectRpt(args);
                break;
            case "export":
                //打开数据导入导出页面
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
                break;
            case "reject":
                // Without a parent view there is nowhere to open the reject page, so the switch
                // exits early.
                IFormView parentView = getView().getParentView();
                if (parentView == null) {
                    return;
                }
                Map<Long, Long> selectedReportProcessIdMap = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(getView());
                // "reject" opens the page on the parent with the approve-bill plugin name.
                // "rejectonreport" opens it on this view with this plugin's name. Both pass only
                // the keys of the selected map, which are report process ids.
                ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(),
                        ApproveOptimization.getInstance().getApproveId(getView()), getModelId(), selectedReportProcessIdMap.keySet());
                getView().sendFormAction(parentView);
                break;
            case "rejectonreport": //驳回按钮
                Map<Long, Long> _selectedReportProcessIdMap = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(getView());
                ApproveOptimization.getInstance().openSingleRejectPage(getView(), getPluginName(),
                        ApproveOptimization.getInstance().getApproveId(getView()), getModelId(), _selectedReportProcessIdMap.keySet());
                break;
            default:break;
        }
    }


    //打开全部报表
    private void openAllRpt() {
        EntryGrid entryGrid = this.getControl("billlist_entity");
        // Existing selection state is cleared first, so the new selection replaces it instead of
        // adding to it. The empty second list means no rows are explicitly deselected.
        entryGrid.clearEntryState();
        List<Integer> selectRows = new ArrayList<>(16);
        //需要选中的行
        int rowCount = this.getModel().getEntryRowCount("billlist_entity");
        boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
        // From the central list, only rows whose process id is in the bill map are opened;
        // otherwise every row is opened.
        if (fromCentralList) {
            Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
            for (int i=0; i < rowCount; i++) {
                Long processId = ConvertUtils.toLong(getEntryValue("process", "id", i));
                // Map keys come from JSON, so the id is compared as a String. For example, process
                // 123 matches the key "123".
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
        } else {
            for (int i=0; i < rowCount; i++) {
                selectRows.add(i);
            }
        }
        entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
        //打开选中的报表
        openSelectRpt();
    }

    @SuppressWarnings("unchecked")
    private void openSelectRpt(AfterDoOperationEventArgs args) {
        // The cast assumes the "open" operation is a Donothing operation carrying the
        // central-audit parameter.
        Donothing operate = (Donothing) args.getSource();
        OperateOption option = operate.getOption();
        String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM, "");
        // With no parameter the current grid selection is left as it is and opened. With a
        // parameter, the matching rows are selected and the raw JSON is cached under
        // PROCESS_BILL_MAP for later steps.
        if (StringUtils.isNotEmpty(params)) {
            EntryGrid entryGrid = this.getControl("billlist_entity");
            entryGrid.clearEntryState();
            List<Integer> selectRows = new ArrayList<>(16);
            Map<String, List<Long>> processBillMap = (Map<String, List<Long>>) SerializationUtils.fromJsonString(params, HashMap.class);
            DynamicObjectCollection entity = this.getModel().getEntryEntity("billlist_entity");
            for (int i=0; i < entity.size(); i++) {
                DynamicObject row = entity.get(i);
                Long processId = row.getLong("process.id");
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
            entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
            getPageCache().put(CentralOptimization.PROCESS_BILL_MAP, params);
        }
        openSelectRpt();

    }

    //通过批量打开按钮打开选中的报表
    private void openSelectRpt() {
        IFormView view = this.getView();
        //注册页签选择监听后触发批量打开
        Tab leftTab = view.getControl("reporttab");
        // The tab listener must be registered before the batch-open click is simulated, so that
        // the tab selection it triggers is handled here.
        leftTab.addTabSelectListener(this);
        ItemClickEvent event = new ItemClickEvent(this, "btn_batchopen", null);
        itemClick(event);
    }

    //查出全部的报表processid
    @SuppressWarnings("unchecked")
    private List<Long> getAllProcessIds() {
        List<Long> processIds = new ArrayList<>(16);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("billlist_entity");
        if (entity == null) {
            return processIds;
        }
        // The process field may hold either a loaded object or a bare id, and both are reduced to
        // a Long. With no entry entity, an empty list is returned.
        entity.forEach(e -> {
            Object fieldValue = e.get("process");
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject) fieldValue).getLong("id");
            }
            processIds.add(ConvertUtils.toLong(fieldValue));
        });
        return processIds;
    }

    private void invokeParentOperation(String operateKey) {
        getRptPluginCommonLogic().invokeParentOperation(operateKey);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 报表状态页签
        getRptPluginCommonLogic().initStatusTabs();
    }

    @Override
    public void afterCommitRpt(Object returnData) {
        if (returnData != null) {
            RptSubmitResult returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            // 工作流状态变更
            workFlowStatusChanged();
            // A missing operation result is treated as a plain success.
            if (operationResultStr != null) {
                OperationResult operationResult = SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                getView().showOperationResult(operationResult);
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isNeedMutexLock() {
        // Locking is on by default. Only a custom parameter equal to "false", in any case, turns
        // it off.
        if("false".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isNeedMutexLock"))){
            return false;
        }
        return true;
    }


}
