package kd.epm.eb.budget.formplugin.report;
import com.google.common.collect.HashBasedTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.view.FilterView;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.IDimMember;

import org.apache.commons.collections4.CollectionUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener{

	private static Log loger = LogFactory.getLog(AbstractMultiReportPlugin.class);

	private static String CALLBACK_DELETE_ATTACHEMENT = "callback_delete_attachement";

	/**
	 * True if any page dimension uses the period member tree. Null or empty page dimensions give
	 * false.
	 */
	private boolean periodInPage(){
		List<PageDimensionEntry> pageDimensionEntries  = getTemplateModel().getPageDimensionEntries();
		if(CollectionUtils.isEmpty(pageDimensionEntries))
			return false;
		boolean result  = false;
		for(PageDimensionEntry pageDimensionEntry : pageDimensionEntries){
			String dataEntityNumber = pageDimensionEntry.getDimension().getDataEntityNumber();
			if(dataEntityNumber.equals(SysDimensionEnum.Period.getMemberTreemodel())){
				result  = true;
			}
		}
		return result;
	}


	/**
	 * 前端框列表期间过滤
	 */
	private void buildPeriodFilter(ListShowParameter param, String beginTime, String endTime, String ctrlKey) {
		// 判断year模型中有没有年字段
		if(!getModel().getDataEntity().containsProperty("epm_yearmembertree_id")) return;
		DynamicObject yearObj = queryDynamic("epm_yearmembertree", getModel().getDataEntity().get("epm_yearmembertree_id"));
		if (null != yearObj) {
			String yearNumber = yearObj.getString("number");
			Set<Long> startIds = new HashSet<Long>(16);
			if (StringUtils.isNotEmpty(beginTime) && StringUtils.isNotEmpty(yearNumber)) {
				// Times are expected as "<year>/<period number>". A value without a "/" or from a
				// different year adds no lower bound.
				String [] split = beginTime.split("/");
				if (split.length > 1) {
					DynamicObjectCollection obj = queryPeriodDynamic(ctrlKey);
					if (split[0].equals(yearNumber) && obj != null && obj.size() > 0) {
						DynamicObject dynamicObject = obj.stream().filter(x -> x.get("number").equals(split[1])).findFirst().orElse(null);
						if (null != dynamicObject) {
							// Lower bound: every period whose expmonth is at or after the expmonth
							// of the named period.
							startIds = obj.stream().filter(x -> x.getInt("expmonth") >= dynamicObject.getInt("expmonth")).map(x -> x.getLong("id")).collect(Collectors.toSet());
						}
					}
				}
			}
			Set<Long> endIds = new HashSet<Long>(16);
			if (StringUtils.isNotEmpty(endTime) && StringUtils.isNotEmpty(yearNumber)) {
				String [] split = endTime.split("/");
				if (split.length > 1) {
					DynamicObjectCollection obj = queryPeriodDynamic(ctrlKey);
					if (split[0].equals(yearNumber) && obj != null && obj.size() > 0) {
						DynamicObject dynamicObject = obj.stream().filter(x -> x.get("number").equals(split[1])).findFirst().orElse(null);
						if (null != dynamicObject) {
							// Upper bound: every period whose effmonth is at or before the
							// effmonth of the named period.
							endIds = obj.stream().filter(x -> x.getInt("effmonth") <= dynamicObject.getInt("effmonth")).map(x -> x.getLong("id")).collect(Collectors.toSet());
						}
					}
				}
			}
			// With both bounds the filter uses their intersection, even when that leaves no ids.
			// With neither bound no filter is added and all periods are listed.
			if (CollectionUtils.isNotEmpty(startIds) && CollectionUtils.isNotEmpty(endIds)) {
				startIds.retainAll(endIds);
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", startIds));
			}else if(CollectionUtils.isNotEmpty(startIds)){
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", startIds));
			}else if(CollectionUtils.isNotEmpty(endIds)){
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", endIds));
			}
		}
	}



	@Override
	public void click(EventObject evt) {
		String itemKey = ((Button)evt.getSource()).getKey();
		switch (itemKey){
		case "show_more":
			getView().setVisible(true, "morefieldsetpanel","show_less");
			getView().setVisible(false, "show_more");
			// The expanded state is cached so it can be restored when the page is rebuilt.
			cacheTrueOrFalseFlag("has_display_more",true);
			break;
		case "show_less":
			getView().setVisible(false, "morefieldsetpanel","show_less");
			getView().setVisible(true, "show_more");
			cacheTrueOrFalseFlag("has_display_more",false);
			break;
		default:
			break;
		}
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// The spans close right after tagging, so they record the click but do not time the
		// handling below.
		try(MemSpanTrace span = MemSpanTrace.create("bg_event_" + itemKey, "itemClick");
				TraceSpan ts = Tracer.create("bg_event_" + itemKey, "itemClick")) {
			ts.addTag("itemClick", itemKey);
		}
		switch (itemKey) {
			case "btn_save":
				String tasktype = this.getPageCache().get("tasktype");
				if("5".equals(tasktype)) {
					this.actionSaveNotFin();
				}else {
					this.syncDataAndSave();
				}
				// 回调保存后样式
				callBackControlSpreadStyle(null);
				break;
			case "export_new":
			case "export":
				Map<String, Object> map = new HashMap<>();
				map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), getTemplateModel().getName());
				// 初始化导出
				SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), "report", map);
				// The export is logged once the client export is invoked; the log does not confirm
				// the file was produced.
				String opName = ResManager.loadKDString("导出数据", "AbstractMultiReportPlugin_126", "epm-eb-budget", new Object[0]);
				String opDescription = ResManager.loadResFormat("文件名称：%1", "AbstractMultiReportPlugin_127", "epm-eb-budget", new Object[]{getTemplateModel().getName()});
				OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId(), opName, opDescription);
				break;
			case "btn_unit0":
			case "btn_unit3":
			case "btn_unit4":
			case "btn_unit6":
			case "btn_unit8":
				// "btn_unit" is 8 characters, so the suffix is the unit digit: "btn_unit6" gives
				// 6.
				int newUnitSize = Integer.parseInt(itemKey.substring(8));
				int oldUnitSize = getReportUnitInfo();
				// Selecting the current unit changes nothing and skips caching.
				if (newUnitSize == oldUnitSize)
					return;
				getEffectiveSheet().putUserObject("dataunit", newUnitSize);

				changeDataUnitDisplay();

				// 先记录下 oldunitsize,并触发invokeUnitChangeEvent
				if(!getTemplateModel().isSaveByDim()){
					Map<String,String> cache =new HashMap<>(2);
					cache.put("oldunitsize", oldUnitSize + "");
					getPageCache().put(cache);
					invokeUnitChangeEvent();
					cacheSpreadModel();
					return;
				}

				// When saving by dimension, values are updated directly, with no client round
				// trip.
				updateClientValuesWhenUnitChange();
				cacheSpreadModel();
				break;
			case "currentexport":
				this.exporttemplate(false);
				break;
			case "batchexport":
				this.exporttemplate(true);
				break;
			case "ebimport":
				this.importData();
				break;
			case "btn_refresh":
				refresh();
				break;
			case "btn_allclean":
				actionAllClean();
				break;
			case "btn_attachement":
				showAttachementForm();
				break;
			case "delattachement":
				showConfirm(ResManager.loadKDString("删除后附件将无法恢复，请确认","BgTaskExecutePlugin_68","epm-eb-formplugin",new Object[0]), CALLBACK_DELETE_ATTACHEMENT);
				break;
		}

	}

	protected void showAttachementForm() {
		Object reportId = getCurrentReportTabInfo().getReportId();
		// A report with no id yet, or id "0", is saved instead of opening the form. The
		// "attachment_saved" flag marks that this save came from the attachment button.
		if(reportId == null || "0".equals(reportId.toString())){
			String tasktype = this.getPageCache().get("tasktype");
			if("5".equals(tasktype)) {
				this.actionSaveNotFin();
			}else {
				this.syncDataAndSave();
			}
			getPageCache().put("attachment_saved","1");
		}else {
			String pageMembersKey = getPageMembersKey();

			BaseShowParameter showParam = new BaseShowParameter();
			showParam.getOpenStyle().setShowType(ShowType.Modal);
			showParam.setFormId("eb_reportattachment_copy");
			long templateId = getTemplateId();

			Map<String,Object> params = new HashMap<>(8);
			params.put("modelId",getModelId());
			params.put("templateId",templateId);
			params.put("membersKey", pageMembersKey);
			params.put("type", AttachementTypeEnum.TEMPLATE.getValue());
			// 报表任务id
			params.put("taskproid", reportId);
			showParam.setCustomParams(params);
			showParam.setStatus(canEditAttachment(showParam, templateId, pageMembersKey));

			CloseCallBack closeCallBack = new CloseCallBack(this, "callback_upload_attchement");
			showParam.setCloseCallBack(closeCallBack);
			showParam.setCaption(ResManager.loadKDString("附注及附件", "AbstractMultiReportPlugin_123", "epm-eb-budget", new Object[0]));
			getView().showForm(showParam);
		}

	}

	protected String getPageMembersKey() {
		FilterView filterView = getSpreadModel().getFilter();
		List<IDimMember> members = filterView.getPageDomain().getAllMembers();
		members.addAll(filterView.getViewPointDomain().getAllMembers()); // 过滤维在视角上

		// 维度排序
		members = members.stream().sorted(Comparator.comparing(mem -> mem.getDimension().getNumber())).collect(Collectors.toList());

		// key
		StringBuilder pageMembersKey = new StringBuilder();
		for (IDimMember member : members) {
			pageMembersKey.append("\"").append(member.getDimension().getNumber()).append("\":\"").append(member.getNumber()).append("\",");
		}

		if (pageMembersKey.length() > 0)
			pageMembersKey.deleteCharAt(pageMembersKey.length() - 1);
		return pageMembersKey.toString();
	}

	private OperationStatus canEditAttachment(BaseShowParameter showParam, long templateId,String memberskey){
		OperationStatus status=OperationStatus.ADDNEW;
		QFilter qf = new QFilter("template", "=", templateId);
		qf.and(new QFilter("model", "=", getModelId()));
		DynamicObject report = QueryServiceHelper.queryOne("eb_reportentity", "reportstatus", qf.toArray());
		if(report!=null){
			QFilter qfs = new QFilter("templateid", "=", templateId);
			qfs.and(new QFilter("modelid", "=", getModelId()));
			// The key carries no wildcards, so this "like" compares against the whole stored key.
			qfs.and("memberskey","like",memberskey);
			qfs.and(new QFilter("type","=",AttachementTypeEnum.TEMPLATE.getValue()));
			DynamicObjectCollection attachments = QueryServiceHelper.query("eb_reportattachment_copy", "id", qfs.toArray());
			if(attachments !=null && !attachments.isEmpty()){
				// Only the first matching attachment is opened for editing.
				showParam.setPkId(((DynamicObject)attachments.get(0)).get("id"));
				status = OperationStatus.EDIT;
			}
		}
		// Committed, read-only or query forms always open in view mode, whether or not an
		// attachment exists.
		if(hasCommitted() || isOnlyReadTemplate() || isReportQueryForm()){
			status = OperationStatus.VIEW;
		}
		return status;
	}

	/**
	 * 获取模型编号
	 */
	public String getMoreModelNumber() {
		QFBuilder qfBuilder = new QFBuilder();
		String qfilter = "name,number";
		qfBuilder.add(new QFilter("id", "=", getModelId()));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
		return dynamicObject.getString("number");
	}

	/**
	 * 导入
	 */
	private void importData(){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_reportdataimport");
		formShowParameter.setCustomParam("modelId", getModelId());
		formShowParameter.setCustomParam("modelNumber", getMoreModelNumber());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		CloseCallBack closeCallBack = new CloseCallBack(this, "import");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	private void exporttemplate(boolean isbatch) {
		FormShowParameter showParameter = new FormShowParameter();
		// Only single-template export is limited to fixed templates and sends the template id and
		// page members. Batch export passes just the model.
		if (!isbatch) {
			StyleContext ctx = getStyleContext(true);
			if (ctx.getTemplate().getTemplateType().intValue() != TemplateTypeEnum.FIX.getType()) {
				getView().showTipNotification(ResManager.loadKDString("暂不支持非固定模板导出", "AbstractMultiReportPlugin_124", "epm-eb-budget", new Object[0]));
				return;
			}
			showParameter.setCaption(ResManager.loadKDString("导出当前模板", "AbstractMultiReportPlugin_125", "epm-eb-budget", new Object[0]));
			showParameter.setCustomParam("templateId", ctx.getTemplate().getId());
			Map<String, Object> pageViewMap = new HashMap<>(16);
			if (getSpreadModel().getFilter().getPageDomain().getAllMembers() != null) {
				for (IDimMember allMember : getSpreadModel().getFilter().getPageDomain().getAllMembers()) {
					Map<String, String> map = new HashMap<>(3);
					map.put("memberName",allMember.getName());
					map.put("memberNumber",allMember.getNumber());
					// Keyed by dimension number; a later member of the same dimension replaces an
					// earlier one.
					pageViewMap.put(allMember.getDimension().getNumber(),map);
				}
			}
			loger.info("pageViewMember:{}",pageViewMap);
			// 页面维度成员
			showParameter.setCustomParam("pageDomain",pageViewMap);
		}
		showParameter.setFormId("eb_moreexport_bg");
		showParameter.setCustomParam("modelId", getModelId());
		showParameter.setCustomParam("type", 0);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		CloseCallBack closeCallBack = new CloseCallBack(this, "moreexport");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	// 请求客户端返回整张表的单元格样式，回调 hadleUnitChangeEvent
	public void invokeUnitChangeEvent() {
		String spreadId = "report";
		List<Object> ranges = new ArrayList<>();
		Map<String, Object> range = new LinkedHashMap<>(2);
		range.put("r", 0);
		range.put("c", 0);
		range.put("rc", getEffectiveSheet().getMaxRowCount());
		range.put("cc", getEffectiveSheet().getMaxColumnCount());
		Map<String, Object> params = new HashMap<>(3);
		ranges.add(range);
		params.put("range", ranges);
		// 回传标识
		params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
		// 方法名
		params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), "hadleUnitChangeEvent");
		// 页索引
		params.put("si", 0);
		List<Object> ls = new ArrayList<>();
		ls.add(params);
		SpreadClientInvoker.invokeGetRangeStylesMethod(this.getClientViewProxy(), spreadId, ls);
	}

	public void hadleUnitChangeEvent(Object obj) {
		HashBasedTable table = HashBasedTable.create();
		// Each element is expected to be a map with "r", "c" and an optional "style" map. Only
		// cells whose formatter is all digits, or starts with "#,#" and ends with "0", are marked
		// for rescaling.
		for (Object o : (ArrayList) obj) {
			Map cell = (Map) o;
			Object styleObj = cell.get("style");
			if (styleObj != null) {
				Object formatter = ((Map) styleObj).get("formatter");
				if (formatter != null) {
					// 记录数值格式的单元格
					if (StringUtils.isNumeric((String) formatter) || (((String) formatter).startsWith("#,#") && ((String) formatter).endsWith("0")))
						table.put(cell.get("r"), cell.get("c"), 0);
				}
			}
		}
		if (obj instanceof List) {
			Sheet activeSheet = getEffectiveSheet();
			List<Map<String, Object>> cellValues = new ArrayList<>();
			int unit = getReportUnitInfo();
			// 记录下切换前的单位
			String oldunitsize = getPageCache().get("oldunitsize");
			int oldUnit = Integer.parseInt(StringUtils.isEmpty(oldunitsize) ? "1" : oldunitsize);
			// Scale factor is 10^(oldUnit - unit); switching from unit 0 to unit 4 gives 10^-4, so
			// 12345 becomes 1.2345, and going back from 4 to 0 multiplies by 10^4. An empty cached
			// old unit is treated as 1.
			BigDecimal powParam = BigDecimal.valueOf(Math.pow(10, (oldUnit - unit)));
			activeSheet.iteratorCells((cell) -> {
				if (table.contains(cell.getRow(), cell.getCol())) {
					Variant value = cell.getVariant();
					if (!value.isNull()) {
						Map<String, Object> e = new HashMap<>(3);
						e.put("r", cell.getRow());
						e.put("c", cell.getCol());
						// Only numeric values are rescaled and written back to the sheet model.
						// Other non-null values in marked cells are resent to the client
						// unchanged.
						if (value.isNumeric()) {
							e.put("v", value.toBigDecimal().multiply(powParam));
							cell.setValue(value.toBigDecimal().multiply(powParam));
						} else {
							e.put("v", value.getValue());
						}
						cellValues.add(e);
					}
				}
			});
			// The model is re-cached only when at least one value was sent to the client.
			if (!cellValues.isEmpty()) {
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
				cacheSpreadModel();
			}
		}
	}
}
