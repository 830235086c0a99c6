/*
 * Opens a report list in approval mode for the reports named in a bill's entry rows. showReport
 * stores the view and model in fields, then getSelectedTplInfo builds the custom parameters from
 * them. Those parameters are the template ids, the report ids read from each row's
 * taskprocessjson, the reports' organizations, the filters of one report, and the organization
 * tree around the bill's header org. showTplReport then shows eb_report_list with those
 * parameters. formView and dataModel are set only in showReport, so the private methods depend on
 * it running first.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.WholeUserSelect;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

/**
 * 显示报表工具类
 *
 */
public class ApproveBillShowRpt {

	/**
	 * Logger shared by the class; doLog adds the LOGINFO prefix to each message it writes.
	 */
	private static final Log log = LogFactory.getLog(ApproveBillShowRpt.class);

	private static final String LOGINFO = "epm_showrpt:";

	private static final String ENTRYENTITY = "entryentity";

	/**
	 * Entry-row field that holds the template reference; its id goes into the approveTempids set.
	 */
	private static final String CON_CTL_TEMPID = "tempid";

	/**
	 * Bill field holding the model reference; its id becomes the modelid parameter and selects the
	 * model cache for the org tree.
	 */
	private static final String CON_MODEL = "modelId";


	/**
	 * Set by showReport before anything else runs; getSelectedTplInfo and showTplReport read these
	 * fields instead of taking parameters.
	 */
	private IFormView formView = null;
	private IDataModel dataModel = null;

	/**
	 * isFromTool picks a new main tab (true) or a modal window (false). If no entry row yields a
	 * report id, the list still opens, but with an empty parameter map.
	 */
	public void showReport(IFormView formView, IDataModel dataModel, boolean isFromTool) {
		this.formView = formView;
		this.dataModel = dataModel;
		Map<String,Object> params = getSelectedTplInfo();
		showTplReport(isFromTool,params);
	}


	/**
	 * 返回选中模板相关信息
	 */
	private Map<String,Object> getSelectedTplInfo(){
		Map<String,Object> returns = new HashMap<>(16);
		DynamicObject billObj = dataModel.getDataEntity(true);
		DynamicObjectCollection docs = billObj.getDynamicObjectCollection(ENTRYENTITY);

		Set<Long> reportIds = new HashSet<>(16);
		Set<Long> tempids = new HashSet<>(16);

		// Each row is expected to reference a template, because getLong is called on it directly;
		// repeated templates or reports across rows collapse into one id in the sets.
		for(DynamicObject doc : docs) {
			DynamicObject template = (DynamicObject) doc.get(CON_CTL_TEMPID);
			tempids.add(template.getLong("id"));
			reportIds.addAll(getReportIds(doc));
		}

		// With no report id, the org, filter and tree lookups are skipped and the caller gets an
		// empty map.
		if (reportIds.size() == 0) {
			return returns;
		}
		// 返回组织信息，和组织树信息(可选择的组织信息)，表头信息如下
		Set<Long> orgids = getOrgIds(reportIds);
		// Filters come only from the first id the HashSet iterator yields, so with several
		// reports, insertion order does not decide which report's model, year, period, scene,
		// currency and version are used.
		WholeUserSelect filterMaps = getFilters(reportIds.iterator().next());
		// 设置 组织
		filterMaps.setOrg(Long.valueOf(((DynamicObject)this.dataModel.getValue("eborgid")).get("id").toString()));
		// 组织树信息
		// 体系id
		Long modelid = (Long)((DynamicObject)dataModel.getValue(CON_MODEL)).get("id");
		// The tree is built from the header org set just above, not from the entry orgs in orgids.
		Set<Long> orgTreeids = getOrgTreeids(modelid,filterMaps.getOrg());

		// Keys read by the opened list form; "used" and "approve" are passed as fixed markers.
		returns.put("modelid",modelid);
		returns.put("approveReportids", reportIds);
		returns.put("approveTempids", tempids);
		returns.put("approveTreeOrgids", orgTreeids);
		returns.put("approveHeadOrgid", filterMaps.getOrg());
		returns.put("approveEntryOrgids", orgids);
		returns.put("approveFilterMaps", filterMaps);
		returns.put("used", "queryreport");
		returns.put("approve", "1");
		return returns;
	}

	/**
	 * 进度处理的orgsid 到 组织树
	 */
	private Set<Long> getOrgTreeids(Long modelid, Long orgid) {
		// Both a missing model cache and a missing entity member stop the flow with a business
		// exception that carries the offending id.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
		if (modelCache == null) {
			throw new KDBizException(ResManager.loadResFormat("该体系id不存在。%1", "ApproveBillShowRpt_1", "epm-eb-formplugin", modelid));
		}
		Member entityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), orgid);
		if (entityMember == null) {
			throw new KDBizException(ResManager.loadResFormat("该组织id不存在。%1", "ApproveBillShowRpt_2", "epm-eb-formplugin", orgid));
		}
		// Children and parents, as returned with the flag true, are merged into one id set; either
		// list may be null and is then skipped.
		List<Member> childrens = modelCache.getChildren(entityMember, true);
		List<Member> parants = modelCache.getParents(entityMember, true);

		Set<Long> returns = new HashSet<>(16);
		if (childrens != null){
			childrens.forEach(e -> returns.add(e.getId()));
		}
		if (parants != null){
			parants.forEach(e -> returns.add(e.getId()));
		}
		return returns;
	}

	// 查询过滤条件
	private WholeUserSelect getFilters(Long reportId) {
		// If no report matches the id, the returned object has no fields set; the caller still
		// sets its org afterwards.
		WholeUserSelect returns = new WholeUserSelect();
		QFBuilder qb = new QFBuilder("id","=",reportId);
		// 方案，年度，版本，组织，场景，币别，期间
		String selectFields = "model.id as fmodelid,fyear.id as ffyid, period.id as fperiodid,scene.id as fsceneid,"
				+ "currency.id as fcurrencyid,entity.id as fentityid,version.id as fversionid";
		DynamicObject conditions = QueryServiceHelper.queryOne("eb_reportentity", selectFields , qb.toArray());
		if (conditions == null) {
			return returns;
		}
		// fentityid is selected but not copied here; the org comes from the bill header in
		// getSelectedTplInfo instead.
		returns.setCurrency(conditions.getLong("fcurrencyid"));
		returns.setModel(conditions.getLong("fmodelid"));
		returns.setPeriod(conditions.getLong("fperiodid"));
		returns.setScene(conditions.getLong("fsceneid"));
		returns.setVersion(conditions.getLong("fversionid"));
		returns.setYear(conditions.getLong("ffyid"));
		return returns;
	}

	// 根据reportid返回组织id
	private Set<Long> getOrgIds(Set<Long> reportIds) {
		Set<Long> returns = new HashSet<>(16);
		if (reportIds == null || reportIds.size() == 0) {
			return returns;
		}
		// One query covers all report ids; reports that share an entity add one id.
		DynamicObjectCollection reports = QueryServiceHelper.query("eb_reportentity", "entity.id as entityid", new QFilter[]{new QFilter("id","in",reportIds)});
		if (reports == null || reports.size() == 0) {
			return returns;
		}
		for (DynamicObject report : reports) {
			returns.add(report.getLong("entityid"));
		}
		return returns;
	}

	// 从分录的taskprocessjson中解析报表id
	private Set<Long> getReportIds(DynamicObject doc) {
		Set<Long> reportIds = new HashSet<>(16);
		// The string is passed to deSerializedBytes and cast to a Set; each element becomes a Long
		// through toString, so "12" and 12L both give 12, and a non-numeric element throws
		// NumberFormatException.
		String taskprocessjson = doc.getString("taskprocessjson");
		if (StringUtils.isEmpty(taskprocessjson)) {
			return reportIds;
		}
		Set<Object> taskProcesss = (Set<Object>)ObjectSerialUtil.deSerializedBytes(taskprocessjson);
		if (taskProcesss != null && taskProcesss.size() > 0) {
			taskProcesss.forEach(e -> reportIds.add(Long.valueOf(e.toString())));
		}
		return reportIds;
	}


	private void doLog(String info) {
		log.info(LOGINFO + info);
	}

	private void showTplReport(boolean isFromToolBar,Map<String,Object> params) {
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.setCustomParams(params);
		formShowParameter.setBillFormId("eb_reportlistentity");
		formShowParameter.setFormId("eb_report_list");
		formShowParameter.setCaption(ResManager.loadKDString("审核任务", "ApproveBillShowRpt_2", "epm-eb-formplugin", new Object[0]));
		if(isFromToolBar) {
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		}else {
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		}

		// Shows from the highest view up to two levels above formView: with a parent and a
		// grandparent, the grandparent is used; with only a parent, the parent is used; with
		// neither, formView itself is used.
		IFormView showView;
		if(formView.getParentView() == null) {
			showView = formView;
		}else {
			if(formView.getParentView().getParentView() == null) {
				showView = formView.getParentView();
			}else {
				showView = formView.getParentView().getParentView(); // 比编辑界面高两级
			}

		}

		showView.showForm(formShowParameter);
		// The form is shown on showView, so formView.sendFormAction(showView) is called to pass
		// showView's actions on through formView.
		formView.sendFormAction(showView);
	}



}
