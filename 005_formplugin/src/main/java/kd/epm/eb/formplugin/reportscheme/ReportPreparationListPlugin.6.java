package kd.epm.eb.formplugin.reportscheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheck;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Report preparation list plugin. Handles toolbar and list item clicks
 * for report preparation: refresh, commit, approval, export and import actions.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
		BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
		IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener,
		MainPage, ApproveBillEditSupport {
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// This message is loaded once and shared by the "save" and "currency_convert" cases.
		String curPageProcessErrorMsg = ResManager.loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24",
				"epm-eb-formplugin", new Object[0]);
		switch (itemKey) {
		case "btn_refresh":
			refreshReportList();
			break;
		case "btn_batchcommit":
			// A closed scheme blocks the commit before any permission check is made.
			if (ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {
				getView().showErrorNotification(ResManager.loadKDString("该方案已禁用，无法进行此操作。", "ReportPreparationListPlugin_41",
						"epm-eb-formplugin", new Object[0]));
				return;
			}

			// When the selection check fails, the list is refreshed instead of committing.
			if (ApproveOptimization.getInstance().checkSelectRowType(getView(), true)) {
				clickRefresh();
				break;
			}
			getRptPluginCommonLogic().checkPerm();
			// The page cache and show parameter are set before execute, so they are in place when
			// the commit command runs. The "select_org" value is removed so an earlier choice is
			// not reused.
			getPageCache().remove("select_org");
			getPageCache().put("submitType", "batchCommit");

			getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);

			getCommitPlugin(itemKey).execute(this);
			break;
		case "examinecheck_inlist":
			getCommitPlugin(itemKey).execute(this);
			break;
		case "btn_batchopen": {
			// The selection is stored as a Base64-serialized Set<Long> and copied into a fresh
			// set. A missing or empty value ends in the "select a report" tip.
			String totalSelect = getPageCache().get("totalSelect");
			Set<Long> processIds = new HashSet<>(16);
			if (StringUtils.isNotEmpty(totalSelect)) {
				Set<Long> total = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
				processIds.addAll(total);
			}
			if (processIds.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin"));
				return;
			}
			// The scheme id is cached as "current_taskp" before the reports are opened.
			getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
			getRptPluginCommonLogic().batchOpenReports(processIds);
			break;
		}
		case "refresh": {
			removeRelationCache();
			TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
			if (tabInfo != null) {
				getRptPluginCommonLogic().updateReportTabStatus();
				fireReportTabSelectedEvent(tabInfo.getTabKey());
				if (getRptPluginCommonLogic().isApproveBill()) {
					List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
					// "Save" shows again only when the current report was added to the audit list
					// by "btn_auditreview".
					if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
						getView().setVisible(true, new String[] { "save" });
					}
				}
			}
			break;
		}
		case "commit":
			if (ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {
				getView().showErrorNotification(ResManager.loadKDString("该方案已禁用，无法进行此操作。", "ReportPreparationListPlugin_41",
						"epm-eb-formplugin", new Object[0]));
				return;
			}

			if (ApproveOptimization.getInstance().checkSelectRowType(getView(), false)) {
				// 刷新活动列表
				clickRefresh();
				break;
			}
			getRptPluginCommonLogic().checkPerm();
			// Saved sort information means the row order has changed. Commit then runs only
			// through the "sortInfoConfirm" callback, never directly from here.
			String sortInfo = getView().getPageCache().get(getSortInfoKey());
			if (StringUtils.isNotEmpty(sortInfo)) {
				getView().showConfirm(
						ResManager.loadKDString("当前页面数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
				break;
			}
			handleCommit(itemKey);
			break;
		case "cancelcommit":
			getRptPluginCommonLogic().checkPerm();
			getCommitPlugin(itemKey).execute(this);
			// The list is refreshed after cancel commit whatever the command did.
			clickRefresh();
			break;
		case "btn_auditreview":
			// The current report joins the audit list here and leaves it again after "save".
			getRptPluginCommonLogic().cacheAuditList(getPageCache().get("current_report_id"));
			auditRefresh(true);
			getView().setVisible(true, new String[] { "save" });
			break;
		case "save":
			if (!checkReportProcessStatusAndApproveEdit()) {
				// Re-entering with "refresh" reloads the tab status before the tip appears. That
				// nested call also clears "approveAdjust" by itself.
				itemClick(new ItemClickEvent(this, "refresh", ""));
				getView().showTipNotification(curPageProcessErrorMsg);
				return;
			}
			getView().getPageCache().put("isFromItemClickSave", "true");
			updateReportStatus();
			new SaveCommand().execute(this);
			if (getRptPluginCommonLogic().isApproveBill()) {
				getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
				String billStatus = getRptPluginCommonLogic().getBillStatus();
				// The audit view is refreshed only when the bill status is neither reject nor
				// save.
				if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())
						&& !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {
					auditRefresh(false);
				}
			} else {
				RejectStatus processRejectStatus = ApproveUtils.getInstance()
						.getProcessRejectStatus(getCurrentReportProcessId());
				// "Save" stays usable only when the process can be edited, the model allows
				// approval adjustment, and the process cannot be adjusted. Attachments stay
				// enabled whenever the first two conditions hold.
				if (processRejectStatus.getCanEdit() && CommonUtils.approveAdjust(getModelId())) {
					if (!processRejectStatus.getCanAdjust()) {
						getView().setEnable(true, "save");
						getView().setVisible(true, "save");
					}
					getView().setEnable(true, new String[] { "btn_attachement" });
				}
			}
			// 更新驳回意见状态
			ApproveUtils.getInstance().updateRejectOpinionStatus(getCurrentReportProcessId(), getApproveBillId());
			break;
		case "examine_check":
			new BgExamineCheckCommand(itemKey).execute(this);
			break;
		case "examine_report":
			new BgExamineReportCommand(itemKey).execute(this);
			break;
		case "examinereport_inlist":
			showExamineReportListPanel(true);
			new BgExamineReportCommand(itemKey).execute(this);
			break;
		case "examine_remark":
			new BgExamineCheckCommand(itemKey).execute(this);
			// 单据的审核意见批注
			showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
			// 需更新报表列表中的批注状态
			clickRefresh();
			break;
		case "btn_attachement":
		case "upattachement":
			getRptPluginCommonLogic().showAttchement(!checkReportProcessStatus());
			break;
		case "delattachement":
			getRptPluginCommonLogic().deleteAttachment();
			break;
		case "currency_convert":
			if (!checkReportProcessStatus()) {
				getView().showTipNotification(curPageProcessErrorMsg);
				return;
			}
			getRptPluginCommonLogic().openCurrencyCounvertParamPage();
			break;
		case "exportdata":
			// On an approval bill, data export opens the export page rather than the export list.
			if (isApproveBill()) {
				openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
				break;
			}
			openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
			break;
		case "btn_recalc":
			openReportRuleExecList();

			break;
		case "btn_export_data":
			openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
			break;
		case "btn_exportbyorg":
			openExportDataByOrgPage();
			break;
		case "btn_export_template":
			openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
			break;
		case "btn_batch_export_template":
			openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
			break;
		case "btn_batch_import_data":
			importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
			break;
		case "btn_import_data":
			importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
			break;
		case "btn_exportdownloadlist":
		case "btn_exportdownloadlist_1":
		case "exportdownloadlist":
			ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
			break;
		case "btn_close": {
			// Opening from the relation graph closes the view without asking to save.
			if (isFromRelationGraph()) {
				// 从关系图打开时，清除关系缓存并直接关闭页面
				removeRelationCache();
				getView().close();
				break;
			}
			String tabKey = getView().getPageCache().get("current_report_id");
			if (CentralOptimization.getInstance().isFromCentralList(getView())) {
				Long approveBillId = getApproveBillId();
				// From the central list, the tab key carries the approval bill id after "!". For
				// example, report "123" with bill 456 becomes "123!456".
				tabKey = tabKey + "!" + approveBillId;
			}
			// When the report has unsaved, savable changes, closing is deferred. The key is parked
			// in "pendingSwitchTabKey" and the "itemclose" confirmation finishes the job.
			// Otherwise the tab closes at once, the mutex lock is released when one is in use, and
			// sort and relation caches are dropped.
			if (isModified() && canSaveReport()) {
				getPageCache().put("pendingSwitchTabKey", tabKey);
				showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin"),
						"itemclose");
			} else {
				getRptPluginCommonLogic().closeTab(tabKey);
				if (isNeedMutexLock()) {
					getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
				}
				selectRow();
				getView().getPageCache().remove(getSortInfoKey());

				removeRelationCache();
			}
			break;
		}
		case "exit":
			showConfirm(
					ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin"),
					itemKey);
			break;
		case "btn_weavedesc":
			getRptPluginCommonLogic().openWeaveDesPage();
			break;
		case "floatmenuitemap":
			// 切换隐藏其他页维
			RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
			break;
		case "btn_viewchart": {
			Long taskApproveBill = ApproveOptimization.getInstance().getApproveId(getView());
			// An approval id of 0 means the report is not in a workflow.
			if (taskApproveBill != 0L) {
				WorkflowServiceHelper.viewFlowchart(getView().getPageId(), taskApproveBill);
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("当前报表不在流程中，无法查看审核流程", "", ""));
			}
			break;
		}
		case "btn_approveopinion":
			ApproveOptimization.getInstance().viewApproveOpinion(getView(), getCurrentReportProcessId(),
					getApproveBillId(), getModelId(), this.getPluginName());
			break;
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
			// Unsaved changes go through the "treepanelswitchrpt" confirmation before leaving the
			// report.
			if (isModified() && canSaveReport()) {
				showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin"),
						"treepanelswitchrpt");
				break;
			}

			// A central bill opened from the central list, without open-all, returns to that list.
			// Any other central bill closes the view, and non-central bills show the left panel.
			if (isCentralBill()) {
				if (CentralOptimization.getInstance().isFromCentralList(getView())
						&& !CentralOptimization.getInstance().isCentralOpenAll(getView())) {
					getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
					return;
				}
				getView().close();
			} else {
				switchShowLeftPanel(true);
			}

			break;
		case "btn_approve":
			// 打开审批页
			invokeParentOperation("openapprovepanel");
			break;
		case "btn_batchcancel":
			getRptPluginCommonLogic().checkPerm();
			ApproveOptimization.getInstance().batchCancel(getView(), this.getPluginName());
			break;
		case "btn_batchapprove":
			ApproveOptimization.getInstance().batchApprove(getView(), "billlist_entity", this.getPluginName(),
					getModelId());
			break;
		case "btn_batchunapprove":
			getRptPluginCommonLogic().checkUnApprovePerm();
			ApproveOptimization.getInstance().batchUnAudit(getView(), this.getPluginName());
			break;
		case "btn_viewchart_l": {
			Long approveBillId = ApproveOptimization.getInstance().getSelectedApproveBill(getView(),
					ResManager.loadKDString("不能同时查询多张单据的流程", "", ""));
			// A null result ends the click with no further message. A result of 0 means the
			// selected report has no workflow.
			if (approveBillId == null) {
				return;
			}
			if (approveBillId == 0L) {
				getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程", "", ""));
				return;
			}
			WorkflowServiceHelper.viewFlowchart(getView().getPageId(), approveBillId);
			break;
		}
		case "btn_approveopinion_l":
			ApproveOptimization.getInstance().viewApproveOpinion(getView(), getModelId(), "billlist_entity",
					this.getPluginName());
			break;
		case "btn_reject": {
			// Rejecting needs a parent view, and without one the click is ignored. The page opens
			// on the parent, so sendFormAction pushes the parent's pending actions.
			IFormView parentView = getView().getParentView();
			if (parentView == null) {
				return;
			}
			Long currentReportProcessId = getCurrentReportProcessId();
			ApproveOptimization.getInstance()
					.openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(),
							ApproveOptimization.getInstance().getApproveId(getView()), getModelId(),
							Sets.newHashSet(currentReportProcessId));
			getView().sendFormAction(parentView);
			break;
		}
		case "btn_rejectonreport": {
			// 我的报表 驳回 需要跳到驳回页面
			Long _currentReportProcessId = getCurrentReportProcessId();
			ApproveOptimization.getInstance().openSingleRejectPage(getView(), this.getPluginName(),
					ApproveOptimization.getInstance().getApproveId(getView()), getModelId(),
					Sets.newHashSet(_currentReportProcessId));
			break;
		}
		case "approve": {
			// 打开审批页
			Long processId = getCurrentReportProcessId();
			Long _approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
			Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
			String fields = "id, " + "billno as reportname, billstatus as status, rptprocesstype, "
					+ "eborgid, bizmodelid, modelid";
			// The approval page opens only when the approval bill still exists.
			DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
					new QFilter[] { new QFilter("id", "=", _approveBillId) });
			if (bill != null) {
				approveInfos.put(_approveBillId, bill);
				ApproveOptimization.getInstance().checkAuditAndShowApprovePage(getView(), new int[1],
						Collections.singletonList(_approveBillId), Collections.singletonList(processId), approveInfos,
						"", this.getPluginName(), getModelId(), false, true);
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("当前报表无关联单据，无法审核", "", ""));
				return;
			}
			break;
		}
		case "unaudit": {
			// 反审批
			getRptPluginCommonLogic().checkUnApprovePerm();
			Long _approveBill = ApproveOptimization.getInstance().getApproveId(getView());
			OperateOption op = OperateOption.create();
			// The current app id is passed to the unaudit operation as "currbizappid".
			op.setVariableValue("currbizappid", getAppId());
			OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit",
					"eb_approvebill", new Object[] { _approveBill }, op);
			if (operationResult.isSuccess()) {
				// 需要根据单据集合反查出所有下面报表
				Set<Long> reportProcessIds = ApproveUtils.getInstance()
						.getApproveRefReportProcessIds(Collections.singletonList(_approveBill));
				ApproveUtils.getInstance().updateRejectOpinionInstance(reportProcessIds,
						Collections.singletonList(_approveBill));
				getView().showSuccessNotification(ResManager.loadKDString("反审核成功", "", ""));
			} else {
				getView().showOperationResult(operationResult);
			}
			break;
		}
		case "btn_viewcentralreport_l": {
			// 查看归口审核表
			Map<Long, Long> selectedReportProcessIdSet = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(getView());
			if (selectedReportProcessIdSet.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "", ""));
				return;
			}
			// All selected reports must belong to exactly one approval bill, and 0 means a report
			// has none. Bill values {7, 0} fail the 0 check, {7, 8} fail the size check, and {7,
			// 7} collapse to {7} and pass.
			Set<Long> approveBills = new HashSet<>(selectedReportProcessIdSet.values());
			if (approveBills.contains(0L)) {
				getView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表", "", ""));
				return;
			}
			if (approveBills.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表", "", ""));
				return;
			}
			CentralOptimization.getInstance().openCentralApproveList(getView(), getModelId(),
					selectedReportProcessIdSet, this.getPluginName(), false);
			break;
		}
		case "btn_extendsubmit": {
			// This marks the commit type with the same value the batch commit button uses.
			getPageCache().put("commitType", "btn_batchcommit");
			ReportSubmitRequest reportSubmitRequest = new ReportSubmitRequest();
			reportSubmitRequest.setModelId(this.getModelId());
			reportSubmitRequest.setNeedCheckMetricNotNull(true);
			reportSubmitRequest.setProcessId(this.getCurrentSchemeAssignId());
			reportSubmitRequest.setSubmitEntityId(this.getLeftCurrentEntityId());
			EntryGrid reportLs = this.getView().getControl("billlist_entity");
			int[] selectRows = reportLs.getSelectRows();
			Set<Long> toSubmitRptIds = new HashSet<>(16);
			// Notes are keyed by template id, not report id. If two selected rows share a
			// template, only the later row's note survives. For example, rows 0 and 3 on template
			// 88 leave one entry for 88, built from row 3. The LinkedHashMap keeps the order in
			// which the rows were selected.
			Map<Long, String> rptApproveDescMap = new LinkedHashMap<>(16);
			List<ApproveBillRptTemp> approveBillRptTemps = new ArrayList<>(16);
			// An empty selection still calls the submit service, with empty report and template
			// sets.
			for (int selectRow : selectRows) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
				toSubmitRptIds.add(entryRowEntity.getLong("process.id"));
				rptApproveDescMap.put(entryRowEntity.getLong("process.template.id"),
						ResManager.loadResFormat("批注", "", "epm-eb-formplugin", new Object[]{selectRow}));

				ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
				approveBillRptTemp.setOrgId(entryRowEntity.getLong("process.entity.id"));
				approveBillRptTemp.setTempId(entryRowEntity.getLong("process.template.id"));
				approveBillRptTemp.setRptId(entryRowEntity.getLong("process.id"));
				approveBillRptTemps.add(approveBillRptTemp);
			}
			reportSubmitRequest.setRptIds(toSubmitRptIds);
			reportSubmitRequest.setSubmitEntityViewId(this.getSchemeOrgViewId());
			reportSubmitRequest.setTaskListId(this.getSchemeId());
			reportSubmitRequest
					.setApproveNote(ResManager.loadKDString("测试审批说明", "", "epm-eb-formplugin", new Object[]{}));
			reportSubmitRequest.setRptApproveDescMap(rptApproveDescMap);
			reportSubmitRequest.setExtendParamMap(new LinkedHashMap<>(16));
			Object o = DispatchServiceHelper.invokeBizService("epm", "eb", "ReportSubmitService", "submit",
					new Object[]{new BeanMap(reportSubmitRequest)});
			// The service answer comes back as JSON text and is parsed into a typed response.
			ReportSubmitResponse reportSubmitResponse = SerializationUtils.fromJsonString(o.toString(),
					ReportSubmitResponse.class);
			if (CollectionUtils.isNotEmpty(reportSubmitResponse.getMetricNotNullCheckReports())) {
				ApproveBillSubMitInfo approveBillSubMitInfo = new ApproveBillSubMitInfo();
				approveBillSubMitInfo.setRptTemps(approveBillRptTemps);
				new MetricNotNullCheck().showMetricNotNullCheck(this.getView(), this,
						reportSubmitResponse.getMetricNotNullCheckReports(), approveBillSubMitInfo);
			}
			if (CollectionUtils.isNotEmpty(reportSubmitResponse.getExamineCheckReports())) {
				new CommitExaminCheck().showExamineResult(ExamineExecTypeEnum.Commit, this, this.getView(),
						reportSubmitResponse.getExamineCheckReports());
			}
			// The metric and examine dialogs above appear whatever the status is. Only SUCCESS
			// refreshes the list. WARN shows warnings alone, and any other status shows the errors
			// followed by a generic failure message.
			if (ReportSubmitResponse.SubmitStatusEnum.SUCCESS == reportSubmitResponse.getStatus()) {
				if (CollectionUtils.isNotEmpty(reportSubmitResponse.getSuccessInfoList())) {
					this.getView()
							.showSuccessNotification(String.join(";",
									reportSubmitResponse.getSuccessInfoList()));
				}
				this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "", ""));
				this.refreshReportList();
			} else if (ReportSubmitResponse.SubmitStatusEnum.WARN == reportSubmitResponse.getStatus()) {
				if (CollectionUtils.isNotEmpty(reportSubmitResponse.getWarningInfoList())) {
					this.getView()
							.showTipNotification(String.join(";",
									reportSubmitResponse.getWarningInfoList()));
				}
			} else {
				if (CollectionUtils.isNotEmpty(reportSubmitResponse.getErrorInfoList())) {
					this.getView()
							.showErrorNotification(String.join(";",
									reportSubmitResponse.getErrorInfoList()));
				}
				this.getView().showErrorNotification(ResManager.loadKDString("提交失败", "", ""));
			}
			break;
		}
		default:
			// Keys starting with "btn_unit" are cached as the data unit key before the click is
			// passed on.
			if (itemKey.startsWith("btn_unit")) {
				cacheCurrentDataUnitKey(itemKey);
			}
			// Unhandled keys go to the report process plugin when one exists, and
			// "btn_showemptyrows" also refreshes afterwards. Without a plugin, the base class
			// handles the click.
			AbstractReportPlugin plugin = getReportProcessPlugin();
			if (plugin != null) {
				plugin.itemClick(evt);
				if ("btn_showemptyrows".equals(itemKey)) {
					clickRefresh();
				}
			} else {
				super.itemClick(evt);
			}
			break;
		}
		// Only cases that end with break reach this line. Every early return, such as a closed
		// scheme, an empty selection or a missing parent view, leaves "approveAdjust" in the page
		// cache.
		getPageCache().remove("approveAdjust");
	}

}
