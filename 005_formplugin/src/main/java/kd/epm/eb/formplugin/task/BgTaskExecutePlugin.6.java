package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener,
        EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin,
        EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage,
        ICustomStatusTabAp, ApproveBillEditSupport {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);


    // Dispatches toolbar and menu item clicks of the task execution page.
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        String curPageProcessErrorMsg = ResManager
                .loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]);
        switch (key) {
            case "submits":
                openSubmitDetailPage(getPageCache().get("current_task"), getPageCache().get("current_rpt"), getPageCache().get("current_org"));
                break;
            case "examine_check":
                new BgExamineCheckCommand(key).execute(this);
                break;

            case "examine_report":
                new BgExamineReportCommand(key).execute(this);//校验
                break;

            case "examinereport_inlist":
                showExamineReportListPanel(true);
                new BgExamineReportCommand(key).execute(this);//校验
                break;

            case "examine_remark":
                new BgExamineCheckCommand(key).execute(this);
                showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
                clickRefresh();
                break;

            case "currency_convert":
                if (!checkReportProcessStatus()) {
                    getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }
                if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))) {
                    getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "SaveCommand_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                RptPluginCommonLogic.getInstance(this).openCurrencyCounvertParamPage();
                break;
            // Import and export are handled elsewhere; stopping here keeps them from reaching the
            // default branch.
            case "btn_import":
            case "btn_export":
                break;
            case "submits1":
                submitsDetailClick();
                break;
            case "btn_refresh":
                refreshTaskTree();
                break;
            case "btn_close":
                // The close below runs whether or not the confirm box is shown, so anything the
                // "btncloseCallback" handler does runs after close has been requested.
                if (isModified() &&  canSaveReport()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "btncloseCallback");
                } else {
                    // The filter cache key is the current report id followed by
                    // "filterMemberCache". It is dropped only when nothing is saved; the confirm
                    // path leaves it to the callback.
                    getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
                }
                getView().close();
                break;
            case "floatmenuitemap":
                RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
                break;
            case "examinecheck_inlist":
            case "batch_commit":
                // Clears any organisation chosen earlier, so the commit below works only on the
                // tasks selected now.
                getPageCache().remove("select_org");
                Set<Long> set = getTaskIds();
                // An empty selection returns quietly, with no message and no log line.
                if (CollectionUtils.isEmpty(set)) {
                    return;
                }
                log.info("submitReport_subTask:" + JSON.toJSONString(set));
                // The prerequisite-task check comes before the closed-task check. Whatever it
                // signals takes effect before any closed task is reported.
                this.checkPreTask(set, ReportOperationEnum.SUBMIT);
                // Returns the names of closed tasks and an empty string when none are closed. Any
                // closed task in the selection blocks the whole batch.
                String closeTaskNameStr = BgTaskExecuteHelper.isTaskClosed(set);
                if (StringUtils.isNotEmpty(closeTaskNameStr)) {
                    getView().showErrorNotification(ResManager.loadResFormat("任务【%1】已禁用，无法进行此操作。", "SaveCommand_2",
                            "epm-eb-formplugin", closeTaskNameStr));
                    return;
                }
                // The commit command reads "submitType" and "needCheckMetricNotNull". Both must be
                // set before execute, or the batch is handled like a single commit with no metric
                // check.
                getPageCache().put("submitType", "batchCommit");
                getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                getCommitPlugin(key).execute(this);
                break;
            case "commit":
                if (isApproveBill()) {
                    RptPluginCommonLogic.getInstance(this).checkPerm();
                }
                // A single commit checks only the task open on the current page and ignores any
                // multi-selection.
                Set<Long> taskIds =  Sets.newHashSet(IDUtils.toLong(getPageCache().get("current_task")));
                this.checkPreTask(taskIds, ReportOperationEnum.SUBMIT);
                getPageCache().remove("select_org");
                String sortInfo = getView().getPageCache().get(this.getSortInfoKey());
                // A non-empty sort info means rows were reordered but not saved. The user is asked
                // first, and the commit goes on in the "sortInfoConfirm" callback instead of
                // handleCommit.
                if (StringUtils.isNotEmpty(sortInfo)) {
                    getView().showConfirm(ResManager
                            .loadKDString("当前页面数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                } else {
                    handleCommit(key);
                }

                break;

            case "cancelcommit":
                if (isApproveBill()) {
                    RptPluginCommonLogic.getInstance(this).checkPerm();
                }
                checkPermission("eb_approvebill", "btn_cancel");//判断当前操作是否有权限
                this.getCommitPlugin(key).execute(this);
                // Runs right after the command whether or not the cancel succeeded, since execute
                // returns no result here.
                afterCancelCommit();
                break;

            case "save":
                if (!checkReportProcessStatus()) {
                    // Before the tip is shown, the page is re-dispatched as a "refresh" click,
                    // because the report has already been submitted and the grid may show stale,
                    // editable data.
                    itemClick(new ItemClickEvent(this, "refresh", ""));
                    getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }
                // Tells the save path that the save came from the toolbar and not from an
                // automatic save.
                getView().getPageCache().put("isFromItemClickSave", "true");
                // The report status is updated before the save command runs, so the saved data
                // carries the new status.
                updateReportStatus();//更新报表状态
                new SaveCommand().execute(this);
                if (isApproveBill()) {
                    // Drops this process from the cached audit list that "btn_auditreview" filled,
                    // so the page leaves review mode after saving.
                    removeAuditId(this.getProcessIdStr());
                    String billStatus = this.getBillStatus();
                    // Only a bill that is neither rejected nor merely saved was read-only when
                    // opened, so only that case is refreshed back to read-only.
                    if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber()) && !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {//打开时是只读，刷新
                        auditRefresh(false);
                    }
                    // A rejected bill keeps its save and import/export buttons because the user
                    // must still be able to correct it. Every other status hides them again after
                    // saving.
                    if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())) {//打开时是驳回，不隐藏
                        getView().setVisible(false, "save", "btn_import_data", "btn_export_template");
                    }
                }
                // Runs for approval and non-approval pages alike, after the save.
                ApproveUtils.getInstance().updateRejectOpinionStatus(getReportProcessId(), getApproveBillId());
                break;
            case "drillthrough":
                new ShowInfoCommand(key).execute(this);
                break;
            case "ruleexecution":
                // The flag is put in the report plugin's own page cache, not this page's, because
                // that plugin reads it during the refresh.
                getReportProcessPlugin().getPageCache().put("isRuleExecution", "true");
                doRefresh();
                break;
            case "refresh1":
            case "refresh":
                doRefresh();
                break;
            case "exit":
                showConfirm(
                        ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]),
                        key);
                break;
            case "exit1":
                // "exit1" reuses the full "btn_close" path, including the unsaved-changes prompt,
                // by raising a synthetic click with the same source.
                this.itemClick(new ItemClickEvent(evt.getSource(), "btn_close", ""));
                break;
            case "btnclose": {
                // A page opened from the relation graph closes itself instead of closing a tab.
                // After the break, the "approveAdjust" cleanup at the end still runs.
                if (isFromRelationGraph()) {
                    removeRelationCache();
                    getView().close();
                    break;
                }
                TabManager tabManager = getTaskTabManager();
                // With no tab manager or no selected tab, nothing is closed, but the sort info and
                // relation cache are still cleared.
                if (tabManager != null && tabManager.getSelectedTabInfo() != null) {
                    getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
                    // Closing goes through the same custom event a tab close raises, so tab
                    // bookkeeping stays in one place.
                    customEvent(new CustomEventArgs(this, "reporttab", "closeTab", tabManager.getSelectedTabInfo().getTabKey()));
                }
                getView().getPageCache().remove(getSortInfoKey());
                removeRelationCache();
                break;
            }
            case "exportdata":
                // On an approval page export data opens the export page directly; elsewhere it
                // opens the export list.
                if (isApproveBill()) {
                    openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                    break;
                }
                openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_data":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_template":
                openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_recalc":
                openReportRuleExecList();
                break;
            case "btn_batch_export_template":
                openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_import_data":
                importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                break;
            case "btn_import_data":
                if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))) {
                    getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                break;
            case "btn_exportdownloadlist_1":
            case "btn_exportdownloadlist":
            case "exportdownloadlist":
                ApproveOptimization.getInstance().openDownloadPage(this.getView(), getModelId());
                break;
            case "btn_attachement":
            case "upattachement":
                // The attachment dialog is opened read-only when the report process can no longer
                // be changed.
                RptPluginCommonLogic.getInstance(this).showAttchement(!checkReportProcessStatus());
                break;
            case "delattachement":
                RptPluginCommonLogic.getInstance(this).deleteAttachment();
                break;
            case "btn_auditreview":
                // Caches this process as under audit review before refreshing, so the refresh
                // shows it as editable.
                cacheAuditList(getProcessIdStr());
                auditRefresh(true);
                getView().setVisible(true, "save");
                // Import and export template stay hidden on approval pages even while under
                // review.
                if (!isApproveBill()) {
                    getView().setVisible(true, "btn_import_data", "btn_export_template");
                }
                break;
            case "updatetask":
                updateProcessStatus();
                break;
            case "btn_weavedesc": {
                getRptPluginCommonLogic().openWeaveDesPage();
                break;
            }
            case "btn_viewflow": {
                // 查看流程
                EntryGrid viewFlowEntry = this.getControl("entryentity");
                int[] viewFlowRow = viewFlowEntry.getSelectRows();
                // The flow chart belongs to one approval bill, so exactly one row is required;
                // none or several rows are refused.
                if (viewFlowRow == null || viewFlowRow.length != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一行数据",
                            "BgTaskExecutePlugin_viewflow_1", "epm-eb-formplugin"));
                    return;
                }

                String status = (String) getModel().getValue("ls_taskstate", viewFlowRow[0]);
                // Only rows whose task state is UNDERWAY have a running workflow to show.
                if (!StringUtil.equals(status, BgTaskStateEnum.UNDERWAY.getNumber())) {
                    getView().showTipNotification(ResManager.loadKDString("只能查看已提交状态的数据。",
                            "BgTaskExecutePlugin_viewflow_2", "epm-eb-formplugin"));
                    return;
                }

                String billno = (String) getModel().getValue("approvebill", viewFlowRow[0]);
                // A row without a bill number, or whose number matches no bill, does nothing and
                // shows no message.
                if (StringUtils.isNotEmpty(billno)) {
                    QFilter qFilter = new QFilter("billno", "=", billno);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "id", qFilter.toArray());
                    if (dynamicObject != null) {
                        WorkflowServiceHelper.viewFlowchart(getView().getPageId(), dynamicObject.getLong("id"));
                    }
                }
                break;
            }
            case "btn_viewchart": {
                if (isApproveBill()) {
                    Long taskApproveBill = getApproveBillId();
                    // A bill id of 0 means the report has no approval bill, so no chart is opened.
                    if (taskApproveBill != 0) {
                        WorkflowServiceHelper.viewFlowchart(getView().getPageId(), taskApproveBill);
                    }
                }
                break;
            }
            case "btn_approveopinion": {
                ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), getCurrentReportProcessId(), getApproveBillId(),
                        getModelId(), this.getPluginName());
                break;
            }
            case "btn_circulation":
                invokeParentOperation("circulation");
                break;
            case "btn_circulationrecord":
                invokeParentOperation("circulationrecord");
                break;
            case "btn_allowaddsign":
                invokeParentOperation("allowaddsign");
                break;
            case "btn_transfer":
                invokeParentOperation("transfer");
                break;
            case "btn_coordinate":
                invokeParentOperation("coordinate");
                break;
            case "btn_coortransfer":
                invokeParentOperation("coortransfer");
                break;
            case "btn_tolist":
                clickBack();
                break;
            case "btn_approve": {
                invokeParentOperation("openapprovepanel");
                break;
            }
            case "btn_reject":
                //父页面打开弹窗，由父页面关闭该页面。
                IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    return;
                }
                Long currentReportProcessId = getCurrentReportProcessId();
                ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(),
                        getApproveBillId(), getModelId(), Sets.newHashSet(currentReportProcessId));
                //传给父页面，用于父页面关闭。
                getView().sendFormAction(parentView);
                break;
            case "btn_rejectonreport":
                Long _currentReportProcessId = getCurrentReportProcessId();
                // Unlike "btn_reject", this dialog opens on this page itself.
                ApproveOptimization.getInstance().openSingleRejectPage(getView(), getPluginName(),
                        getApproveBillId(), getModelId(), Sets.newHashSet(_currentReportProcessId));
                break;
            case "approve":
                Long processId = getCurrentReportProcessId();
                Long _approveBillId = getApproveBillId();
                //单个单据id封装成集合，走批量逻辑。
                Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
                String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid";
                DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", _approveBillId)});
                // A missing bill stops here, because the approval page needs the bill's status,
                // type, organisation and model fields.
                if (bill != null) {
                    approveInfos.put(_approveBillId, bill);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核",
                            "", ""));
                    return;
                }
                ApproveOptimization.getInstance().checkAuditAndShowApprovePage(
                        this.getView(),
                        new int[1],
                        Collections.singletonList(_approveBillId),
                        Collections.singletonList(processId),
                        approveInfos,
                        "",
                        this.getPluginName(),
                        this.getModelId(),
                        false,
                        true
                );
                break;
            case "unaudit":
                RptPluginCommonLogic.getInstance(this).checkUnApprovePerm();
                Long _approveBill = getApproveBillId();
                OperateOption op = OperateOption.create();
                // The operation is tagged with the current business app id as an operation option.
                op.setVariableValue("currbizappid", this.getBizAppId());
                OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "eb_approvebill", new Object[]{_approveBill}, op);
                if (operationResult.isSuccess()) {
                    //更新驳回信息实例状态
                    Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singletonList(_approveBill));
                    ApproveUtils.getInstance().updateRejectOpinionInstance(reportProcessIds, Collections.singletonList(_approveBill));

                    this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功", "", ""));
                } else {
                    // On failure the operation result is shown and the reject opinions are left
                    // unchanged.
                    getView().showOperationResult(operationResult);
                }
                break;
            case "btn_viewcentralreport_l"://中央归口审核
                List<Long> selectedProcessIds = getSelectedProcessIds();
                if (selectedProcessIds.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "", ""));
                    return;
                }
                //查询流程对应的单据id
                Map<Long, Long> processRefApproveBillIds = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(selectedProcessIds);
                //选中的数据中存在有报表未关联到审批单据。
                Set<Long> approveBills = new HashSet<>(processRefApproveBillIds.values());
                // A value of 0 in the map marks a selected process with no main approval bill; any
                // such process blocks the whole action.
                if (approveBills.contains(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表", "", ""));
                    return;
                }
                // The central review list is scoped to one bill, so every selected process must
                // map to the same bill.
                if (approveBills.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表", "", ""));
                    return;
                }
                //打开页面
                CentralOptimization.getInstance().openCentralApproveList(getView(), getModelId(), processRefApproveBillIds, getPluginName(), false);
                break;
            default:
                // Data-unit buttons are cached first and then still passed to the report plugin,
                // which applies the unit.
                if (key.startsWith("btn_unit")) {
                    cacheCurrentDataUnitKey(key);
                }
                AbstractReportPlugin plugin = this.getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    // Toggling empty rows only changes a setting in the report plugin, so the page
                    // is refreshed afterwards to apply it.
                    if ("btn_showemptyrows".equals(key)) {
                        clickRefresh();
                    }
                } else {
                    // Keys this page does not handle go to the report plugin when one is open, and
                    // to the base list plugin otherwise.
                    super.itemClick(evt);
                }
        }
        // Runs after every branch that ends in break, but not after the early returns, so a
        // rejected or aborted action leaves "approveAdjust" in the page cache.
        getPageCache().remove("approveAdjust");
    }
}
