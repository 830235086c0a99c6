/*
 * Builds a budget-report submission request from either the selected grid rows or the single open
 * report. It checks the request and then cancels it, runs checks only, submits it, or opens a
 * confirmation form. doExecute gets report entries from getRptTemps, which reads grid rows or
 * page-cache keys and then overwrites each entry's status and approval-bill id from stored process
 * info. getApproveBillParams wraps those entries with model, org, view, year, version and
 * data-type ids read from the task list record. Except on cancel, the request passes the
 * closed-task check, the validity check and the metric and examine checks, then goes either to the
 * central-bill path or to a confirmation form. beforeExecute and afterExecute set and clear the
 * check-only flag around doExecute, and afterExecute passes any submit result from the
 * central-bill path to an edit-page plugin.
 */
package kd.epm.eb.formplugin.approveBill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 提交命令类
 */
public class CommitCommandBGMTask extends BgTaskExecuteCommand {
	protected static final Log log = LogFactory.getLog(CommitCommandBGMTask.class);

	/**
	 * Filled lazily by getApproveBillInfo from an ApproveBillEditSupport plugin and then reused
	 * for the life of this command; it stays null on other pages.
	 */
	private ApproveBillInfo refApproveInfo;
	/**
	 * Button key that picks the branch: "cancelcommit" cancels, "examinecheck_inlist" only runs
	 * checks on up to 1000 selected rows, "batch_commit" submits the grid selection, and any other
	 * key, "orgcommit" included, uses the single open report.
	 */
	private String key;
	/**
	 * Set only by submit4CentralBill; afterExecute reads it to notify the edit page.
	 */
	private RptSubmitResult submitResult;
	
	public CommitCommandBGMTask(String key){
		this.key=key;
	}
	
	/**
	 * Written into the request as its report process type by getApproveBillParams.
	 */
	protected int getProcessType() {
		return ProcessTypeEnum.TASK.getIndex();
	}

	/**
	 * getRptTemps compares this with key, ignoring case, to choose batch mode.
	 */
	protected String getCommitBTNName() {
		return "batch_commit";
	}

	/**
	 * Grid entity name, used both to look up the EntryGrid control and to read entry rows.
	 */
	protected String getFormEntity() {
		return "entryentity";
	}

	/**
	 * Casts formPlugin to BgTaskExecutePlugin, so single-report mode depends on that plugin type
	 * to supply template id, name and type.
	 */
	protected ITemplateModel getTemplateModel() {
		return ((BgTaskExecutePlugin) formPlugin)
				.getReportProcessPlugin().getTemplateModel();
	}

	protected boolean isClosed() {
		// Reads the task id from "current_task", not "current_taskp". When the task is closed, it
		// shows the notification and returns true so doExecute stops before any check.
		if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(pageCache.get("current_task")))) {
			formView.showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。",
					"CommitCommand_3", "epm-eb-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	@Override
	public void doExecute(IBgTaskExecutePlugin formPlugin) {
		try {
			// Null or empty means nothing is selected or a check run has too many rows; any needed
			// notification has already been shown, so the method returns quietly.
			Collection<ApproveBillRptTemp> rptTemps = getRptTemps(key,formView,formPlugin,pageCache);

			if (rptTemps == null || rptTemps.size() == 0) {
				return;
			}

			ApproveBillSubMitInfo bgmBill = getApproveBillParams(key, rptTemps);
			log.info("submitReport_doExecute:" + JSON.toJSONString(bgmBill));

			// Cancel skips the closed-task check and every validation below.
			if (!key.equalsIgnoreCase("cancelcommit")) {
				if (isClosed()) {
					return;
				}

				// Stays null outside an edit page, and the checks then receive a null filter.
				CentralBillFilterInfo centralBillFilterInfo = null;
				ApproveBillInfo approveBillInfo = getApproveBillInfo();
				if (approveBillInfo != null) {
					List<Map<String, List<MemberCondition>>> centralDimRange = ApproveUtils.getInstance()
							.getCentralDimRange(approveBillInfo.getBillId());
					centralBillFilterInfo = new CentralBillFilterInfo(approveBillInfo, centralDimRange);
				}

				// Records which button started the flow, under "commitType" in the view's page
				// cache, where it outlasts this call.
				formView.getPageCache().put("commitType", key);

				// Shared error collector: CommitCheck fills it and showErrInfo displays it, and
				// submit4CentralBill adds its duplicate-submit error to it.
				OperationResult result = new OperationResult();

				// In a check-only run the check result is ignored and nothing is submitted. The
				// metric check runs before the examine check, and because of && the examine check
				// runs only if the metric check passes.
				if (this.isOnlyExamineCheck()) {
					// 只进行勾稽检查，不提交
					this.checkExamineIsOk(ExamineExecTypeEnum.CheckInList, formPlugin, centralBillFilterInfo, bgmBill);
				} else if (new CommitCheck().checkCommitRptTempNotValiad(bgmBill, approveBillInfo, result)) {
					// CommitCheck returns true when the request is invalid, so its errors are
					// shown and no submission follows.
					CommitCommandUtil.showErrInfo(result, formView);
				}
				else if (checkMetricNotNull(formPlugin, centralBillFilterInfo, bgmBill)
						&&  checkExamineIsOk(ExamineExecTypeEnum.Commit, formPlugin, centralBillFilterInfo, bgmBill)
						) {

					// 整张报批预算单据的报表由单据统一处理提交
					if (this.submit4CentralBill(result)) {
						// A central bill was fully handled: a report was marked, the bill was
						// submitted, or a duplicate was rejected.
						return;
					}
					
					// "orgcommit" sets the isexcelkip flag and opens the dimension-range
					// confirmation without the unprepared-report prompt.
					if("orgcommit".equals(key)) {// 整体企业提交直接到提交确认界面
						this.pageCache.put("isexcelkip", "1");
						CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, formView,
								"bgm_dimrangeselect", formPlugin);
						
					} else {
						
						Long modelId = formPlugin.getModelId();
						Long userId = UserUtils.getUserId();
						// 用户是否已设置不再提示
						boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(modelId, userId);
						
						// 提交未编制报表时是否需要确认
						boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(modelId);

						// Statuses here come from updateRptInfos, which has already overwritten
						// the grid or cache values.
						boolean hasUnPrepared = rptTemps.stream()
								.anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));

						// Example: the parameter is on, the user has not opted out, and one of
						// three selected reports is unprepared; the request is then stored and
						// only that report is listed in the prompt. If any of the three conditions
						// is false, the confirmation form opens directly.
						if (isUnWeaveReportConfirm && !noAgainPrompt && hasUnPrepared) {

							// The serialized request is kept in the page cache so it is still
							// there when the prompt's close callback runs.
							pageCache.put("commitrptinfo",
									ObjectSerialUtil.toByteSerialized(bgmBill));

							String title = "";
							List<ApproveBillRptTemp> unPreparedList = rptTemps.stream().filter(
									e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()))
									.collect(Collectors.toList());
							CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, formView,
									"eb_notprompt_confirm", formPlugin, title,
									"notpromptconfirm");
						} else {
							this.pageCache.put("isexcelkip", "1");
							CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, formView,
									"bgm_dimrangeselect", formPlugin);
						}
						
					}
				}
			} else {
				getCommitCancelPlugin(formPlugin).cancelCommit(bgmBill);
			}
		} catch (KDBizException ex) {
			// Business exceptions pass through unchanged so their message reaches the user. Any
			// other exception is logged with its stack trace and replaced by a generic message
			// carrying the request trace id.
			throw ex;
		} catch (Exception ex) {
			log.info(StringUtils.join(new String[] { "submitReport_doExecute_fail!", ex.getMessage(),
					Arrays.toString(ex.getStackTrace()) }));
			throw new KDBizException(String.format(ResManager.loadKDString("操作失败，请联系管理员查看日志:traceId[%1$s]",
					"CommitCommandBGMTask_0", "epm-eb-formplugin", new Object[0]), RequestContext.get().getTraceId()));
		}
	}


	/**
	 * 整张报批预算单据的报表只能提交一次，最后一张报表提交时提交整张单据。
	 * 
	 * @param result 操作结果
	 * @return 是整张报批预算单据时返回true，否则返回false。
	 */
	private boolean submit4CentralBill(OperationResult result) {
		
		ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
		// For a non-central bill this returns false, so doExecute continues with the normal
		// confirmation flow.
		if (approveBillInfo == null || !approveBillInfo.isCentralBill()) {
			return false;
		}
		
		// A 0 id is treated like any other: if it is not among the pending ids, the report is
		// rejected as already submitted.
		Long currentRptProcessId = this.getCurrentRptProcessId();
		Set<Long> notSubmitRptProcessIds = CentralBillRptSubmitHelper
				.getNotSubmitRptProcessIds(approveBillInfo.getBillId());
		
		if (!notSubmitRptProcessIds.contains(currentRptProcessId)) {
			
			String title = ResManager.loadKDString("提交失败：", "BgApplyBillPlugin_8",
					"epm-eb-formplugin", new Object[0]);
			ApproveBillCommon.addErrIntoResult(title,
					ResManager.loadKDString("当前报表已被提交，不可重复提交。",
							"CommitCommandBGMTask_0", "epm-eb-formplugin", new Object[0]),
					result);
			CommitCommandUtil.showErrInfo(result, formView);
			
			return true;
		}
		
		// Example: with pending ids {11, 12} and current id 11, only 11 is marked as submitted.
		// Later, with pending {12} and current 12, the whole eb_approvebill record is submitted
		// through its "submit" operation.
		if (notSubmitRptProcessIds.size() > 1) { // 标记当前报表已经提交
			CentralBillRptSubmitHelper.markRptSubmit(approveBillInfo.getBillId(), currentRptProcessId);
			
		} else { // 只剩当前报表未提交，提交整张单据
			OperateOption op = OperateOption.create();
			OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill",
					new Object[] { approveBillInfo.getBillId() }, op);
			// A failed bill operation only shows its errors; the method still goes on to record a
			// submit result and return true.
			if (!operationResult.isSuccess()) {
				CommitCommandUtil.showErrInfo(operationResult, formView);
			}
		}
		
		// Recorded on every path past the duplicate check, with the submitType taken from the
		// view's page cache when a view exists.
		this.submitResult = new RptSubmitResult();
		if (this.formView != null) {
			this.submitResult.setSubmitType(this.formView.getPageCache().get("submitType"));
		}
		
		return true;
	}

	/**
	 * Never returns null: a missing plugin, report plugin or process id each give 0.
	 */
	private Long getCurrentRptProcessId() {
		
		Long processId = null;
		if(this.formPlugin !=  null) {
			AbstractReportPlugin reportProcessPlugin = this.formPlugin.getReportProcessPlugin();
			if(reportProcessPlugin != null) {
				processId = reportProcessPlugin.getProcessId();
			}
		}
		
		if (processId == null) {
			return 0L;
		}
		
		return processId;
	}
	
	/**
	 * 获取预算结果单相关信息
	 * 
	 * @return 报批相关基础数据
	 */
	private ApproveBillInfo getApproveBillInfo() {

		// 只有编辑页面才会进入这段逻辑
		if (this.refApproveInfo == null && this.formPlugin != null && this.formPlugin instanceof ApproveBillEditSupport) {
			// Only plugins implementing ApproveBillEditSupport provide bill info; the result is
			// cached even if it is null, so it may be looked up again on a later call.
			this.refApproveInfo = ((ApproveBillEditSupport) this.formPlugin).getApproveBillInfo();
		}

		return this.refApproveInfo;
	}

	/**
	 * Overridable factory; a fresh cancel handler is built for each cancel.
	 */
	protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
		return new CommitCancel(formPlugin);
	}

	/**
	 * 检查勾稽关系是否通过
	 */
	protected boolean checkExamineIsOk(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin, CentralBillFilterInfo refBillFilterInfo,  
			ApproveBillSubMitInfo bgmBill) {
		// Returns true when the examine relations pass; a new checker is built on each call, using
		// this command's form view.
		return new CommitExaminCheck().batchCheckExamine(execTypeEnum, refBillFilterInfo, bgmBill, formView,
				formPlugin);
	}

	/**
	 * 检查必录指标是否已填写
	 */
	protected boolean checkMetricNotNull(IBgTaskExecutePlugin formPlugin, CentralBillFilterInfo refBillFilterInfo,  
			ApproveBillSubMitInfo bgmBill) {
		// Always runs with the Commit exec type, whatever the caller's mode.
		return new MetricNotNullCheck().batchCheckExamine(ExamineExecTypeEnum.Commit, refBillFilterInfo, bgmBill, formView,
				formPlugin);
	}

	/**
	 * Model id comes from the formPlugin field, org id from "current_org", and the commit type is
	 * fixed to "1".
	 */
	protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
		ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();
		// 关联操作按钮的key
		bgmBill.setBtnKey(key);
		// 报表处理类型
		bgmBill.setRptProcessType(this.getProcessType());
		bgmBill.setRptTemps(rptTemps);
		ApproveBillSubMitDim approveBillSubMitDim = new ApproveBillSubMitDim();
		// Attached before it is filled because getPeiodVersionDataTypeInfo writes through
		// bgmBill.getSubmitDims().
		bgmBill.setSubmitDims(approveBillSubMitDim);
		approveBillSubMitDim.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
		approveBillSubMitDim.setModelId(formPlugin.getModelId());
		approveBillSubMitDim.setOrgId(IDUtils.toLong(pageCache.get("current_org")));
		// 年度、版本、数据类型、业务模型
		this.getPeiodVersionDataTypeInfo(bgmBill);

		approveBillSubMitDim.setViewId(this.getOrgViewId());
		approveBillSubMitDim.setCommitType("1");

		return bgmBill;
	}

	/**
	 * Returns the org view of the task list in "current_taskp", or 0 when that key is empty or no
	 * record matches.
	 */
	private Long getOrgViewId() {

		String tasklist = pageCache.get("current_taskp");
		if (StringUtils.isNotEmpty(tasklist)) {
			QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(tasklist));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist", "orgview", qFilter.toArray());
			if (dynamicObject != null) {
				return dynamicObject.getLong("orgview");
			}
		}
		return 0L;
	}

	/**
	 * Expects "current_taskp" to name an existing eb_tasklist record; each value is read by the
	 * alias given in the select string.
	 */
	protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
		String taskListId = pageCache.get("current_taskp");
		DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist",
				"year.id yearid,datatype.id datatypeid,version.id versionid , year.number yearnumber, datatype.number datatypenumber, version.number versionnumber,bizmodel.id bizmodelid ",
				new QFilter[] { new QFilter("id", "=", IDUtils.toLong(taskListId)) });
		bgmBill.getSubmitDims().setDataTypeId(taskList.getLong("datatypeid"));
		bgmBill.getSubmitDims().setVersionId(taskList.getLong("versionid"));
		bgmBill.getSubmitDims().setYearPeriodId(taskList.getLong("yearid"));
		bgmBill.getSubmitDims().setBizModelId(taskList.getLong("bizmodelid"));

		bgmBill.getSubmitDims().setDataTypeNumber(taskList.getString("datatypenumber"));
		bgmBill.getSubmitDims().setVersionNumber(taskList.getString("versionnumber"));
		bgmBill.getSubmitDims().setYearPeriodNumber(taskList.getString("yearnumber"));

	}


	public Collection<ApproveBillRptTemp> getRptTemps(String key,IFormView formView, IFormPlugin formPlugin,
			IPageCache pageCache) {

		Collection<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);
		if ("examinecheck_inlist".equals(key)) { // 列表批量勾稽检查
			rptTemps = this.getBGMSelectedTempRPTFromViewBatch(formView);
			// The 1000-row limit applies only to check-only runs. For example, 1001 selected rows
			// show the tip with the count 1001 and return null; batch commit has no limit here.
			if (rptTemps != null && rptTemps.size() > 1000) {
				formView.showTipNotification(ResManager.loadResFormat(
						"性能考虑，批量勾稽检查每批次不能超过1000条表记录，当前%1条，请缩小选择范围。", "CommitCommand_13",
						"epm-eb-formplugin", new Object[] { rptTemps.size() }));

				return null;
			}
		} else if (getCommitBTNName().equalsIgnoreCase(key)) {// 批量提交
			// 获取表
			rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);
		} else {
			// Every other key, including cancel and "orgcommit", reads the one report open in the
			// page.
			rptTemps = getBGMSelectedTempRPTFromViewSingle(pageCache);

		}

		// Statuses read from the grid or cache are replaced here, before any check sees them.
		updateRptInfos(rptTemps);
		return rptTemps;
	}

	/**
	 * 更新报表信息
	 * 
	 * @param rptTemps 表格信息集合
	 */
	private void updateRptInfos(Collection<ApproveBillRptTemp> rptTemps){
		
		// 在列表查询报表信息
		if (rptTemps == null || rptTemps.size() == 0) {
			return;
		}

		// The set removes duplicate report ids before the single bulk query.
		Set<Long> rptIds = new HashSet<>(rptTemps.size());
		rptTemps.forEach(e -> rptIds.add(e.getRptId()));

		Map<Long, String> processOtherInfos = ApproveBillQuery.getInstance()
				.getProcessOtherInfos(rptIds);

		// With no process info, entries keep the status they already had: the grid state in batch
		// mode, none in single mode.
		if (processOtherInfos == null || processOtherInfos.size() == 0) {
			return;
		}

		ApproveBillInfo approveBillInfo = this.getApproveBillInfo();

		for (ApproveBillRptTemp rptTemp : rptTemps) {

			// 对于整个预算结果单， 以单据上状态优先
			if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
				rptTemp.setStatus(approveBillInfo.getStatus4Rpt());
				rptTemp.setApproveBillId(approveBillInfo.getBillId());

				continue;
			} 
			
			String processOtherInfo = processOtherInfos.get(rptTemp.getRptId());
			String bill = "0";
			String status = BgTaskStateEnum.UNSTARTED.getNumber();
			if (StringUtils.isNotEmpty(processOtherInfo)) { 
				// Example: "S!123" gives status S and bill 123; "S" or "S!" gives status S and
				// bill 0; a report with no entry gets UNSTARTED and bill 0.
				String[] split = processOtherInfo.split("!");
				status = split[0];
				if(split.length > 1 && StringUtils.isNotEmpty(split[1])) {
					bill = split[1];
				}
			}

			rptTemp.setStatus(status);
			rptTemp.setApproveBillId(IDUtils.toLong(bill));
		}
	}


	/**
	 * 从列表获取选中的表
	 */
	protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {

		EntryGrid reportLs = (EntryGrid) formView.getControl(getFormEntity());
		int[] selectRows = reportLs.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			formView.showTipNotification(
					ResManager.loadKDString("请选择报表", "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
			return null;
		}

		Collection<ApproveBillRptTemp> returns = new ArrayList<>(selectRows.length);
		// Rows are kept in selection order; a row without a report process throws in
		// batchGetTempInfo and stops the whole batch.
		for (int i = 0; i < selectRows.length; i++) {
			ApproveBillRptTemp rptTemp = batchGetTempInfo(selectRows[i], formView);
			returns.add(rptTemp);
		}
		return returns;
	}

	/**
	 * 设置报表实例及组织
	 */
	protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp) {
		// 单表则从form获取
		rptTemp.setRptId(
				IDUtils.toLong(formView.getPageCache().get("current_report_id")));
		// Report and org ids come from the page cache, so they describe the page as it is now.
		rptTemp.setOrgId(IDUtils.toLong(formView.getPageCache().get("current_org")));
	}

	/**
	 * 从页面缓存信息中获取提交报表信息
	 */
	protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache) {

		Collection<ApproveBillRptTemp> returns = new ArrayList<>();
		ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
		// 模板相关数据初始化
		ITemplateModel templateModel = getTemplateModel();
		rptTemp.setTempId(templateModel.getTemplateBaseInfo().getId());
		rptTemp.setTempName(templateModel.getTemplateBaseInfo().getName());
		rptTemp.setRptType(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
		// 任务id
		Long taskId = IDUtils.toLong(formView.getPageCache().get("current_taskp"));
		// Falls back to the show parameter's "current_taskp" when the page cache holds no usable
		// task id.
		if (IDUtils.isNull(taskId)) {
			taskId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("current_taskp"));
		}
		rptTemp.setTaskListId(taskId);
		// 子任务id
		Long subTaskId = IDUtils.toLong(formView.getPageCache().get("subtaskid"));
		// The sub-task id is set only when the cache holds one; otherwise the entry keeps its
		// default.
		if (IDUtils.isNotNull(subTaskId)) {
			rptTemp.setSubTaskId(subTaskId);
		}
		// 提交其它必须参数
		setOtherParamFromViewSingle(rptTemp);

		returns.add(rptTemp);
		return returns;
	}

	/**
	 * 获取实体表的信息
	 */
	protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
		ApproveBillRptTemp returns = new ApproveBillRptTemp();
		DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(getFormEntity(), row.intValue());

		// Each "ls_" cell is read with toString, so these grid values must not be null.
		returns.setTempId(IDUtils.toLong(formView.getModel().getValue("ls_reportid", row.intValue())
				.toString()));
		returns.setTempName(formView.getModel().getValue("ls_reportname", row.intValue()).toString());
		DynamicObject process = entryRowEntity.getDynamicObject("reportprocess");

		if (process == null) {
			throw new KDBizException(ResManager.loadKDString("报表实例不存在", "ExportCommand_22", "epm-eb-formplugin", new Object[0]));
		}
		returns.setRptId(process.getLong("id"));
		returns.setRptType(formView.getModel().getValue("ls_reporttype", row.intValue()).toString());

		returns.setTaskListId(
				IDUtils.toLong(formView.getPageCache().get("current_taskp")));
		returns.setOrgId(IDUtils.toLong(formView.getModel().getValue("ls_orgid", row.intValue()).toString()));
		// An empty task state is treated as UNSTARTED.
		returns.setStatus(StringUtils.isEmpty(formView.getModel().getValue("ls_taskstate", row.intValue()).toString())
				? BgTaskStateEnum.UNSTARTED.getNumber()
				: formView.getModel().getValue("ls_taskstate", row.intValue()).toString());

		// A process without a linked approval bill gives bill id 0.
		returns.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0L
				: process.getDynamicObject("approvebill").getLong("id"));
		returns.setSubTaskId(
				IDUtils.toLong(formView.getModel().getValue("ls_taskid", row.intValue()).toString()));

		returns.setApproveDesc(entryRowEntity.getString("approvedesc"));

		return returns;
	}
	
	@Override
	public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
		super.beforeExecute(formPlugin);
		
		// The flag is set before doExecute and removed in afterExecute, so isOnlyExamineCheck is
		// true only while this command runs.
		if ("examinecheck_inlist".equals(key) ) {
			this.pageCache.put("isOnlyExamineCheck", "1");

		}
	}
	
	@Override
	public void afterExecute(IBgTaskExecutePlugin formPlugin) {
		super.afterExecute(formPlugin);
		
		if ("examinecheck_inlist".equals(key) ) {
			this.pageCache.remove("isOnlyExamineCheck");

		}
		
		// Only the central-bill path sets submitResult, so only that path notifies an edit-page
		// plugin, passing the result as JSON.
		if (this.submitResult != null) {
			
			if (formPlugin instanceof ApproveBillEditSupport) {
				((ApproveBillEditSupport) formPlugin).afterCommitRpt(SerializationUtils.toJsonString(this.submitResult));
			}
			
		}
	}
	
	private boolean isOnlyExamineCheck() {
		// Any value in the page cache other than "1", including none, means a normal commit.
		return "1".equals(this.pageCache.get("isOnlyExamineCheck"));
	}

}
