/*
 * Runs a list page of examination check reports inside one model. It narrows the list with filters
 * built from a Base64-serialized condition map and reformats the dimension range and numeric
 * columns of each page it fetches. It also handles the toolbar actions for export, adding
 * annotations and revoking annotations. The page cache is the shared state: the keys
 * "formCondition", "model", "bizModelId" and "annotationIds" are filled lazily from form custom
 * parameters, and dealMsg replaces the condition before a refresh. Revoking takes two steps:
 * delAnnotation validates the selection and caches annotation ids, then confirmCallBack runs
 * confirmDelAnnotation, which deletes the annotations and resets report statuses inside one
 * transaction.
 */
package kd.epm.eb.formplugin.examine;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.SubPage;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the list plugin, as a sub page that takes commands from its parent through dealMsg, as
 * a tree node listener whose handler is empty, and as the factory for the list's data provider.
 */
public class ExamineReportNewListPlugin extends AbstractListPlugin implements SubPage, TreeNodeQueryListener, CreateListDataProviderListener {

	private static final String BTN_EXPORT = "export";
	private static final String BTN_ANNOTATION = "btn_annotation";
	private static final String BTN_DEL_ANNOTATION = "btn_del_annotation";
	private static final String MODEL = "model";
	private static final String CALLBACK_ADD_ANNOTATION = "add_annotation";
	private static final String CONFIRM_DEL_ANNOTATION = "confirmDelAnnotation";
	/**
	 * Shared service instance; confirmDelAnnotation uses this field, while the other methods call
	 * getInstance() directly.
	 */
	private static final ExamineCheckReportServiceImpl examineCheckReportService = ExamineCheckReportServiceImpl.getInstance();
	private static final Log log = LogFactory.getLog(ExamineReportNewListPlugin.class);
	/**
	 * Key of the bill list control; listener registration, selection reads and refreshes all go
	 * through this key.
	 */
	private static final String BILLLISTKEY = "billlistap";

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Registering here makes the list call createListDataProvider, so it uses the reformatting
		// provider below instead of the default one.
		BillList billList = this.getControl(ExamineReportNewListPlugin.BILLLISTKEY);
		billList.addCreateListDataProviderListener(this);

		// Points the filter container at the report form id, so its fields and the F7 lookups
		// handled in filterContainerBeforeF7Select resolve against that entity.
		FilterContainer fc = this.getControl("filtercontainerap");
		if (fc != null) {
			fc.getContext();
			fc.setBillFormId("eb_examine_result_report");
		}
	}

	/**
	 * 过滤面板F7选择时添加模型过滤
	 */
    @Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // getModelId may fill the "model" page cache key from the form parameter on its first
        // call.
        Long modelId = getModelId();
        // A field name not listed in either group gets no extra filter.
        switch (args.getFieldName()) {
            // 模型表添加模型过滤
            case "detailentity.name":
            case "detailperiod.name":
            case "account.name":
            case "examine.ebtemplates.fbasedataid.name":
            case "annotation.modifydate":
            case "annotation.remark":
                args.getQfilters().add(new QFilter(MODEL, "=", modelId));
                break;
            // 添加模型以及业务模型过滤
            case "examine.number":
            case "examine.name":
            case "examine.explain":
                // bizModelId comes from the page cache, written by afterCreateNewData or
                // formParamFilter. A blank value or "0" adds no business model filter, but the
                // model filter is added in every case.
                String bizModelId = this.getPageCache().get("bizModelId");
                if (StringUtils.isNotEmpty(bizModelId) && !"0".equals(bizModelId)) {
                    args.getQfilters().add(new QFilter("group.businessmodel.id", "=", Long.valueOf(Long.parseLong(bizModelId))));
                }
                args.getQfilters().add(new QFilter(MODEL, "=", modelId));
                break;
        }
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = this.getControl(ExamineReportNewListPlugin.BILLLISTKEY);
		billList.addHyperClickListener(this);
		// setFilter runs each time the list builds its query and appends the condition filters and
		// the model filter.
		billList.addSetFilterListener(this::setFilter);
	}

	/**
	 * 创建数据后，缓存方案或任务ID、业务模型ID
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Called only to cache the pojo in the page cache; the returned value is discarded.
		getReportOrTaskPojo();
		String schemeOrTaskId = (String) this.getView().getFormShowParameter().getCustomParam("schemeOrTaskId");
		if (StringUtils.isNotBlank(schemeOrTaskId)) {
			this.getPageCache().put("schemeOrTaskId", schemeOrTaskId);
		}

		// The bizModelId custom parameter is cast to Long, so the caller has to pass it as a Long.
		Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
		if (bizModelId != null) {
			this.getPageCache().put("bizModelId", bizModelId.toString());
		}

		// When the page is opened with sourceFrom "excel", the back button is disabled, so
		// beforeItemClick never sends "back" to the parent.
		if ("excel".equals(getView().getFormShowParameter().getCustomParam("sourceFrom"))) {
			this.getView().setEnable(false, new String[]{"back"});
		}
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Only the requested page of rows is transformed, so each page fetch reformats
				// just its own rows.
				DynamicObjectCollection allRows = super.getData(start, limit);
				// With no model (null or 0) the rows are returned unformatted, because resolving
				// the dimension range needs the model cache.
				if (getModelId() == null || getModelId() == 0L) {
					return allRows;
				} else {
					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
					if (null == allRows || allRows.isEmpty()) {
						return allRows;
					} else {
						// The clone is modified and returned; allRows itself is not written to.
						DynamicObjectCollection clone = (DynamicObjectCollection) allRows.clone();
						for (DynamicObject row : clone) {
							String dimRangeString = row.getString("dimrange");
							String dimRangeString1 = ExamineCheckReportServiceImpl.getInstance().getDimRangeString(dimRangeString, modelCacheHelper);
							row.set("dimrange", dimRangeString1);
							// Groups thousands and keeps up to ten fraction digits, dropping
							// trailing zeros. For example, 1234567.50 becomes "1,234,567.5" and
							// 1000 becomes "1,000".
							DecimalFormat decimalFormat = new DecimalFormat("#,###.##########");
							String leftValue = row.getString("leftvalue");
							// Only strings that isNumeric accepts are reformatted; values such as
							// "1e5" or "1,000" are left as they are.
							if (isNumeric(leftValue)) {
								leftValue = decimalFormat.format(Double.parseDouble(leftValue));
								row.set("leftvalue", leftValue);
							}
							String rightValue = row.getString("rightvalue");
							if (isNumeric(rightValue)) {
								rightValue = decimalFormat.format(Double.parseDouble(rightValue));
								row.set("rightvalue", rightValue);
							}
							String difference = row.getString("difference");
							if (isNumeric(difference)) {
								difference = decimalFormat.format(Double.parseDouble(difference));
								row.set("difference", difference);
							}
						}
						return clone;
					}
				}
			}
		});
	}

	/**
	 * 判断一个字符串是否为整数或者小数
	 */
	public static boolean isNumeric(String str) {
		// Accepts an optional sign, one or more digits and an optional fraction with at least one
		// digit. "-12.5" and "+3" match; ".5", "5." and "1e3" do not.
		Pattern pattern = Pattern.compile("^(\\-|\\+)?\\d+(\\.\\d+)?$");
		return pattern.matcher(str).matches();
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter billShowParameter = e.getParameter();
		// Redirects the opening of a row to the report form id.
		if (billShowParameter instanceof BaseShowParameter) {
			billShowParameter.setFormId("eb_examine_result_report");
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// Delete is cancelled when beforeDeleteReport returns true, which happens after it has
		// shown a tip; "back" sends the item key itself to the parent view.
		if ("delete".equals(itemKey)) {
			if (this.beforeDeleteReport()) {
				evt.setCancel(true);
			}
		} else if ("back".equals(itemKey)) {
			// 返回
			this.getView().returnDataToParent(itemKey);
		}
	}

	/**
	 * 在删除报告之前从有效性或合法性上校验是否可以删除
	 * @return true-不可删除
	 */
	private boolean beforeDeleteReport() {
		// 获取要删除的所有勾稽报告ID
		List<Long> selectIds = this.getSelectIds();
		// 获取勾稽报告关联的处理过程
		DynamicObjectCollection dynamicObjects = ExamineCheckReportServiceImpl.getInstance().getProcessMapNew(this.getModelId(), selectIds);
		// 如果有状态为批注通过的，则不可以删除，并提示删除的报告
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Any process row in annotation status blocks the whole deletion. Only the first such
			// row is named in the tip.
			if (ExamineCheckResultEnum.Annotation.getIndex() == dynamicObject.getInt("status")) {
				this.getView().showTipNotification(ResManager.loadResFormat("批注通过的勾稽报告[%1]不可删除。", "", "epm-eb-formplugin", dynamicObject.getString("examine.number")));
				return true;
			}
		}

		// 如果删除的报告所在报表处于进行中或已完成状态，则该勾稽报告不可删除
		List<Long> reportprocess = dynamicObjects.stream().map(x -> x.getLong("reportprocess")).collect(Collectors.toList());
		// Statuses of the linked report processes are read next. getBgTaskStateDesc maps an
		// unknown status code to null, which blocks nothing.
		QFilter filter = new QFilter("id", "in", reportprocess);
		DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper.query("eb_reportprocess", "id, status", filter.toArray());
		for (DynamicObject doj : reportProcessDynamicList) {
			BgTaskStateEnum status = getBgTaskStateDesc(doj.getString("status"));
			if (BgTaskStateEnum.UNDERWAY == status || BgTaskStateEnum.COMPLETED == status) {
				// 找到当前报告是在哪个报表中生效的
				DynamicObject dynamicObject = dynamicObjects.stream().filter(x -> doj.getLong("id") == x.getLong("reportprocess")).findFirst().get();
				// The examine number shown comes from the first process row whose reportprocess
				// equals the blocked process id.
				this.getView().showTipNotification(ResManager.loadResFormat("勾稽报告[%1]所在的报表已提交，不能删除该勾稽报告。",
						"", "epm-eb-formplugin", dynamicObject.getString("examine.number"))
				);
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search over the enum by number; returns null when no constant matches.
	 */
	private BgTaskStateEnum getBgTaskStateDesc(String status) {
		for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
			if (StringUtils.equals(value.getNumber(), status)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * An empty selection yields an empty list; each primary key is converted with IDUtils.toLong.
	 */
	private List<Long> getSelectIds() {
		BillList list = this.getControl(BILLLISTKEY);
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		List<Long> ids = new ArrayList<>(selectedRows.size());
		if (CollectionUtils.isNotEmpty(selectedRows)) {
			for (ListSelectedRow selectedRow : selectedRows) {
				ids.add(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
			}
		}
		return ids;
	}

	/**
	 * 注册按钮点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		// The permission checks throw KDBizException when access is denied, which stops the action
		// before it runs.
		case ExamineReportNewListPlugin.BTN_EXPORT:
			// 导出
			this.checkExportPerm();
			this.exportData();
			break;
		case ExamineReportNewListPlugin.BTN_ANNOTATION:
			// 添加批注
			this.checkAnnotationPerm("36JX8QFCPKYM");
			this.addAnnotation();
			break;
		case ExamineReportNewListPlugin.BTN_DEL_ANNOTATION:
			// 撤销批注
			this.checkAnnotationPerm("36JXCYKE9RQ/");
			this.delAnnotation();
			break;
		}
	}

	/**
	 * Users with root permission on the model pass, and so do non-report process types. Otherwise
	 * checkItemPermission must return nonzero for the entity id that isNewEbForm selects.
	 */
	private void checkAnnotationPerm(String permItemId) {
		Long modelId = getModelId();
		Long userId = UserUtils.getUserId();
		// 先判断管理员
		if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) return;

		// 先要判断是不是报表入口，之后再判断权限
		if(ProcessTypeEnum.REPORT == getProcessType() ){
			String entityId = isNewEbForm() ? "eb_rptpreparation_nbg" : "bgm_rptpreparation";
			boolean checkRes = checkItemPermission(userId, modelId, getBizAppId(), entityId, permItemId) != 0;
			if (!checkRes) {
				throw new KDBizException(ResManager.loadKDString("您没有报表编制的勾稽批注/撤销批准操作权限。", "", "epm-eb-formplugin"));
			}
		}
	}

	private void delAnnotation() {
		// 1、给出提示信息;2、判断是否被引用;3、删除批注表中的数据;4、更新报告表中的已批注状态字段;
		List<Long> selectIds = getSelectIds();
		if (CollectionUtils.isEmpty(selectIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
			return;
		}
		QFilter qFilter = new QFilter("id", "in", selectIds);
		// Fetches the annotation and its modifier for each selected report. The checks below run
		// in order, and the first one that fails shows its tip.
		DynamicObjectCollection reports = QueryServiceHelper.query("eb_examine_result_report", "id,examine.id,reportprocess,status,annotation.id,annotation.modifier.id", qFilter.toArray());
		// 获取当前勾稽检查报告中的所有批注信息，并过滤空值和0
		Set<Long> annotations = reports.stream().map(x -> x.getLong("annotation.id")).filter(x -> x != null && x != 0).collect(Collectors.toSet());
		// The confirm dialog's callback runs separately, so the annotation ids reach
		// confirmDelAnnotation through the page cache.
		getPageCache().put("annotationIds", SerializationUtils.toJsonString(annotations));
		// 报表处理过程ID
		Set<Long> reportProcessIds = reports.stream().map(x -> x.getLong("reportprocess")).collect(Collectors.toSet());
		// 勾稽检查报告的批注人
		Set<Long> userIds = reports.stream().map(x -> x.getLong("annotation.modifier.id")).collect(Collectors.toSet());
		// 撤销批准的前提：
		if (CollectionUtils.isEmpty(annotations)) {
			// 1、【勾稽检查报告】【批注】为空
			this.getView().showTipNotification(ResManager.loadKDString("当前勾稽报告不存在批注信息。", "ExamineCheckReportPlugin_1", "epm-eb-formplugin"));
		} else if (checkReportProcessStatus(reportProcessIds)) {
			// 2、【报表实例】状态为已提交/已审核
			this.getView().showTipNotification(ResManager.loadKDString("报表是已提交/已审核状态，不允许撤销批注。", "ExamineCheckReportPlugin_10", "epm-eb-formplugin"));
		} else if (userIds.size() > 1 && userIds.contains(0L)) {
			// 3、相应批注信息的批注人应该都一样, 而且要与当前用户信息一致
			this.getView().showTipNotification(ResManager.loadKDString("存在未批注的勾稽报告", "ExamineCheckReportPlugin_20", "epm-eb-formplugin"));
		} else if (userIds.size() <= 1 && userIds.contains(this.getUserId())) {
			// 当撤销批注前，提示【确定撤销该条批注？】
			this.getView().showConfirm(ResManager.loadKDString("确定撤销该条批注？", "ExamineCheckReportPlugin_3", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DEL_ANNOTATION, this));
		} else {
			// Reached when the modifiers differ or do not include the current user. For example,
			// modifiers {7, 9}, or a single modifier 9 while the current user is 7. By contrast,
			// {7} with current user 7 opens the confirm dialog, and {7, 0} is reported as an
			// unannotated report.
			this.getView().showTipNotification(ResManager.loadKDString("非批注人不允许撤销批注。", "ExamineCheckReportPlugin_2", "epm-eb-formplugin"));
		}
	}

	/**
	 * 确认撤批注回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only the revoke confirmation is handled; a result other than Yes leaves the annotations
		// in place.
		if (CONFIRM_DEL_ANNOTATION.equals(evt.getCallBackId())) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.confirmDelAnnotation();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Close callback of the annotation form. The list refreshes only when the form returns
		// "success"; a null or any other return leaves it unchanged.
		if (CALLBACK_ADD_ANNOTATION.equals(actionId)) {
			Object returnData = evt.getReturnData();
			if (returnData!=null) {
				if ("success".equals(returnData.toString())) {
					// 保存成功后刷新页面
					pageRefresh();
				}
			}
		}
	}

	/**
	 * 确认撤销批注
	 */
	private void confirmDelAnnotation() {
		//  1、删除批注表中的数据
		String annotationIds = this.getPageCache().get("annotationIds");
		// An empty cache means delAnnotation never cached ids for this page, so nothing is
		// deleted.
		if (StringUtils.isEmpty(annotationIds)) {
			this.getView().showErrorNotification(ResManager.loadKDString("撤销失败。", "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin"));
			return;
		}
		List<Long> ids = SerializationUtils.fromJsonStringToList(annotationIds, Long.class);
		// The deletion and the report updates share one transaction. Any exception marks it for
		// rollback, so both are undone together.
		try (TXHandle required = TX.required("delAnnotationInfo")) {
			try {
				int i = examineCheckReportService.delAnnotationInfoV1(ids);
				// delAnnotationInfoV1 returns a count; zero counts as failure, and then the
				// reports are not updated.
				if (i > 0) {
					this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "AnalysisCanvasDesignPlugin_12", "epm-eb-formplugin"));
					//  2、更新勾稽报告表中对应状态字段
					updateExamineCheckReport(ids);
					// 3、页面刷新
					pageRefresh();
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("撤销失败。", "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin"));
				}
			} catch (Exception ex) {
				log.error("撤销失败：" + ex);
				required.markRollback();
				this.getView().showErrorNotification(ResManager.loadKDString("撤销失败。", "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin"));
			}
		}
	}

	private void pageRefresh() {
		BillList billList = this.getControl(ExamineReportNewListPlugin.BILLLISTKEY);
		billList.clearSelection();
		billList.refresh();
	}

	/**
	 * 清除勾稽检查报告上的批注并更新其状态
	 */
	private void updateExamineCheckReport(List<Long> annotationIds) {
		// A selection must still exist, but the reports updated are found by annotation id, not by
		// the selected rows.
		List<Long> selectIds = getSelectIds();
		if (CollectionUtils.isEmpty(selectIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
			return;
		}
		QFilter qFilter1 = new QFilter("annotation", "in", annotationIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_examine_result_report", "id", qFilter1.toArray());
		if (query == null || query.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
			return;
		}
		List<Long> ids = query.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
		// Full objects are loaded because status and examine.checkinfluence must be read, changed
		// and saved.
		DynamicObject[] examineCheckReports = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("eb_examine_result_report"));
		for (DynamicObject dynamicObject : examineCheckReports) {
			// The annotation is cleared first, then the status is reset. All reports are saved in
			// a single call after the loop.
			dynamicObject.set("annotation", null);
			updateExamineReportStatus(dynamicObject);
		}
		SaveServiceHelper.save(examineCheckReports);
	}

	/**
	 * 更新勾稽检查报告状态
	 */
	private void updateExamineReportStatus(DynamicObject dynamicObject) {
		// Only reports in annotation status change: POSTIL influence goes back to
		// NoPassCanAnnotation and HINT influence to NoPassIgnore. Any other combination keeps its
		// status.
		if (ExamineBehaviorEnum.POSTIL.getValue().equals(dynamicObject.getString("examine.checkinfluence")) &&
				dynamicObject.getInt("status") == ExamineCheckResultEnum.Annotation.getIndex()) {
			dynamicObject.set("status", ExamineCheckResultEnum.NoPassCanAnnotation.getIndex());
		}
		if (ExamineBehaviorEnum.HINT.getValue().equals(dynamicObject.getString("examine.checkinfluence")) &&
				dynamicObject.getInt("status") == ExamineCheckResultEnum.Annotation.getIndex()) {
			dynamicObject.set("status", ExamineCheckResultEnum.NoPassIgnore.getIndex());
		}
	}

	/**
	 * 添加批注
	 */
	private void addAnnotation() {
		// 只可选择不通过状态的勾稽报告，打开批注单进行填写
		List<Long> selectIds = getSelectIds();
		if (CollectionUtils.isEmpty(selectIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
			return;
		}
		QFilter qFilter = new QFilter("id", "in", selectIds);
		// Each selected report must be in one of three not-passed statuses and have POSTIL check
		// influence. The first report that fails either rule stops the action with a tip.
		DynamicObjectCollection reports = QueryServiceHelper.query("eb_examine_result_report", "id,examine.id,examine.checkinfluence,reportprocess,status,annotation", qFilter.toArray());
		for (DynamicObject dynamicObject : reports) {
			int status = dynamicObject.getInt("status");
			if (
					status != ExamineCheckResultEnum.NoPass.getIndex() &&
							status != ExamineCheckResultEnum.NoPassCanAnnotation.getIndex() &&
							status != ExamineCheckResultEnum.NoPassIgnore.getIndex()
			) {
				this.getView().showTipNotification(ResManager.loadKDString("仅可选择【不通过】状态记录，请检查。", "ExamineCheckReportPlugin_15", "epm-eb-formplugin"));
				return;
			}
			String checkinfluence = dynamicObject.getString("examine.checkinfluence");
			if (!ExamineBehaviorEnum.POSTIL.getValue().equals(checkinfluence)) {
				this.getView().showTipNotification(
						ResManager.loadResFormat("仅可选择校验影响为“%1”的记录进行勾稽批注", "ExamineCheckReportPlugin_17", "epm-eb-formplugin", ExamineBehaviorEnum.POSTIL.getAlias())
				);
				return;
			}
		}
		// An annotation id of 0 counts as no annotation.
		Set<Long> annotations = reports.stream().filter(x -> x.getLong("annotation") != 0).map(x -> x.getLong("annotation")).collect(Collectors.toSet());
		Set<Long> reportProcessIds = reports.stream().map(x -> x.getLong("reportprocess")).collect(Collectors.toSet());
		// 勾稽互斥检查
		DynamicObjectCollection mutualRecords = QueryServiceHelper.query("eb_exannotation_mutual", "annotation_user.id,annotation_user.name,createdate",
				new QFilter("annotation_process", "in", reportProcessIds).toArray());
		// Throws when another user holds a recent exclusion record on the same report processes,
		// which aborts the action before the form opens.
		this.checkMutualRecords(mutualRecords);

		// A single already-annotated report blocks the whole selection.
		if (CollectionUtils.isNotEmpty(annotations)) {
			// 已存在批注信息的记录不再批注，给出提示
			this.getView().showTipNotification(ResManager.loadKDString("存在已批注信息记录，请检查。", "ExamineCheckReportPlugin_16", "epm-eb-formplugin"));
		} else {
			// 打开单据
			this.openAnnotationPage(null, reports, reportProcessIds);
		}
	}

	/**
	 * 勾稽互斥检查记录
	 */
	private void checkMutualRecords(DynamicObjectCollection mutualRecords) {
		if (mutualRecords == null)
			return;
		// Records owned by the current user are skipped. Another user's record blocks only if it
		// is less than an hour old: created 59 minutes ago gives 3,540,000 ms, which is below
		// 3,600,000 and throws, while 61 minutes passes.
		for (DynamicObject mutualRecord : mutualRecords) {
			// 如果互斥记录不是自己的记录并且记录生成时间距离现在不超过1小时，则上报异常
			if (this.getUserId() != mutualRecord.getLong("annotation_user.id")) {
				long currentDateTime = System.currentTimeMillis();
				long createDateTime = mutualRecord.getDate("createdate").getTime();
				//60000 * 60
				if (currentDateTime - createDateTime < 3600_000L) {
					throw new KDBizException(
							ResManager.loadResFormat("%1用户正在编制当前报告的批注信息，请稍后再试。", "ExamineCheckReportPlugin_14", "epm-eb-formplugin",
									mutualRecord.getString("annotation_user.name"))
					);
				}
			}
		}
	}

	/**
	 * 打开单据
	 */
	private void openAnnotationPage(DynamicObject annotation, List<DynamicObject> reports, Set<Long> reportProcessIds) {
		// The page id is built from the annotation form id and this view's page id.
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setPageId("eb_examine_annotatio_v1" + "_" + this.getView().getPageId() + "_");
		showParameter.setFormId("eb_examine_annotatio_v1");
		// When the modal form closes, control returns to closedCallBack under
		// CALLBACK_ADD_ANNOTATION.
		showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADD_ANNOTATION));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		// addAnnotation always passes null, so only the new-record branch is reached from this
		// class. The edit branch allows editing only when the current user is the annotation's
		// modifier and no process has status "3" or "5"; otherwise the form opens read-only.
		if (annotation != null) {
			// 修改 --> 详情页面
			showParameter.setPkId(annotation.getLong("id"));
			// 1、批注人才可修改批注； 2、报告是已提交、已审核状态则不允许修改批注
			boolean isAnnotationCreator = IDUtils.equals(annotation.getLong("modifier.id"), this.getUserId());
			boolean checkReportProcessStatus = this.checkReportProcessStatus(reportProcessIds);
			// 看状态，是否能编辑
			showParameter.setStatus(isAnnotationCreator && !checkReportProcessStatus ? OperationStatus.EDIT : OperationStatus.VIEW);
		} else {
			// 新增 --> 传入勾稽检查报告, status = addnew
			showParameter.setCustomParam(MODEL, this.getModelId());
			// The selected report rows are serialized to Base64 and passed together with the model
			// id, so the new annotation form receives them.
			showParameter.setCustomParam("examineReport", SerializationUtils.serializeToBase64(reports));
			showParameter.setStatus(OperationStatus.ADDNEW);
		}
		this.getView().showForm(showParameter);
	}

	/**
	 * 判断报表处理过程的状态
	 * @return true-已提交或已审核
	 */
	private boolean checkReportProcessStatus(Set<Long> reportProcessIds) {
		// When no matching process row exists, the loop does not run and the method returns false.
		QFilter qFilter = new QFilter("id", "in", reportProcessIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "status", qFilter.toArray());
		if (query == null) {
			throw new KDBizException(ResManager.loadKDString("当前报表实例不存在。", "ExamineCheckReportPlugin_11", "epm-eb-formplugin"));
		}
		for (DynamicObject object : query) {
			String status = object.getString("status");
			// Returns true as soon as any process has status "3" or "5".
			if ("3".equals(status) || "5".equals(status)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows the same rules as checkAnnotationPerm, with a fixed export permission item id.
	 */
	private void checkExportPerm() {
		Long modelId = getModelId();
		Long userId = UserUtils.getUserId();
		// 先判断管理员
		if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) return;

		// 先要判断是不是报表入口，之后再判断权限
		if(ProcessTypeEnum.REPORT == getProcessType() ){
			String entityId = isNewEbForm() ? "eb_rptpreparation_nbg" : "bgm_rptpreparation";
			boolean checkRes = checkItemPermission(userId, modelId, getBizAppId(), entityId, "2X8BI29NPEZC") != 0;
			if (!checkRes) {
				throw new KDBizException(ResManager.loadKDString("您没有报表编制的的勾稽报告引出操作权限。", "", "epm-eb-formplugin"));
			}
		}
	}

	private void exportData() {
		List<Long> selectIds = getSelectIds();
		if (CollectionUtils.isEmpty(selectIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少选中一条数据。", "AnalyseReportTemplateListPlugin_9", "epm-eb-formplugin"));
			return;
		}
		// Between 1 and 100 selected reports are exported; 101 or more are rejected with a tip.
		if (selectIds.size() > 100) {
			this.getView().showTipNotification(ResManager.loadKDString("最多导出100条勾稽检查报告。", "", "epm-eb-formplugin"));
			return;
		}
		// 勾稽检查报告导出
		ExamineCheckReportExportPlugin.getInstance().exportDataByReportIdsNew(this.getView(), selectIds, this.getModelId());
	}

	/**
	 * On first use, the condition is copied from the form parameter into the page cache. When the
	 * map has no processType, REPORT is returned.
	 */
	private ProcessTypeEnum getProcessType() {
		String cache = getPageCache().get("formCondition");
		if (cache == null) {
			cache = (String) getFormCustomParam("formCondition");
			getPageCache().put("formCondition", cache);
		}
		Map<String, Object> condition = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(cache);
		Object processType = condition.get("processType");
		if (processType != null) {
			return ProcessTypeEnum.getProcessTypeByNumber(processType.toString());
		}
		return ProcessTypeEnum.REPORT;
	}

	@Override
	public void expandClick(ListExpandEvent e) {
		super.expandClick(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only the status column acts, by expanding the clicked row through expandClick. The event
		// is cancelled for every field, so the default link action never runs.
		super.billListHyperLinkClick(args);
		String fieldName = args.getFieldName();
		switch (fieldName) {
		case "status":
			HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
			int rowIndex = hyperLinkClickEvent.getRowIndex();
			BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
			Object focusRowPkId = list.getFocusRowPkId();
			this.expandClick(new ListExpandEvent(ExamineReportNewListPlugin.BILLLISTKEY, focusRowPkId, rowIndex));
			break;
		}
		args.setCancel(true);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Appends to the list's own filter list each time the query is built.
		List<QFilter> qFilters = e.getQFilters();
		qFilters.addAll(this.formParamFilter());
		qFilters.add(this.modelFilter());
	}

	/**
	 * 根据页面传入的条件构建列表过滤
	 */
	private List<QFilter> formParamFilter() {
		// Reads the condition lazily, the same way getProcessType does.
		String cache = getPageCache().get("formCondition");
		if (cache == null) {
			cache = (String) getFormCustomParam("formCondition");
			getPageCache().put("formCondition", cache);
		}
		Map<String, Object> condition = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(cache);
		// 仅查询对应业务类型的数据
		List<QFilter> qFilters = new ArrayList<>(10);
		// 模型
		Object model = condition.get(MODEL);
		if (model != null) {
			// Writes model and bizModelId from the condition into the page cache, so getModelId
			// and the F7 filters use those values after this runs.
			getPageCache().put(MODEL, model.toString());
		}

		Object bizModelId = condition.get("bizModelId");
		if (bizModelId != null) {
			getPageCache().put("bizModelId", bizModelId.toString());
		}

		// 流程
		Object processId = condition.get("processId");
		Object processType = condition.get("processType");
		// With a processType, the list filters on its index. APPLY filters applybill by processId,
		// and every other type filters reportprocess. processId is a JSON array of longs: with a
		// REPORT type, "[101,102]" gives reportprocess in (101,102).
		if (processType != null) {
			ProcessTypeEnum processType1 = (ProcessTypeEnum) processType;
			qFilters.add(new QFilter("processtype", "=", String.valueOf(processType1.getIndex())));
			if (ProcessTypeEnum.APPLY.getNumber().equals(processType1.getNumber())) {
				if (processId != null) {
					List<Long> processIds = SerializationUtils.fromJsonStringToList(processId.toString(), Long.class);
					qFilters.add(new QFilter("applybill", "in", processIds));
				}
			} else if (processId != null) {
				List<Long> processIds = SerializationUtils.fromJsonStringToList(processId.toString(), Long.class);
				qFilters.add(new QFilter("reportprocess", "in", processIds));
			}
		} else {
			if (processId != null) {
				List<Long> processIds = SerializationUtils.fromJsonStringToList(processId.toString(), Long.class);
				qFilters.add(new QFilter("reportprocess", "in", processIds));
			}
		}
		// 期间
		Object period = condition.get("period");
		// Period, data type and version are parsed as single longs for equality. Entity and
		// template are passed unchanged to "in".
		if (period != null) {
			qFilters.add(new QFilter("period", "=", Long.parseLong(period.toString())));
		}
		// 数据类型
		Object dataType = condition.get("datatype");
		if (dataType != null) {
			qFilters.add(new QFilter("datatype", "=", Long.parseLong(dataType.toString())));
		}
        // 版本
		Object version = condition.get("version");
		if (version != null) {
			qFilters.add(new QFilter("version", "=", Long.parseLong(version.toString())));
		}
		// 实体
		Object entity = condition.get("entity");
		if (entity != null) {
			qFilters.add(new QFilter("entity", "in", entity));
		}
		// 模板
		Object template = condition.get("template");
		if (template != null) {
			qFilters.add(new QFilter("template", "in", condition.get("template")));
		}

		return qFilters;
	}

	/**
	 * 从父页面将参数信息传过来，需页面刷新
	 */
	public void dealMsg(CommandParam com) {
		// Only "refreshPageData" is handled; other operations are ignored.
		String operation = com.getOperation();
		if ("refreshPageData".equals(operation)) {
			updatePageData(com);
		}
	}

	/**
	 * 根据参数信息更新界面
	 */
	private void updatePageData(CommandParam com) {
		List<Object> param = com.getParam();
		// The first parameter is the new Base64 condition. Replacing the cache makes the next
		// setFilter use it, and the selection is cleared before the refresh.
		if (param.size() < 1) {
			return;
		}
		getPageCache().put("formCondition", (String) param.get(0));

		BillList list = this.getControl(BILLLISTKEY);
		list.clearSelection();
		list.refresh();
	}

	/**
	 * 模型 过滤
	 */
	private QFilter modelFilter() {
		// Filters on the id that getModelId resolves, cached or read from the form.
		return new QFilter(MODEL, "=", this.getModelId());
	}

	@Override
	public Long getModelId() {

		// Checks the page cache first. On a miss it reads KEY_MODEL_ID and caches its string form,
		// which later calls reuse.
		String model_cache = this.getPageCache().get(MODEL);
		if (model_cache != null) {
			return IDUtils.toLong(model_cache);
		} else {

			Object model_param = this.getFormCustomParam("KEY_MODEL_ID");
			this.getPageCache().put(MODEL, String.valueOf(model_param));
			return IDUtils.toLong(model_param);

		}
	}

	@Override
	public IModelCacheHelper getIModelCacheHelper() {
		// Builds or fetches the model cache for the model id that getModelId resolves.
		return ModelCacheContext.getOrCreate(getModelId());
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
	}

	private ReportOrTaskPojo getReportOrTaskPojo() {
		// Reads a JSON string parameter keyed by the class name and stores the parsed pojo in the
		// page cache. Returns null when the parameter is absent.
		String reportOrTaskPojoJsonStringObject = (String) this.getView().getFormShowParameter().getCustomParam(ReportOrTaskPojo.class.getName());
		if (reportOrTaskPojoJsonStringObject != null) {
			ReportOrTaskPojo reportOrTaskPojo = JsonUtils.readValue(reportOrTaskPojoJsonStringObject, ReportOrTaskPojo.class);
			CacheUtils.put(getPageCache(), reportOrTaskPojo);
			return reportOrTaskPojo;
		}
		return null;
	}
}
