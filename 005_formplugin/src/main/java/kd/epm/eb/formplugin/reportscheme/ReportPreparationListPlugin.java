package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
		BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
		IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener,EntryGridBindDataListener, MainPage,
		ApproveBillEditSupport{
    
	private boolean isNeedTabSelect = true;
	protected AbstractReportPlugin abstractReportPlugin = null;
	private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private List<ReportProcess> reportProcessList =new ArrayList<>(16);
	/**
	 * Above this many entities, showing all subordinate reports needs user confirmation.
	 */
	private static final int maxIncludeEntityCount = 1000;
	private TemplateEntityPermHelper templateEntityPermHelper = null;
	private ReportPreparationListHelper reportPreparationListHelper = null;
	/**
	 * LinkedHashMap keeps tree nodes in insertion order.
	 */
	private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<String, TreeNode>(16);
	private Map<String, TreeNode> templateTreeNodesCacheMap = new LinkedHashMap<String, TreeNode>(16);
	private Map<String, TreeNode> templateCataLogTreeNodeCacheMap = new LinkedHashMap<String, TreeNode>(16);
	private Map<Long, Set<Long>> entityIdQuoteInTemplate;
	private TemplateUserQueryResult userTemplatePermDetails = null;
	/**工具栏按键*/
	private static final String[] BTNKEY_STATUS_NOTREJECT = new String[]{"commit",
			"approved", "cancelcommit", "addrow",
			"drillthrough","btn_import_data","btn_export_template","delattachement"
	};

	/**工具栏按键*/
	private static final String[] BTNKEY_STATUS_REJECT = new String[]{"approved",
			"examine_check","currency_convert","addrow",
			"drillthrough","btn_import_data","btn_export_template","delattachement"
	};

	/**记录用户选择时缓存的条件字段*/
	private static final String[] CACHE_PROPERTIES = new String[]{"schemeassign","schemecondition","year","version","datatype"};

	public List<ReportProcess> getReportProcessList() {
		return reportProcessList;
	}

	/**
	 * Created on first use and then reused for the life of this plugin instance.
	 */
	private TemplateEntityPermHelper getTemplateEntityPermHelper() {
		if(templateEntityPermHelper == null){
			templateEntityPermHelper = new TemplateEntityPermHelper();
		}
		return templateEntityPermHelper;
	}
	private ReportPreparationListHelper getReportPreparationListHelper(){
		if (reportPreparationListHelper == null){
			reportPreparationListHelper = new ReportPreparationListHelper();
		}
		return reportPreparationListHelper;
	}
    private Map<String, TreeNode> getOrgTreeNodesCacheMap() {
		return orgTreeNodesCacheMap;
	}
	private void setOrgTreeNodesCacheMap(Map<String, TreeNode> params) {
		this.orgTreeNodesCacheMap = params;
	}
	/**设置数据表树节点缓存*/
	private void setTemplateTreeNodesCacheMap(Map<String, TreeNode> params) {
		this.templateTreeNodesCacheMap = params;
	}
	private Map<String, TreeNode> getTemplateTreeNodesCacheMap() {
		return templateTreeNodesCacheMap;
	}
	public Map<String, TreeNode> getTemplateCataLogTreeNodeCacheMap() {
		return templateCataLogTreeNodeCacheMap;
	}
	public void setTemplateCataLogTreeNodeCacheMap(Map<String, TreeNode> templateCataLogTreeNodeCacheMap) {
		this.templateCataLogTreeNodeCacheMap = templateCataLogTreeNodeCacheMap;
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Restores the checkbox from the per-user page cache before the data is bound.
		this.getModel().setValue("orgallchilden",getOrgAllChildChkValue());
	}

	private boolean isNeedPropertyChange = true;

	@Override
	public void propertyChanged(PropertyChangedArgs e){
		if(!isNeedPropertyChange){
			return;
		}
		super.propertyChanged(e);
		String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object ob = e.getChangeSet()[0].getNewValue();
		if("orgallchilden".equals(key)){
        	Boolean newVal =    (Boolean)e.getChangeSet()[0].getNewValue();
        	Integer totalEntityCount = this.getCurrentEntityCount();
        	// Checking the box with more than maxIncludeEntityCount entities only asks for
        	// confirmation. The cached value is not written here; the showAllReportProcess
        	// callback gets the answer. With 1000 or fewer entities, the value is stored and the
        	// list is refreshed directly.
        	if(newVal){
				if(totalEntityCount > maxIncludeEntityCount){
					getView().showConfirm(ResManager.loadKDString("报表数量过多，勾选后需要较长的加载时间，是否确定显示所有下级报表？",
							"ReportPreparationListPlugin_39", "epm-eb-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showAllReportProcess", this));
				}else {
					this.putOrgAllChildChkValue(true);
					this.reBuildTemplateCatalogTreeBySelOrg();
					this.searchRenderReportList();
				}
			}else {
				this.putOrgAllChildChkValue(false);
				this.reBuildTemplateCatalogTreeBySelOrg();
				this.searchRenderReportList();
			}
		}else if("model".equals(key)){
        	updateModelLables();
			handleExamineReportMsg();
		} else if (ob instanceof DynamicObject
				&& ((DynamicObject)ob).getString("id") != null
				&& BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
			getRptPluginCommonLogic().propertyChanged(e);
		} else if ("schemeassign".equals(key)){
			handleExamineReportMsg();
		} else if (key.startsWith("filter_")) {
			// 过滤条件被清空时刷新报表
            if(ob == null || "".equals(ob)) {
				RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(key);
			}
        }
		Map<String, Long> cacheMap = new HashMap<>(4);
		for (String properties: CACHE_PROPERTIES) {
			Object value = getView().getModel().getValue(properties);
			if (value != null) {
				DynamicObject obj = (DynamicObject) value;
				cacheMap.put(properties, IDUtils.toLong(obj.get("id")));
			}
		}
		// Saves the user's selection only when all five condition fields have a value. If any one
		// is empty, nothing is saved.
		if (cacheMap.size() == CACHE_PROPERTIES.length) {
			// 记录用户上次选择的项
			UserSelectUtils.saveWholeUserSelect(this.getView(), this.getModelId(), cacheMap);
		}
		// Dropped after every handled change so it is built again from the current conditions.
		this.getPageCache().remove("canAddReportProcessMap");
	}

	/**
	 * Sends the current period, version, data type, model and business range to the examine report
	 * list page as a Base64-serialized map, so that page can refresh its data.
	 */
	private void handleExamineReportMsg() {
		Map<String, Object> showCondition = new HashMap<String, Object>(16);
		showCondition.put("period", getPeriodId());
		showCondition.put("version", getVersionId());
		showCondition.put("datatype", getDataTypeId());
		showCondition.put("model", getModelId());
		showCondition.put("bizModelId", getSchemeBizRange());
		CommandParam commandParam = new CommandParam(getView().getEntityId(), "eb_examine_report_list",
				"refreshPageData",new Object[]{SerializationUtils.serializeToBase64(showCondition)});
		this.sendMsg(commandParam);
	}

    public void putOrgAllChildChkValue(Boolean value) {
    	// A null value is stored as "false". A missing or blank entry reads back as FALSE.
    	getPageCache().put(getOrgAllChildCacheKey(), value == null? "false" : value.toString());
    }
    public Boolean getOrgAllChildChkValue() {
    	String s = getPageCache().get(this.getOrgAllChildCacheKey());
    	Boolean.valueOf(s);
		return StringUtils.isBlank(s)? Boolean.FALSE : Boolean.valueOf(s);
	}
    private String getOrgAllChildCacheKey() {
    	// The key includes the current user id, so each user keeps their own checkbox state.
    	return "orgallchilden:" + RequestContext.get().getCurrUserId();
	}
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

		if(AdminModelUtil.checkAdminModeNeedResult(getModelId(),getView())){
			return;
		}

		super.hyperLinkClick(hyperLinkClickEvent);

		// Checked again after the base handling as well as before it. If admin mode needs a result
		// at either point, nothing below runs.
		if(AdminModelUtil.checkAdminModeNeedResult(getModelId(),getView())){
			return;
		}

		Object yearObj = getModel().getValue("year");
		Object versionObj = getModel().getValue("version");
		Object datatypeObj = getModel().getValue("datatype");
		Object schemeObj = getModel().getValue("schemecondition");
		// All four conditions must be chosen before any link on a row is handled.
		if (yearObj == null || versionObj == null || datatypeObj == null || schemeObj == null) {
			getView()
					.showTipNotification(ResManager.loadKDString("请选择条件", "ReportPreparationListPlugin_5", "epm-eb-formplugin", new Object[0]));
			return;
		}

		int rowIndex = hyperLinkClickEvent.getRowIndex();
		String fieldName = hyperLinkClickEvent.getFieldName();
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", rowIndex);

		if (StringUtils.equals("reportname", fieldName)) {
			// A non-empty totalSelect makes a name click act like the batch open toolbar button.
			// Otherwise only the clicked row's process is opened, and the current scheme id is
			// recorded first.
			String totalSelect = this.getPageCache().get("totalSelect");
			if (StringUtils.isNotEmpty(totalSelect)) {
				itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "btn_batchopen", null) );
			}else {
				this.getPageCache().put("current_taskp",String.valueOf(this.getSchemeId()));
				this.getRptPluginCommonLogic().batchOpenReports(Collections.singleton(entryRowEntity.getLong("process.id")));
			}
		} else if (StringUtils.equals(fieldName, "updateuser") || StringUtils.equals(fieldName, "submituser")) {


		} else if (StringUtils.equals(fieldName, "splitbills")) {
			this.getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l",
					this.getView().getFormShowParameter().getFormId());
			EntryGrid entryGrid = (EntryGrid) this.getControl("billlist_entity");
			// Uses the grid's focus row, not the row index from the click event.
			int focusRow = entryGrid.getEntryState().getFocusRow();

			Object processObj = this.getModel().getValue("process",focusRow);
			// Stays 0 when the row has no process. A null or 0 bill id ends the handling with
			// nothing opened.
			long processId = 0;
			if(processObj instanceof DynamicObject){
				processId = ((DynamicObject) processObj).getLong("id");
			}
			Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
			if (billId == null || billId == 0) {
				return;
			}
			Map<Long, Long> approveMap = new HashMap<>(16);
			approveMap.put(processId, billId);
			CentralOptimization.getInstance().openCentralApproveList(this.getView(), this.getModelId(), approveMap,
					this.getPluginName(), true);

		}

	}

	private void setItemvisible(boolean isVisible,String... items){
		this.getView().setVisible(isVisible, items);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		final String name = e.getEventName();
		String key = e.getEventArgs();
		if ("closeTab".equals(name)) {
			getRptPluginCommonLogic().closeTab(key);
			getRptPluginCommonLogic().clearSelect(key);
			// Releases the mutex lock recorded under eb_rpt_mutexkey, so another user can edit the
			// report.
			if (this.isNeedMutexLock()) {
				this.getAppCacheMutexRequestService().releaseMutexLock(
						this.getPageCache().get("eb_rpt_mutexkey"), true);
			}
			CommandParam commandParam = new CommandParam("bgm_rptpreparation",
					"eb_examine_report_sketch",
					"closeTab", new Object[0]);
			this.sendMsg(this.getView(), commandParam);
		} else if ("closeTabs".equals(name)){
			Set<String> keys = new HashSet<>(16);
			// Expects a JSON array of objects with an id. Other items are skipped, and repeated
			// ids collapse in the set.
			Object keys_obj = JSONUtils.parse(key,Object.class);
			if(keys_obj instanceof List){
				List key_list = (List)keys_obj;
				for (Object item: key_list) {
					Object id_obj;
					if(item instanceof Map && (id_obj = ((Map)item).get("id")) != null){
						keys.add(String.valueOf(id_obj));
					}
				}
			}
			// With no usable id, no tab is closed and no lock is released, but the sketch page is
			// still told about closeTabs.
			if(keys.size() > 0) {
				getRptPluginCommonLogic().closeTabs(keys);
				getRptPluginCommonLogic().clearSelects(keys);
				if (this.isNeedMutexLock()) {
					this.getAppCacheMutexRequestService().releaseMutexLock(
							this.getPageCache().get("eb_rpt_mutexkey"), true);
				}
			}
			CommandParam commandParam = new CommandParam("bgm_rptpreparation",
					"eb_examine_report_sketch",
					"closeTabs", new Object[0]);
			this.sendMsg(this.getView(), commandParam);
		} else if (name.startsWith("statusTab")){
			// Only a close click on a modified, savable report asks whether to save. The event is
			// serialized into the page cache under eventMap so it can be replayed after the
			// tabclose confirmation. Every other statusTab event goes straight to the common
			// logic.
			if (this.isModified() && this.canSaveReport() && "statusTabCloseClick".equals(name)) {
				Map<String,String> map = new HashMap<>(3);
				map.put("key",e.getKey());
				map.put("eventName",e.getEventName());
				map.put("eventArgs",e.getEventArgs());
				this.getPageCache().put("eventMap", ObjectSerialUtil.toByteSerialized(map));
				showConfirm( ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),"tabclose");
			} else {
				getRptPluginCommonLogic().tabCustomEvent(e);
			}
		}
	}
	
	private boolean isApproveBill() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Both "1" and "2" count as opened from an approval bill. Any other value, or none, does
		// not.
		if (customParams.get("approveBill") != null
				&& ("1".equals(customParams.get("approveBill"))
						|| "2".equals(customParams.get("approveBill")))) {
			return true;
		}
		return false;
	}
	private boolean isFromRelationGraph(){
		String idstr = (String)this.getView().getFormShowParameter().getCustomParam("relationGraph");
		return StringUtils.isNotEmpty(idstr);
	}
	private boolean isFromExamineCheckReport(){
		String sign = (String)this.getView().getFormShowParameter().getCustomParam("examineExamineReport");
		return StringUtils.isNotEmpty(sign);
	}
	private String getApproveBill() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.get("approveBill") != null) {
			return String.valueOf(customParams.get("approveBill"));
		}
		// Defaults to "2" when the parameter is absent.
		return "2";
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Fields prefixed ebf7_ are handled entirely by the common report logic.
		if (e.getProperty().getName().startsWith("ebf7_")) {
			this.getRptPluginCommonLogic().beforeF7Select(e);
		} else {
			Long modelId = this.getModelId();
			String name = e.getProperty().getName();
			if ("schemeassign".equals(name)) {
				QFilter qFilter = new QFilter("model", "=", modelId);
				e.addCustomQFilter(qFilter);
				e.getFormShowParameter().setCustomParam("model", modelId);
				if (e.getFormShowParameter() instanceof ListShowParameter) {
					ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
					// 选中当前下达方案
					listShowParameter.setSelectedRow(this.getCurrentSchemeAssignId());
					listShowParameter.setCaption(ResManager.loadKDString("下达方案列表", "ReportPreparationListPlugin_43", "epm-eb-formplugin", new Object[0]));
				}
			}
			else if ("schemecondition".equals(name)) {
				// 查询模型下下达记录引用的所有方案
				QFilter assignFilter = new QFilter("model", "=", modelId);
				// Limits the scheme list to schemes referenced by this model's assignment records.
				DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign", "id, scheme", assignFilter.toArray());
				List schemeIdList = assignList.stream().map(dyObj -> dyObj.getLong("scheme")).collect(Collectors.toList());
				QFilter filter = new QFilter("model", "=", modelId);
				filter.and("id", "in", schemeIdList);
				e.addCustomQFilter(filter);
				e.getFormShowParameter().setCustomParam("model", modelId);
			} else {
				String dimNumber = NewF7Utils.getDimNumber(name);
				// 周期对应维度是Year时，换成默认的业务期间
				if (SysDimensionEnum.Year.getNumber().equals(dimNumber) && "year".equals(name)) {
					dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
				}
				// The year field always picks from the BudgetPeriod dimension, whatever
				// getDimNumber returns.
				if (StringUtils.equals("year", name)) {
					dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
				}
				MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
						ListSelectedRow.class.getName());
				if ("year".equals(name)) {
					f7Param.setCanSelectRoot(false);// 周期不能选根节点
				}
				// Data type and version allow only leaf members, limited to the scheme's business
				// range.
				if ("datatype".equals(name) || "version".equals(name)) {
					f7Param.setOnlySelLeaf(true);
					f7Param.setBusModelId(this.getSchemeBizRange());

				}
				NewF7Utils.openF7(e, f7Param);
			}
		}
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// For the spread F7, the dimension number is read from the page cache, not taken from the
		// control key.
		if (controlKey.equals("spreadf7")) {
			return this.getPageCache().get("spreadf7_dimNumber");
		} else {
			return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
		// 维度选择
		List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
		// Dimension F7 fields only update the attachment button. It is enabled when the report
		// process status check passes or a template attachment exists for the current page
		// members.
		if (f7Keys.contains(name)){
			this.getView().setEnable(checkReportProcessStatus() || this.getReportProcessPlugin().getAttachementPk(this.getModelId(), this.getCurrentReportProcessId(), this.getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null,new String[]{"btn_attachement"});
			return;
		}

		switch (name){
		case "schemeassign":
		{
			//改变下达
			isNeedPropertyChange = false;
			this.getModel().setValue("orgallchilden",false);
			this.putOrgAllChildChkValue(false);
			isNeedPropertyChange = true;

			// isNeedTabSelect stays false while the org tab is activated in code and the page is
			// reloaded, and is restored at the end of this case. The page cache key currentTab is
			// set to orgtab for the reload and cleared to an empty string afterwards.
			isNeedTabSelect = false;
			Tab lefttab = this.getControl("lefttab");
			lefttab.activeTab("orgtab");
			this.getPageCache().put("currentTab", "orgtab");
			loadF7BySchemeAssign(afterF7SelectEvent);
			this.clearSelectCache();
			initPageData(true, true);
			this.getRptPluginCommonLogic().clearTabManager();
			isNeedTabSelect = true;
			this.getPageCache().put("currentTab", "");
			break;
		}
		default:
			break;
		}
	}

}
