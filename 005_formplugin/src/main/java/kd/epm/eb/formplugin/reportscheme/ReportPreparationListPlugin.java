/*
 * Drives a report-preparation list page. Once a model and a scheme assignment (scheme, period,
 * version, data type) are chosen, the left organization, template and template-catalog trees
 * decide which report-process rows the paged right grid shows, and opened rows become report tabs
 * loaded through an AbstractReportPlugin and RptPluginCommonLogic. initPageData is the central
 * reload: it clears cached state, fills the entity and template id sets through initTreeData,
 * rebuilds the trees, then renders the grid via initReportProcessList. Most state lives in
 * page-cache keys such as current_report_id and totalSelect. Dialog results return through
 * confirmCallBack and closedCallBack, keyed by callback or action id.
 */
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
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import org.apache.commons.collections4.CollectionUtils;
import com.google.common.collect.Sets;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.TabSelectEvent;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.spread.utils.ReportHelper;
import java.util.Iterator;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.model.utils.UserSelectUtil;
import java.util.Collection;
import java.util.Objects;
import kd.bos.form.control.Control;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import com.google.common.collect.Lists;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheck;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import org.apache.commons.beanutils.BeanMap;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.spread.template.TemplateModelHelper;
import java.util.LinkedList;
import kd.bos.algo.DataSet;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import org.apache.commons.lang3.BooleanUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;

/**
 * This is the list page for report preparation. Switching tabs loads the chosen report and sets
 * which buttons are visible and enabled from its status and its approval state.
 *
 * List plugin for report preparation. It sends message-box answers and closed-form results to the
 * matching handler, keyed by callback or action id.
 *
 * 报表编制
 *
 * Report preparation list plugin. Handles toolbar and list item clicks
 * for report preparation: refresh, commit, approval, export and import actions.
 *
 * List plugin for report preparation. It swaps in a custom entry grid, keeps row selection across
 * pages, and sets up buttons for normal, approval, message-approval and relation-graph entry.
 *
 * List plugin for preparing reports under a scheme. It builds the entity and template trees and
 * returns the paged ids of report-process rows the user can see.
 */
//报表准备界面
@SuppressWarnings({"unchecked", "rawtypes"})
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
		BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
		IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener,EntryGridBindDataListener, MainPage,
		ApproveBillEditSupport{
    
	/**
	 * whether the tab select event needs handling
	 */
	private boolean isNeedTabSelect = true;
	// Spreadsheet engine for the report shown in the selected report tab. initReportPlugin creates
	// it from the cached "current_rpt_type": a FixReportProcess for the fixed template type, a
	// DynamicReportProcess for the dynamic type. getReportProcessPlugin recreates it when it is
	// null or no longer matches the cached type. Code that needs it (save, export filters, examine
	// marks) should go through getReportProcessPlugin rather than read this field directly.
	protected AbstractReportPlugin abstractReportPlugin = null;
	private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private List<ReportProcess> reportProcessList =new ArrayList<>(16);
	// Threshold for the "show all subordinate reports" checkbox. When the selected organization
	// node has more in-scope entities than this, propertyChanged asks for confirmation before
	// loading. For example, a node covering 1200 in-scope entities triggers the confirm; one
	// covering 800 is applied at once.
	private static final int maxIncludeEntityCount = 1000;
	// Created lazily by getTemplateEntityPermHelper. It supplies the template and entity
	// permission sets of a scheme and the template-to-entity range map used when deciding which
	// rows may be listed.
	private TemplateEntityPermHelper templateEntityPermHelper = null;
	// Created lazily by getReportPreparationListHelper. It computes the entity and template
	// scopes, the tree roots and the canAddReportProcess check that gates every listed row.
	private ReportPreparationListHelper reportPreparationListHelper = null;
	/**
	 * LinkedHashMap keeps tree nodes in insertion order.
	 * Keyed by tree node id. The linked map keeps nodes in insertion order.
	 * 组织树类分类缓存
	 */
	private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<String, TreeNode>(16);
	// Node cache for the template tree, keyed by node id, where the id is a catalog or template
	// id. buildTemplateTree fills it and rebuildTemplateTreeNodeCache refills it from the JSON
	// cached under "templatetree". search, searchNext and getLeftTreeNodeIds read it.
	private Map<String, TreeNode> templateTreeNodesCacheMap = new LinkedHashMap<String, TreeNode>(16);
	// Node cache for the template-catalog tree, keyed by catalog id. buildTemplateCatalogTree
	// fills it and rebuildTemplateCataLogTreeNodeCache refills it from the JSON cached under
	// "templatecatalogtree". The "tsearchap" search box and the tsearch previous/next buttons use
	// it.
	private Map<String, TreeNode> templateCataLogTreeNodeCacheMap = new LinkedHashMap<String, TreeNode>(16);
	// Map from a Long key to a set of Long ids. It is filled as a side product of
	// getTemplateTreeIdSet in initTreeData, or lazily through the helper's
	// entityIdQuoteInTemplate. It is then handed unchanged to canAddReportProcess for every
	// candidate row, so it must be ready before any row is checked.
	private Map<Long, Set<Long>> entityIdQuoteInTemplate;
	// Template-permission details for the current template and entity scope. initTreeData fetches
	// them, and queryReportProcessByThreadPool fetches them only while the field is still null.
	// They are passed to every canAddReportProcess call, so rows are checked against the user's
	// template permissions.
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

	// Returns the list field as is. The methods in this class that build report-process lists work
	// on local lists of the same name, which they do not store here.
	public List<ReportProcess> getReportProcessList() {
		return reportProcessList;
	}

	// Lazy creation. The helper is built on first use and then kept for the life of this plugin
	// instance.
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
	// Replaces the whole map rather than merging. buildOrgTree and rebuildOrgTreeCache always pass
	// a freshly built map, so stale nodes from an earlier tree do not survive.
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
		this.getModel().setValue("orgallchilden",getOrgAllChildChkValue());
	}

	// Re-entrancy guard. Code that sets fields programmatically (the checkbox reset in
	// afterF7Select, confirmCallBack and closedCallBack, or clearing the search fields on a model
	// change) sets this to false first. propertyChanged then returns at once, so no tree rebuild,
	// list reload or user-selection save is triggered, and the guard is set back to true right
	// after.
	private boolean isNeedPropertyChange = true;

	@Override
	public void propertyChanged(PropertyChangedArgs e){
		if(!isNeedPropertyChange){
			return;
		}
		super.propertyChanged(e);
		String key = e.getProperty().getName();
        // Only the first entry of the change set is read. Field edits on this page are single-row,
        // so the first new value is the value just entered.
        Object ob = e.getChangeSet()[0].getNewValue();
		if("orgallchilden".equals(key)){
        	Boolean newVal =    (Boolean)e.getChangeSet()[0].getNewValue();
        	// Counts the in-scope entities under the focused organization node, over its whole
        	// range. This count, not the number of report rows, is compared with
        	// maxIncludeEntityCount.
        	Integer totalEntityCount = this.getCurrentEntityCount();
        	if(newVal){
				// Too many entities: the checkbox effect is deferred to the "showAllReportProcess"
				// confirm. On Yes, confirmCallBack stores the flag and reloads; on No it resets
				// the checkbox under the guard. Until then the cached flag keeps its old value.
				if(totalEntityCount > maxIncludeEntityCount){
					getView().showConfirm(ResManager.loadKDString("报表数量过多，勾选后需要较长的加载时间，是否确定显示所有下级报表？",
							"ReportPreparationListPlugin_39", "epm-eb-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showAllReportProcess", this));
				}else {
					// The cached flag is stored before rebuilding, because
					// reBuildTemplateCatalogTreeBySelOrg and getLeftTreeNodeIds read the
					// page-cache flag, not the model value. Swapping these calls would build the
					// tree and list with the old setting.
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
		// Collects ids of the five selection fields (scheme assignment, scheme, year, version,
		// data type). Every field must be a DynamicObject here, since the value is cast without a
		// check.
		Map<String, Long> cacheMap = new HashMap<>(4);
		for (String properties: CACHE_PROPERTIES) {
			Object value = getView().getModel().getValue(properties);
			if (value != null) {
				DynamicObject obj = (DynamicObject) value;
				cacheMap.put(properties, IDUtils.toLong(obj.get("id")));
			}
		}
		// Saved only when all five are filled. For example, with version still empty the map has 4
		// entries, 4 is not 5, and the previous saved choice stays. getDefaultSchemeAssignFilter
		// later reads this saved choice back.
		if (cacheMap.size() == CACHE_PROPERTIES.length) {
			// 记录用户上次选择的项
			UserSelectUtils.saveWholeUserSelect(this.getView(), this.getModelId(), cacheMap);
		}
		// The permission results cached by queryReportProcessByThreadPool depend on the selected
		// scheme and scope, so any field change discards them. They are rebuilt on the next list
		// render.
		this.getPageCache().remove("canAddReportProcessMap");
	}

	private void handleExamineReportMsg() {
		// Packs the current period, version, data type, model and scheme business-range ids into a
		// map. The map is serialized to Base64 and sent as the argument of a "refreshPageData"
		// command to the "eb_examine_report_list" page, so that page reloads for the new
		// conditions.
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
    	// A null value is stored as "false", so getOrgAllChildChkValue always finds a parseable
    	// string after any put.
    	getPageCache().put(getOrgAllChildCacheKey(), value == null? "false" : value.toString());
    }
    public Boolean getOrgAllChildChkValue() {
    	String s = getPageCache().get(this.getOrgAllChildCacheKey());
    	Boolean.valueOf(s);
		// A missing or blank entry means false, so the first visit to the page starts with only
		// the focused organization's own reports.
		return StringUtils.isBlank(s)? Boolean.FALSE : Boolean.valueOf(s);
	}
    private String getOrgAllChildCacheKey() {
    	// The key includes the current user id, for example "orgallchilden:12345", so the flag is
    	// kept per user within this page cache.
    	return "orgallchilden:" + RequestContext.get().getCurrUserId();
	}
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

		if(AdminModelUtil.checkAdminModeNeedResult(getModelId(),getView())){
			return;
		}

		super.hyperLinkClick(hyperLinkClickEvent);

		if(AdminModelUtil.checkAdminModeNeedResult(getModelId(),getView())){
			return;
		}

		Object yearObj = getModel().getValue("year");
		Object versionObj = getModel().getValue("version");
		Object datatypeObj = getModel().getValue("datatype");
		Object schemeObj = getModel().getValue("schemecondition");
		if (yearObj == null || versionObj == null || datatypeObj == null || schemeObj == null) {
			getView()
					.showTipNotification(ResManager.loadKDString("请选择条件", "ReportPreparationListPlugin_5", "epm-eb-formplugin", new Object[0]));
			return;
		}

		int rowIndex = hyperLinkClickEvent.getRowIndex();
		String fieldName = hyperLinkClickEvent.getFieldName();
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", rowIndex);

		if (StringUtils.equals("reportname", fieldName)) {
			// If rows are selected, possibly across several grid pages, clicking a report name
			// opens all of them through the batch-open button handler instead of only the clicked
			// row.
			String totalSelect = this.getPageCache().get("totalSelect");
			if (StringUtils.isNotEmpty(totalSelect)) {
				itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "btn_batchopen", null) );
			}else {
				// The scheme id is cached under "current_taskp" before opening, the same as in the
				// batch-open path. The opened report tabs are given this scheme as their context.
				this.getPageCache().put("current_taskp",String.valueOf(this.getSchemeId()));
				this.getRptPluginCommonLogic().batchOpenReports(Collections.singleton(entryRowEntity.getLong("process.id")));
			}
		} else if (StringUtils.equals(fieldName, "updateuser") || StringUtils.equals(fieldName, "submituser")) {


		} else if (StringUtils.equals(fieldName, "splitbills")) {
			// Viewing the central approve list first goes through the same permission check as the
			// "btn_viewcentralreport_l" toolbar button of this form.
			this.getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l",
					this.getView().getFormShowParameter().getFormId());
			EntryGrid entryGrid = (EntryGrid) this.getControl("billlist_entity");
			// The process is taken from the grid's focus row, not from the event's row index, so
			// the row the grid reports as focused is the one opened.
			int focusRow = entryGrid.getEntryState().getFocusRow();

			Object processObj = this.getModel().getValue("process",focusRow);
			// Stays 0 when the row has no process object. The lookup for 0 then finds no bill, and
			// the method returns without opening anything.
			long processId = 0;
			if(processObj instanceof DynamicObject){
				processId = ((DynamicObject) processObj).getLong("id");
			}
			Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
			// Without a main approve bill linked to the process there is no central list to show.
			// A bill id of 0 is treated the same as null.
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
		// Handles front-end custom events. "closeTab" and "closeTabs" close report tabs, release
		// the edit lock and tell the sketch side panel. Events whose names start with "statusTab"
		// go to the status-tab logic, after a save prompt when needed.
		final String name = e.getEventName();
		String key = e.getEventArgs();
		if ("closeTab".equals(name)) {
			getRptPluginCommonLogic().closeTab(key);
			getRptPluginCommonLogic().clearSelect(key);
			// The edit lock is released under the key cached as "eb_rpt_mutexkey". When
			// isNeedMutexLock is off, no lock was taken, so nothing is released.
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
			// The payload is a JSON list of objects with an "id". For example
			// [{"id":"101"},{"id":"102"}] gives the keys {"101","102"}. Entries that are not maps
			// or have no id are skipped.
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
			// Tabs are closed and the lock released only when at least one id was parsed. The
			// sketch panel still gets a "closeTabs" message either way.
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
			// Only the status-tab close click with unsaved changes that may be saved asks first.
			// The event's key, name and arguments are serialized into "eventMap", so the
			// "tabclose" branch of confirmCallBack can replay the same event after the user
			// answers.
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
		// True only when the "approveBill" custom parameter is "1" or "2". getApproveBill later
		// tells the two apart: "1" is the approve entry and any other value is the message-approve
		// entry.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.get("approveBill") != null
				&& ("1".equals(customParams.get("approveBill"))
						|| "2".equals(customParams.get("approveBill")))) {
			return true;
		}
		return false;
	}
	private boolean isFromRelationGraph(){
		// Opened from a relation graph when the "relationGraph" custom parameter is a non-empty
		// string. In that mode editing and submitting buttons are hidden and saving is refused.
		String idstr = (String)this.getView().getFormShowParameter().getCustomParam("relationGraph");
		return StringUtils.isNotEmpty(idstr);
	}
	private boolean isFromExamineCheckReport(){
		String sign = (String)this.getView().getFormShowParameter().getCustomParam("examineExamineReport");
		return StringUtils.isNotEmpty(sign);
	}
	private String getApproveBill() {
		// Returns "2" when the parameter is absent, so callers that compare with "1" treat a
		// missing value as the message-approve entry.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.get("approveBill") != null) {
			return String.valueOf(customParams.get("approveBill"));
		}
		return "2";
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		if (e.getProperty().getName().startsWith("ebf7_")) {
			this.getRptPluginCommonLogic().beforeF7Select(e);
		} else {
			Long modelId = this.getModelId();
			String name = e.getProperty().getName();
			if ("schemeassign".equals(name)) {
				// Only scheme assignments of the current model are listed, and the current one is
				// preselected so the user sees what is active.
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
				// Lists only schemes that some scheme assignment of this model refers to. For
				// example, if the assignments point to schemes 7 and 9, only those two are offered
				// even when the model has more schemes.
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
				if (StringUtils.equals("year", name)) {
					dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
				}
				MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
						ListSelectedRow.class.getName());
				if ("year".equals(name)) {
					// The period dimension root cannot be chosen, so a concrete period is always
					// selected.
					f7Param.setCanSelectRoot(false);// 周期不能选根节点
				}
				if ("datatype".equals(name) || "version".equals(name)) {
					// Version and data type allow only leaf members, restricted to the business
					// range of the selected scheme, so values outside the scheme's range cannot be
					// chosen.
					f7Param.setOnlySelLeaf(true);
					f7Param.setBusModelId(this.getSchemeBizRange());

				}
				NewF7Utils.openF7(e, f7Param);
			}
		}
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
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
		if (f7Keys.contains(name)){
			this.getView().setEnable(checkReportProcessStatus() || this.getReportProcessPlugin().getAttachementPk(this.getModelId(), this.getCurrentReportProcessId(), this.getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null,new String[]{"btn_attachement"});
			return;
		}

		switch (name){
		// Changing the scheme assignment reloads the whole page. The checkbox is reset under the
		// property guard, the left tab is forced to the organization tab with tab events muted,
		// and "currentTab" is pinned to "orgtab" so getCurrentTab returns it during the reload.
		// Then the fields are loaded, the selection cleared, the trees and list rebuilt, and the
		// open report tabs dropped.
		case "schemeassign":
		{
			//改变下达
			isNeedPropertyChange = false;
			this.getModel().setValue("orgallchilden",false);
			this.putOrgAllChildChkValue(false);
			isNeedPropertyChange = true;

			isNeedTabSelect = false;
			Tab lefttab = this.getControl("lefttab");
			lefttab.activeTab("orgtab");
			this.getPageCache().put("currentTab", "orgtab");
			loadF7BySchemeAssign(afterF7SelectEvent);
			this.clearSelectCache();
			initPageData(true, true);
			this.getRptPluginCommonLogic().clearTabManager();
			isNeedTabSelect = true;
			// The pin is cleared with an empty string, so getCurrentTab falls back to reading the
			// lefttab control from now on.
			this.getPageCache().put("currentTab", "");
			break;
		}
		default:
			break;
		}
	}


    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    private void loadF7BySchemeAssign(AfterF7SelectEvent afterF7SelectEvent){
        // Takes the assignment id from the selected list row, or else from the typed input value.
        // It then copies that assignment's period, version, data type and scheme into the fields,
        // together with the assignment id.
        Long schemeAssignId = null;
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        Object inputValue = afterF7SelectEvent.getInputValue();
        if(listSelectedRow!=null){
            schemeAssignId = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
        }else if(inputValue!=null){
            schemeAssignId =  Long.parseLong(inputValue.toString());
        }
        if(schemeAssignId!=null){
            // An id that no longer exists leaves the fields untouched, so the page keeps its
            // previous conditions.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version",
                    new QFilter[]{new QFilter("id", "=", schemeAssignId)});
            if(dynamicObject!=null){
                Long yearId = dynamicObject.getLong("year");
                Long versionId = dynamicObject.getLong("version");
                Long datatypeId = dynamicObject.getLong("datatype");
                long schemeId = dynamicObject.getLong("scheme");
                setSearchValue(yearId, versionId, datatypeId, schemeId, schemeAssignId);
            }
        }
    }

    private void loadF7ByScheme(AfterF7SelectEvent afterF7SelectEvent){

    }

    /**
     * listener click the tree node
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt)
    {
        Object nodeId = evt.getNodeId();
        TreeView treeView = (TreeView) evt.getSource();
        String key = treeView.getKey();
        if (nodeId instanceof String) {
            if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(),getView())) {
                evt.setCancel(true);
                return;
            }
            treeNodeClick(String.valueOf(nodeId), key);
        }
    }

    private void cacheCurrentSelectedRows(){
        // Adds the grid's currently selected rows to "totalSelect" before the grid is re-rendered
        // for another node. This keeps a cross-page selection. An empty selection leaves the cache
        // as it is.
        MyEntryGridControl control = (MyEntryGridControl) getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        List<Integer> rows = new ArrayList<>(selectRows.length);
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                rows.add(selectRow);
            }
            cacheSelectIds(rows);
        }
    }

    /**
     * focus the given left tree node
     */
    private void focusLeftTreeNode(TreeView treeView, TreeNode node) {
        // Focus set on the catalog tree is not stored as "leftTreeFocusId". That key is the
        // fallback getFocusNodeId uses for the organization and template trees, and the catalog
        // tree has its own filter cache.
        if (node == null || treeView == null) {
            return;
        }
        treeView.focusNode(node);
        String key = treeView.getKey();
        if(!StringUtils.equals("templatecatalogtree",key)){
            this.getPageCache().put("leftTreeFocusId", node.getId());
        }
    }

    /**
     * tree node click event
     * @param nodeId : the clicked node
     * @param key : key of the tree that was clicked
     */
    private void treeNodeClick(String nodeId, String key) {

        if (nodeId == null) {
            return;
        }
        if(!StringUtils.equals("templatecatalogtree",key)){
            this.getPageCache().put("leftTreeFocusId", nodeId);
        }

        // examine report list
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        setExportBtnEnableByNodeId(nodeId);

        setItemvisible(true, "lefttreepanel", "flexpanelap", "splitpanelap2");
        setItemvisible(false, "multrptpanel");
        cacheCurrentSelectedRows();
        if(StringUtils.equals("templatecatalogtree",key)){
            cacheTemplateEntityId(nodeId);
        }
        // Clicking an organization without "all subordinates" narrows the catalog tree to that
        // entity's templates. With a single catalog there is nothing to narrow, so the query is
        // skipped.
        if(StringUtils.equals("orgtree",key)
                && !getOrgAllChildChkValue()
                && hasMultiTemCatalog()){
            reBuildTemplateCatalogTreeBySelOrg();
        }
        searchRenderReportList();
    }

    /**
     * returns true if the model has more than one template catalog
     */
    private boolean hasMultiTemCatalog() {
        // True only when the model has at least two template catalogs. For example, a model with
        // only its root catalog returns false.
        QFilter modelFilter = new QFilter("model","=",this.getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id", new QFilter[]{modelFilter});
        if(query != null && query.size() > 1){
            return true;
        }
        return false;
    }

    private void reBuildTemplateCatalogTreeBySelOrg(){
        // Decides which templates the catalog tree shows. With "all subordinates" off, it uses
        // only templates of the focused entity's report processes (for approve or graph entry, the
        // approved rows of that entity). Otherwise it uses the whole template scope. It then
        // caches their catalogs, rebuilds the tree and drops any catalog filter.
        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
        List<ReportProcess> reportProcessList ;
        if(!getOrgAllChildChkValue()){
            if (!isApproveBill()&&!isFromRelationGraph()){
                reportProcessList = getCurrentEntityAllReportProcessList();
            }
            else {
                reportProcessList = getReportProcessFromApprove(null);
                reportProcessList = reportProcessList.stream().filter(e->e.getEntityId()==getLeftCurrentEntityId()).collect(Collectors.toList());
            }
            if(reportProcessList!=null){
                templateIdSet = reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            }
        }
        if(CollectionUtils.isNotEmpty(templateIdSet)){
            cacheTemplateCataLog(templateIdSet);
        }
        else{
            // An empty template set is cached as a serialized empty set, not left blank.
            // buildTemplateCataNodes then finds a non-empty string and shows only the root
            // catalog, instead of deriving catalogs again from the full template scope.
            String s = SerializationUtils.serializeToBase64(templateIdSet);
            getPageCache().put("templatecatalog", s);
        }
        buildTemplateCatalogTree();
        getPageCache().remove("templateEntityIds");
    }

    private void cacheTemplateEntityId(String nodeId){
        // The node id is a catalog id. The root catalog, numbered "root", removes the filter so
        // every template passes. Any other catalog collects itself and all descendant catalogs
        // from the cached tree, searching up to depth 20. It then caches the ids of templates in
        // those catalogs under "templateEntityIds", which initReportProcessList intersects with
        // the template scope.
        if(StringUtils.isEmpty(nodeId)){
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "eb_templatecatalog");
        if(dynamicObject==null){
            return;
        }
        String number = dynamicObject.getString("number");
        if(StringUtils.equals("root",number)){
            getPageCache().remove("templateEntityIds");
        }
        else{
            Set<Long> catalogIds = new HashSet<>(16);
            String treeString = getPageCache().get("templatecatalogtree");
            if(StringUtils.isNotEmpty(treeString)){
                TreeNode catalogNode = SerializationUtils.fromJsonString(treeString, TreeNode.class);
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                findAllChildren(treeNode,catalogIds);
            }
            DynamicObjectCollection objects = QueryServiceHelper.query("eb_templateentity", "id,templatecatalog",
                    new QFilter("templatecatalog", "in", catalogIds).toArray());
            // When the selected catalogs hold no templates, the method returns before writing, so
            // any earlier cached filter stays in place.
            if(objects.size()==0){
                return;
            }
            Set<Long> ids = objects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }
    }

    private Set<Long> findAllChildren(TreeNode node,Set<Long> ids){
        // Post-order walk that adds every descendant id and then the node's own id. The ids are
        // parsed as longs, so it suits only catalog trees, whose node ids are numeric.
        List<TreeNode> children = node.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            for (TreeNode child : children) {
                findAllChildren(child,ids);
            }
        }
        ids.add(Long.parseLong(node.getId()));
        return ids;
    }

    /**
     * cache template catalog id by templateId
     */
    private void cacheTemplateCataLog(Set<Long> templateIdSet){
        // Stores the distinct catalog ids of the given templates under "templatecatalog", Base64
        // serialized. buildTemplateCataNodes reads them to decide which catalogs appear.
        if(CollectionUtils.isNotEmpty(templateIdSet)){
            DynamicObjectCollection load = QueryServiceHelper.query("eb_templateentity", "templatecatalog.id",
                    new QFilter("id", "in", templateIdSet).toArray());
            if(load.size() > 0 ){
                Set<Long> templatecatalog = load.stream().map(e -> e.getLong("templatecatalog.id")).collect(Collectors.toSet());
                if(CollectionUtils.isNotEmpty(templatecatalog)){
                    String s = SerializationUtils.serializeToBase64(templatecatalog);
                    getPageCache().put("templatecatalog", s);
                }
            }
        }
    }

    /**
     * get business data according to tree node nodeId
     *
     */
    private void searchRenderReportList() {
        // On the organization tab, recomputes the focused node's entity ids (with descendants when
        // the checkbox is on) and saves them to the small local state. The setter is what writes
        // the state to the page cache. Then the grid is rendered.
        if ("orgtab".equalsIgnoreCase(getCurrentTab())) {
            Boolean allChildOrgValue = getOrgAllChildChkValue();
            List<Long> leftTreeNodeIds = getLeftTreeNodeIds(allChildOrgValue);
            getReportPreparationListLocalSmall().setCurrentLeftEntityIds(new HashSet<>(leftTreeNodeIds));
            ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
            this.setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
        }
        renderRightList();
    }

    /**
     * search bar input
     *
     * @param searchEnterEvent : search bar input text
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();

        String lefttab = this.getCurrentTab();
        // the searchBar key
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        // get search text
        String text = searchEnterEvent.getText();

        if (StringUtils.isNotEmpty(text)) {
            // search boxes of the org and template trees
            if (StringUtils.equals("searchap", key) || StringUtils.equals("searchap1", key)) {
                if ("orgtab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getOrgTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    searchTree(text, "orgtree", treeNodesMap);
                } else if ("templatetab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getTemplateTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    searchTree(text, "templatetree", treeNodesMap);
                }
            }
            else if(StringUtils.equals("tsearchap", key)){
                Map<String, TreeNode> treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
                if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                    return;
                }
                searchTree(text, "templatecatalogtree", treeNodesMap);
            }
        } else {
            // An empty search text only shows a tip. Nothing is searched and the stored search
            // result is left unchanged.
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入编码或名称后按回车键。",
                            "ReportSchemeEditPlugin_1", "epm-eb-formplugin"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Drops the dimension relation caches of the current report before the page closes.
        super.beforeClosed(e);
        removeRelationCache();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Set to false while afterF7Select switches the left tab programmatically, so that switch
        // does not reload the list a second time.
        if (!this.isNeedTabSelect) {
            return;
        }
        String tabKey = tabSelectEvent.getTabKey();

        this.setExportBtnEnableByNodeId(this.getFocusNodeId());
        if (!"orgtab".equals(tabKey) && !"templatetab".equals(tabKey)) {
            if (tabKey != null && "reporttab".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
                // Unsaved changes postpone the switch. The target tab key is cached as
                // "pendingSwitchTabKey", and the "tabSelectedCallback" confirm saves or discards
                // before confirmCallBack fires this handler again for that key.
                if (this.isModified() && this.canSaveReport()) {
                    this.getPageCache().put("pendingSwitchTabKey", tabKey);
                    this.showConfirm(
                            ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0",
                                    "epm-eb-formplugin"), "tabSelectedCallback");
                } else {
                    // 记录前一个tab的选择格
                    TabInfo prevSelectedTab = this.getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                    if (prevSelectedTab != null) {
                        // The previous tab's selected cell is remembered so that restoreCellSelect
                        // can put it back when that tab is selected again.
                        this.getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
                    }

                    this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
                    this.getRptPluginCommonLogic().cacheTabManager();
                    this.getRptPluginCommonLogic().cacheLastActiveTab(tabKey);
                    TabInfo tabInfo = this.getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
                    if (tabInfo != null) {
                        // A tab opened from a central bill carries the bill id as a user object.
                        // It is cached as the current approve bill before the status is read.
                        final Object centralBillObj = tabInfo.getUserObject(CentralOptimization.CENTRAL_BILL);
                        if (centralBillObj != null) {
                            this.cacheApproveBillId(ConvertUtils.toLong(centralBillObj));
                        }

                        Object reportProcessObj = tabInfo.getUserObject("reportProcess");
                        if (reportProcessObj instanceof ReportProcess) {
                            ReportProcess reportProcess = (ReportProcess) reportProcessObj;
                            String status;

                            ApproveBillInfo approveBillInfo = getApproveBillInfo();
                            boolean isCentralBill = notEmpty(approveBillInfo) && approveBillInfo.isCentralBill();
                            // Status comes from the approve bill when one is known, otherwise from
                            // the report process itself. For central bills, switch4SubmitBill may
                            // replace it, and the bill id is set on the process.
                            status = isEmpty(approveBillInfo) ? reportProcess.getStatus() : approveBillInfo.getStatus4Rpt();
                            if (isCentralBill) {
                                reportProcess.setApproveBillId(approveBillInfo.getBillId());
                                status = this.switch4SubmitBill(status, reportProcess.getId());
                            }

                            // The edit lock is keyed and processed before loading, so the lock
                            // state is known when the report opens. "current_processid" is set to
                            // the scheme assignment id, and later code reading getProcessId gets
                            // that assignment id.
                            Long schemeAssignId = this.getCurrentSchemeAssignId();
                            Long schemeOrgViewId = this.getSchemeOrgViewId();
                            this.getRptPluginCommonLogic().setAppId();
                            this.cacheMutexKey(reportProcess);
                            this.processMutex();
                            this.getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));
                            this.getPageCache().put("current_processid", String.valueOf(schemeAssignId));
                            reportProcess.setProcessQuote(
                                    new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(),
                                            this.getSchemeId(), schemeAssignId, schemeOrgViewId));
                            // A business error while loading hides the report panels and shows the
                            // message. The button setup below is skipped, so no buttons for a
                            // half-loaded report are shown.
                            try {
                                this.getView().setVisible(true, new String[]{"flexpanelap9", "flexpanelap10"});
                                this.getRptPluginCommonLogic().loadReport(reportProcess);
                            } catch (KDBizException ex) {
                                this.getView().setVisible(false, new String[]{"flexpanelap9", "flexpanelap10"});
                                this.getView().showErrorNotification(ex.getMessage());
                                return;
                            }
                            this.getRptPluginCommonLogic().addContextMenuItems();

                            final Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
                            ApproveBillExistInfo existApproveBillInfo = BgTaskExecuteHelper.getExistApproveBillInfo(reportProcessId, approveBillInfo);
                            // For a non-central report that has no bill yet and is incomplete, the
                            // main approve bill is looked up by dimension. A non-zero bill id
                            // counts as SUBMIT, so the workflow buttons act as if the report had
                            // been submitted.
                            if (!isCentralBill && (existApproveBillInfo == ApproveBillExistInfo.EMPTY && BgTaskStateEnum.INCOMPLETE.getNumber().equals(status))) {
                                final Map<Long, Long> refApproveBillMap = ApproveUtils.getInstance().getProcessRefMainApproveBillIdsByDim(Sets.newHashSet(reportProcessId));
                                final Long approveBillId = refApproveBillMap.getOrDefault(reportProcessId, 0L);
                                if (approveBillId != 0L) {
                                    existApproveBillInfo = ApproveBillExistInfo.SUBMIT;
                                }
                            }
                            this.getRptPluginCommonLogic().workFlowStatusChangedRpt_new(existApproveBillInfo);

                            Long modelId = this.getModelId();
                            // 编辑页失效
                            if (ApproveOptimization.getInstance().isParentEntityInApprove(this.getView(),
                                    this.getTemplateId(), modelId)) {
                                this.getView().setEnable(false, new String[]{"save"});
                            }
                            // The approve-opinion button shows only for the UNDERWAY, COMPLETED
                            // and INCOMPLETE states.
                            this.getView().setVisible(
                                    BgTaskStateEnum.UNDERWAY.getNumber().equals(status) || BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                                            || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status),
                                    new String[]{"btn_approveopinion"});
                            // Attachments stay usable while the bill status allows editing, or
                            // when a template attachment already exists for the current page
                            // members, so it can still be viewed.
                            this.getView().setEnable(this.checkReportProcessStatus()
                                    || getReportProcessPlugin().getAttachementPk(modelId, reportProcess.getId(), this.getReportProcessPlugin().getPageMembersKey(),
                                    AttachementTypeEnum.TEMPLATE.getValue()) != null, new String[]{"btn_attachement"});

                            // A read-only report hides commit and import and disables save and
                            // currency conversion.
                            if (BgTaskStateEnum.READONLY.getNumber().equals(status)) {
                                this.getView().setVisible(false, "commit", "btn_import_data");
                                this.getView().setEnable(false, "save", "currency_convert");
                            }
                            BgTaskExecuteHelper.hideExamineBtn(this.getView(), modelId);
                            // The show/hide empty-rows buttons exist only for dynamic reports.
                            this.getView().setVisible(this.abstractReportPlugin instanceof DynamicReportProcess,
                                    "btn_hideemptyrows", "btn_showemptyrows");

                            boolean isApproveBill = this.getRptPluginCommonLogic().isApproveBill();
                            if (isApproveBill) {
                                this.getView().setVisible(false, new String[]{"btn_auditreview"});
                            } else if (isFromRelationGraph()) {
                                // Relation-graph entry is view-only. Every editing, submitting and
                                // approving button is hidden.
                                getView().setVisible(false, "save", "commit", "cancelcommit", "approved",
                                        "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template",
                                        "btn_attachement", "delattachement", "btn_auditreview");
                                getView().setVisible(false, "approve");
                            } else {
                                this.getView().setVisible(false, new String[]{"btn_auditreview"});
                            }

                            if (!isFromRelationGraph()) {
                                boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
                                // Inside an approve bill, bill status "A" or "C" hides the
                                // BTNKEY_STATUS_NOTREJECT group, and any other status hides the
                                // BTNKEY_STATUS_REJECT group. When the bill cannot be read,
                                // neither group is hidden. The bill id falls back to the one on
                                // the page when the process has none.
                                if (isApproveBill) {
                                    Long approveBill = reportProcess.getApproveBillId();
                                    if (approveBill == null || approveBill == 0) {
                                        approveBill = ApproveOptimization.getInstance().getApproveId(this.getView());
                                    }
                                    DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus",
                                            new QFilter[]{new QFilter("id", "=", approveBill)});


                                    if (bill != null) {
                                        String billStatus = bill.getString("billstatus");
                                        if (StringUtils.equals(billStatus, "A") ||
                                                StringUtils.equals(billStatus, "C")) {
                                            getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
                                        } else {
                                            getView().setVisible(false, BTNKEY_STATUS_REJECT);
                                        }
                                    }

                                    // 流程应用不显示提交
                                    if (fromWfApp) {
                                        getView().setVisible(false, "commit", "cancelcommit");
                                    }

                                    if (isCentralBill) {
                                        getView().setVisible(false, "cancelcommit");
                                    }
                                }

                                // 重新提交，审核，撤回按钮显示
                                RejectStatus processRejectStatus;
                                // The reject status is read from the approve bill info when
                                // present, with an empty RejectStatus when none is found,
                                // otherwise from the process's own bill id. It drives the commit,
                                // save and approve buttons below.
                                if (approveBillInfo != null) {
                                    processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillInfo);
                                    if (processRejectStatus == null) {
                                        processRejectStatus = new RejectStatus();
                                    }
                                } else {
                                    processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), reportProcess.getApproveBillId());
                                }
                                // When the reject status allows editing and the model allows
                                // approve adjustment, save is shown unless the status allows
                                // adjustment, and attachments are enabled.
                                if (processRejectStatus.getCanEdit() && CommonUtils.approveAdjust(modelId)) {
                                    if (!processRejectStatus.getCanAdjust()) {
                                        this.getView().setEnable(true, new String[]{"save"});
                                        this.getView().setVisible(true, new String[]{"save"});
                                    }
                                    getView().setEnable(true, "btn_attachement");
                                }


                                // 如果驳回当前报表节点只能看到一个重新提交按钮
                                if ((!fromWfApp || isFromHasDealPage()) && processRejectStatus.isRejectOnReport() && (processRejectStatus.isReportCurDeal() || processRejectStatus.isSubmitNode())
                                        && ApproveUtils.getInstance().getApproveParam(modelId, "rejectonreport")) {
                                    getView().setVisible(true, "commit");
                                    getView().setVisible(false, "cancelcommit");
                                }
                                if (isFromHasDealPage()) {
                                    getView().setVisible(false, "btn_approve");
                                }
                                // The approve button is for an auditor who is not the submit node
                                // and not in the workflow app. A completed bill shows approve
                                // disabled plus unaudit; otherwise unaudit is hidden and approve
                                // re-enabled.
                                this.getView().setVisible(!fromWfApp && processRejectStatus.isAuditor() && !processRejectStatus.isSubmitNode(), new String[]{"approve"});
                                if (!fromWfApp && existApproveBillInfo == ApproveBillExistInfo.COMPLETED) {
                                    this.getView().setVisible(true, new String[]{"approve"});
                                    this.getView().setEnable(false, new String[]{"approve"});
                                    this.getView().setVisible(true, new String[]{"unaudit"});
                                } else {
                                    this.getView().setVisible(false, new String[]{"unaudit"});
                                    this.getView().setEnable(true, new String[]{"approve"});
                                }
                                log.info("ReportPreparationListPlugin_rejectStatus: " + processRejectStatus.toString());
                            }

                            // When the bill is in process, opening the report records that the
                            // current user has read it.
                            if (this.getRptPluginCommonLogic().isInProcessApproveBill()) {
                                ApproveUtils.getInstance().saveCurApproveBillReadRecord(reportProcess.getApproveBillId(), reportProcess.getId());
                            }

                            // 恢复格的选择
                            this.getRptPluginCommonLogic().restoreCellSelect(tabKey);

                            // 隐藏解锁按钮
                            this.getView().setVisible(false, new String[]{"unlock"});
                            setWeaveVisible();


                            // 单据处于B或E状态时不能导入导出
                            String billStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId(), this.getApproveBillId());

                            if (StringUtils.isNotBlank(billStatus)) {
                                getView().setVisible(!"B".equalsIgnoreCase(billStatus) && !"E".equalsIgnoreCase(billStatus), "btn_import_data",
                                        "btn_export_template");
                            } else {
                                getView().setVisible(true, "btn_import_data",
                                        "btn_export_template");
                            }

                            if (isCentralBill()) {
                                getView().setVisible(false, "btn_import_data",
                                        "btn_export_template");
                                if (ApproveBillStatus.REJECT.getNumber().equals(approveBillInfo.getBillStatus())) {
                                    getView().setVisible(false, new String[]{"approve"});
                                }
                            }

                            // Recalculation is offered only outside central and approve bills, for
                            // an open scheme, when the model enables it, and when the report is
                            // neither under way nor completed.
                            boolean reCalcVisible = !isCentralBill && !isApproveBill &&
                                    !ReportHelper.isRptSchemeClosed(this.getCurrentSchemeAssignId()) &&
                                    CommonUtils.btnReCalcVisible(this.getModelId()) &&
                                    !BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                                    && !BgTaskStateEnum.COMPLETED.getNumber().equals(status);
                            getView().setVisible(reCalcVisible, new String[]{"btn_recalc"});
                        }
                    }
                    // For approve entry this hides the parent page's list panel while a report tab
                    // is shown.
                    this.setParentPageItemVisible(false);
                }

                String json = this.getPageCache().get("currentFloatId");
                // The sketch side panel is told about the newly selected report only when the
                // cached float id differs from the current process id. This avoids re-sending the
                // same report.
                if (!this.getReportProcessPlugin().getProcessId().toString().equals(json)) {
                    // 和侧边栏交互 生成流转示意图
                    CommandParam commandParam =
                            new CommandParam("bgm_rptpreparation", "eb_examine_report_sketch",
                                    "tabSelect", new Object[]{this.getProcessId()});
                    this.sendMsg(this.getView(), commandParam);
                }
            }
        } else {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            // The template tab collapses the left panel of splitcontainerap and clears the catalog
            // filter, because that filter applies only on the organization tab.
            if ("templatetab".equals(tabKey)) {
                splitContainer.hidePanel(SplitDirection.left, true);
                this.getPageCache().put("templateEntityIds", "");
            } else {
                splitContainer.hidePanel(SplitDirection.left, false);
            }

            // Switching the left tab starts a fresh list, so the cross-page selection and the page
            // index are reset.
            this.getPageCache().put("totalSelect", "");
            this.getPageCache().put("currentPageIndex", "");
            if ("templatetab".equals(tabKey) && this.getTemplateTreeNodesCacheMap().size() == 0) {
                // 设置模板树 只需要执行一次
                String hasBuildTemplateTree = this.getPageCache().get("hasBuildTemplateTree");
                // The template tree is built once per page-data load. "hasBuildTemplateTree" is
                // cleared by clearPageCache, so initPageData permits another build.
                if (StringUtils.isBlank(hasBuildTemplateTree)) {
                    this.buildLeftTree();
                    this.getPageCache().put("hasBuildTemplateTree", "true");
                }
                this.searchRenderReportList();
            } else {
                // 刷新左侧列表
                this.searchRenderReportList();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Exit with unsaved, savable changes asks again with "confirmexit". That confirm
                // saves or discards and then closes through the shared save block.
                if (isModified() && canSaveReport()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1",
                                    "epm-eb-formplugin", new Object[0]),
                            "confirmexit");
                } else {
                    removeRelationCache();
                    getView().close();
                }
            }
        } else if ("callback_delete_attachement".equals(callBackId)
                || "callback_delete_cell_attachement".equals(callBackId)) {
            getRptPluginCommonLogic().confirmCallBack(e);
        } else if ("orgcommit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                doOrgCommit();
            }
        } else if ("repeat_confirm".equals(callBackId) || "confirmSort".equals(callBackId)) {
            getReportProcessPlugin().confirmCallBack(e);
        } else if ("showAllReportProcess".equals(callBackId)) {
            // The deferred checkbox choice from propertyChanged. Yes applies it under the guard
            // and reloads the catalog tree and the list; No puts the checkbox back to false
            // without reloading.
            if (MessageBoxResult.Yes == e.getResult()) {
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", true);
                isNeedPropertyChange = true;
                putOrgAllChildChkValue(true);
                reBuildTemplateCatalogTreeBySelOrg();
                // 重载报表
                searchRenderReportList();
            } else {
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", false);
                isNeedPropertyChange = true;
            }
        } else if ("sortInfoConfirm".equals(callBackId)) {
            // The row order was changed before commit. Yes saves through SaveCommand, flagged as a
            // save from the toolbar. No continues with the commit without saving the order.
            if (MessageBoxResult.Yes == e.getResult()) {
                // 确认报表排序
                getView().getPageCache().put("isFromItemClickSave", "true");
                new SaveCommand().execute(this);
            } else {
                handleCommit("commit");
            }
        }

        if ("tabSelectedCallback".equals(callBackId)
                || "confirmexit".equals(callBackId)
                || "btn_close".equals(callBackId)
                || "treepanelswitchrpt".equals(callBackId)
                || "saveTipCallback".equals(callBackId)
                || "itemclose".equals(callBackId)
                || "tabclose".equals(callBackId)) {
            // Yes saves first. For the commit prompt it then continues the commit; otherwise it
            // refreshes the report status and, for a tab switch, selects the pending tab. No
            // clears the modified flag, so the follow-up action below does not ask again.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getReportProcessPlugin().saveReportData();
                if ("saveTipCallback".equals(callBackId)) {
                    handleCommit("commit");
                } else {
                    updateReportStatus();
                    if ("tabSelectedCallback".equals(callBackId)) {
                        String pendingSwitchTabKey = getPageCache().get("pendingSwitchTabKey");
                        if (StringUtils.isNotEmpty(pendingSwitchTabKey)) {
                            getRptPluginCommonLogic().getTabManager().searchTab(pendingSwitchTabKey);
                            getRptPluginCommonLogic().getTabManager().setSelectTabInfo(pendingSwitchTabKey);
                            updateReportTabStatus();

                        }
                    }
                }
            } else {
                getReportProcessPlugin().setModified(false);
            }
            // Runs the action that was waiting, whether the user answered Yes or No.
            switch (callBackId) {
                case "tabSelectedCallback":
                    //切到新页签
                    fireReportTabSelectedEvent(getPageCache().get("pendingSwitchTabKey"));
                    break;
                case "confirmexit":
                    //退出
                    removeRelationCache();
                    getView().close();
                    break;
                case "btn_close":
                    // Closing through the button is turned into a "closeTab" custom event for the
                    // current report id, so it shares the tab-closing path.
                    customEvent(new CustomEventArgs(this, "reporttab", "closeTab", getView().getPageCache().get("current_report_id")));
                    break;
                case "treepanelswitchrpt":
                    if (isCentralBill()) {
                        getView().close();
                    } else {
                        switchShowLeftPanel(true);
                    }
                    break;
                case "saveTipCallback":
                    // 保存提示
                    refreshReport();
                    break;
                case "itemclose":
                    // The pending key is the tab key stored by the close button. For central-list
                    // entry it carries a "!" and bill id suffix.
                    String tabKey1 = getPageCache().get("pendingSwitchTabKey");
                    getRptPluginCommonLogic().closeTab(tabKey1);
                    if (isNeedMutexLock()) {
                        getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
                    }
                    selectRow();
                    getView().getPageCache().remove(getSortInfoKey());
                    removeRelationCache();
                    break;
                case "tabclose":
                    String eventMap = getPageCache().get("eventMap");
                    if (StringUtils.isNotEmpty(eventMap)) {
                        // Replays the status-tab close event saved before the prompt, so the tab
                        // closes after the answer.
                        Map<String, String> eventArgs = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(eventMap);
                        CustomEventArgs customEventArgs = new CustomEventArgs(getView(), eventArgs.get("key"), eventArgs.get("eventName"), eventArgs.get("eventArgs"));
                        getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
                    }
                    break;
                default:
            }
        }

        // View-dimension change prompts come back with ids starting "viewdimchange_" and are
        // handled by the report plugin.
        if (callBackId != null && callBackId.startsWith("viewdimchange_")) {
            getReportProcessPlugin().confirmCallBack(e);
        }
        if ("btn_batchunapprove".equals(callBackId)) {
            ApproveOptimization.getInstance().batchUnAuditBills(this.getView(), e.getResult(), getPluginName(), getAppId(), true);
            clickRefresh();
        }

    }

    // Submits the current report. Unsaved savable changes first ask with "saveTipCallback". From
    // the has-dealt page it only resets the reject status and swaps commit for cancel. Otherwise
    // it runs the commit command twice in turn: first with needCheckMetricNotNull set, which may
    // open the metric check; then, when that dialog returns through closedCallBack, with the
    // argument "needCheckMetricNotNull" to commit for real.
    private void handleCommit(String commit) {
        if (isModified() && canSaveReport()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0",
                            "epm-eb-formplugin", new Object[0]),
                    "saveTipCallback");
        } else if (isFromHasDealPage()) {
            ApproveUtils.getInstance().updateRejectStatusByProcessId(getCurrentReportProcessId(), getApproveBillId());
            getView().setVisible(false, "commit");
            getView().setVisible(true, "cancelcommit");
            return;
        } else {
            // 提交前进行校验
            if ("needCheckMetricNotNull".equals(commit)) {
                // Second pass: the flag is removed so the command skips the metric check. The
                // cached "submitType" chooses between batch and single commit.
                getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
                if ("batchCommit".equals(getPageCache().get("submitType"))) {
                    getCommitPlugin("batch_commit").execute(this);
                } else {
                    getCommitPlugin("commit").execute(this);
                }
                return;
            }
            getPageCache().put("submitType", "commit");
            updateReportStatus();// 更新数据
            // First pass: the flag is set only while the command runs and removed at once, so
            // later commands are not affected by it.
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
            getCommitPlugin("commit").execute(this);
            getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
        }
    }

    /**
     * 手动触发页签切换事件
     */
    private void fireReportTabSelectedEvent(String tabKey) {
        // Builds a selection event on the "reporttab" control, so tabSelected takes the report-tab
        // path for the given key.
        TabSelectEvent event = new TabSelectEvent(getView().getControl("reporttab"), tabKey);
        tabSelected(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        log.info("closedCallBack:{}", key);
        if ("modelclick".equals(key)) {
            // Switching model resets the page. When the model differs from the cached one, open
            // tabs and selection are dropped. The search fields are cleared under the guard, the
            // new model is set, cached and shown, and the defaults for it are loaded. The left tab
            // goes back to the organization tab, the checkbox is reset, template references are
            // upgraded, and the whole page is rebuilt.
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData != null && returnData.size() > 0) {
                    Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
                    if (!(modelId.toString()).equals(getPageCache().get("modelid"))) {
                        getRptPluginCommonLogic().clearTabManager();
                        clearSelectCache();
                    }
                    isNeedPropertyChange = false;
                    setSearchValue(null, null, null, null, null);
                    isNeedPropertyChange = true;
                    getModel().setValue("model", modelId);
                    getPageCache().put("modelid", modelId.toString());
                    ((Label) getControl("modellabel")).setText(returnData.get(0).getName());
                    // 保存模型选择
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);

                    BgTaskExecuteHelper.hideExamineBtn(getView(),getModelId());

                    // 维度重置
                    clearFilterConditionValue();
                    Tab lefttab = this.getControl("lefttab");
                    lefttab.activeTab("orgtab");
                    getPageCache().put("currentTab", "orgtab");
                    isNeedPropertyChange = false;
                    getModel().setValue("orgallchilden", false);
                    putOrgAllChildChkValue(false);
                    isNeedPropertyChange = true;
                    // 模板引用升级
                    try {
                        // An upgrade failure shows the business message, or a general one, and
                        // stops before initPageData. The page then keeps its old trees and list.
                        new QuoteTemplateUpgradeService().upgradeTemplateQuote(getModelId(),false);
                    } catch (Exception e) {
                        log.error(e);
                        String errorInfo = ResManager.loadKDString("模板引用升级发生异常，请稍后再试。",
                                "ReportPreparationListPlugin_42",
                                "epm-eb-formplugin", new Object[0]);
                        if (e instanceof KDBizException) {
                            errorInfo = e.getMessage();
                        }
                        getView().showTipNotification(errorInfo);
                        return;
                    }
                    initPageData(true, true);
                    getPageCache().put("currentTab", "");
                    ReportHelper.setLongNameNumDisVisible(getModelId(), getView());
                }
            }
        } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
            getReportProcessPlugin().closedCallBack(evt);
        } else if ("callback_upload_attchement".equals(key)
                || "currency_convert".equals(key)
                || "exportReport".equals(key)) {
            getRptPluginCommonLogic().closedCallBack(evt);
        } else if ("callback_upload_cell_attchement".equals(key)) {
            // The cell attachment dialog returns a Base64 map, or null when closed without data.
            // setCellTag handles both cases.
            Object backData = evt.getReturnData();
            setCellTag(backData);
        } else if ("DIM_FORM_CLOSE".equals(key)) {
            Object res = evt.getReturnData();
            // A true result means an approve bill was created. The report status is refreshed in
            // any case.
            if (res != null && (boolean) res) {
                this.getView().showSuccessNotification(ResManager.loadKDString("创建审批单成功", "BgTaskExecutePlugin_17",
                        "epm-eb-formplugin", new Object[0]));
            }
            workFlowStatusChanged();
        } else if ("importData".equals(key)) {
            handleImportCloseCallBack(evt);
        } else if ("refreshCell".equals(key)) {
            if (abstractReportPlugin != null) {
                this.clickRefresh();
            }
        } else if ("commit".equals(key)) {
            Object returnData = evt.getReturnData();
            afterCommitRpt(returnData);
        } else if ("closeTip".equals(key)) {
            getView().close();
        } else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        } else if ("exportReportList".equals(key)) {
            exportReportList(evt);
        } else if ("exportCloseCallBack".equals(key)) {
            handleExportCloseCallBack(evt.getReturnData());
        } else if ("examineCheckReport".equals(key)) {
            examineCheckReportCallBack(evt);
        } else if ("exportReportByOrg".equals(key)) {
            exportReportByOrg(evt);
        } else if ("callback_float_pagedim".equals(key)) {
            // 浮动列表插入维度后--关闭回调
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if ("examineCheckResult".equals(key)) {
            // After an examine check, the examine panel is shown again for the report ids cached
            // under process type plus process id, or hidden when nothing is cached. Only a
            // "success" result with a pending "currBill" continues to the approval submission
            // dialog.
            if (null != getReportProcessPlugin()) {
                String json = getPageCache().get(getReportProcessPlugin().getProcessType() + getReportProcessPlugin().getProcessId());
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                    List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                    showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
                } else {
                    getView().setVisible(false,"eb_dimcontentpanel");
                }
            }
            String returnData = (String) evt.getReturnData();
            if (!"success".equals(returnData)) {
                return;
            }
            String currBill = getPageCache().get("currBill");
            if (StringUtils.isEmpty(currBill)) {
                return;
            }
            // 审批发起
            ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
            CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, this.getView(), "bgm_dimrangeselect", this);
        } else if ("needCheckMetricNotNull".equals(key)) {
            //检查指标不为空回调
            Object returnData = evt.getReturnData();
            // The metric check dialog returns its own key as confirmation. Anything else ends the
            // commit here.
            if (returnData == null || !"needCheckMetricNotNull".equals((String) returnData)) {
                return;
            }
            handleCommit("needCheckMetricNotNull");
        } else if ("btn_batchcancel".equals(key)) {
            // 批量撤销
            ApproveOptimization.getInstance().batchCancelBills(this.getView(), evt.getReturnData(), getPluginName());
        } else if ("OperationResult".equals(key)) {
            this.clickRefresh();
        } else if ("btn_batchapprove".equals(key)) {
            //批量审批
            if (ApproveOptimization.getInstance().isApproveConfirm(evt.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("审批成功", "", "", new Object[0]));
                this.clickRefresh();
            }
        } else if ("btn_batchunapprove".equals(key)) {
            ApproveOptimization.getInstance().batchUnAuditBills(this.getView(), evt.getReturnData(), getPluginName(), getAppId(), false);
            this.clickRefresh();
        } else if ("btn_reject".equals(key)) {
            // When the reject dialog asks for it, the page closes and the parent is told
            // "rejectAndClosePage".
            if (ApproveOptimization.getInstance().needRejectClose(evt.getReturnData())) {
                this.getView().returnDataToParent("rejectAndClosePage");
                this.getView().close();
            }
        } else if (key.startsWith("filter_")) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if ("btn_batchapprove_tip".equals(key)) {
            //批量审批跨主体提示
            Object retData = evt.getReturnData();
            if (retData == null) {
                return;
            }
            // The tip dialog returns a JSON map for approval across entities. After the
            // central-report permission check, those bills open in the central approve list.
            Map<String, String> approveMap = (HashMap<String, String>) SerializationUtils.fromJsonString(retData.toString(), HashMap.class);
            if (approveMap == null || approveMap.size() == 0) {
                return;
            }
            getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l", getView().getFormShowParameter().getFormId());
            CentralOptimization.getInstance().openCentralApproveList(this.getView(), approveMap, this.getPluginName(), this.getModelId(), true);
        } else if ("notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, getModelId(), getUserId(), getPageCache(), getView(), this);
            }
        } else if ("orgcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                // The user's "do not prompt again" choice is saved first. Only an explicit "true"
                // result continues the organization commit.
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    // 用户已确认，继续原来的提交动作
                    doOrgCommit();
                }
            }
        } else if ("predictDataCloseCallback".equals(key)) {
            Boolean res = (Boolean) evt.getReturnData();
            if (res) {
                //刷新报表
                refreshReport();
            }
        } else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
            if (null == getReportProcessPlugin()) {
                return;
            }
            // The examine panel is rebuilt from the cached report ids of the current report, or
            // hidden when there are none.
            String json = getPageCache().get(getReportProcessPlugin().getProcessType() + getReportProcessPlugin().getProcessId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
            } else {
                getView().setVisible(false,"eb_dimcontentpanel");
            }
        }
    }

    private void doOrgCommit() {
        // 提交前进行校验
        getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
        new CommitCommandBGMReportOrg("orgcommit").execute(this);
    }

    private void setCellTag(Object backData) {
        // With data from the upload dialog, the cell tag is set from the returned members key and
        // remark. Without data, the newest cell attachment of the current report is read (one row,
        // newest modifytime first). If its members key contains the cached "memberskey" and it has
        // neither a remark nor attachments, the tag is cleared.
        log.info("setCellTag:{}", backData);
        if (backData != null) {
            Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            log.info("setCellTag : memberskey:{} ,remark:{}", memberskey, remark);
            if (!kd.bos.util.StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            String memberskey = getPageCache().get("memberskey");
            if (kd.bos.util.StringUtils.isNotEmpty(memberskey)) {
                String reportProcessId = getPageCache().get("current_report_id");
                if (kd.bos.util.StringUtils.isNotEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            if (kd.bos.util.StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }

                    }
                }
            }
        }
    }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "modelswitch":
				showModelForm();
				break;
			case "treepanelswitchrpt":
				// Going back to the list with unsaved changes asks with "treepanelswitchrpt".
				// Central bills close the page instead of showing the list.
				if (isModified() && canSaveReport()) {
					showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？",
							"ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "treepanelswitchrpt");
				} else {
					if (isCentralBill()) {
						getView().close();
					} else {
						switchShowLeftPanel(true);
					}
				}
				break;
			case "searchbefore":
			case "searchbefore1":
				// -1 moves to the previous hit and 1 to the next. A null tree name means the
				// organization or template tree, chosen from the current left tab.
				searchNext(-1,null);
				break;
			case "searchnext":
			case "searchnext1":
				searchNext(1,null);
				break;
			case "tsearchbefore":
				searchNext(-1,"templatecatalogtree");
				break;
			case "tsearchnext":
				searchNext(1,"templatecatalogtree");
				break;
			case "orgcommit":
				// Batch commit for one organization and its subordinates. It needs an open scheme,
				// exactly one selected organization node and all four selection fields before a
				// confirmation is built.
				if (ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {
					getView().showErrorNotification(
							ResManager.loadKDString("该方案已禁用，无法进行此操作。",
									"ReportPreparationListPlugin_41", "epm-eb-formplugin", new Object[0]));
					return;
				}
				TreeView orgtree = (TreeView) getView().getControl("ORGTREE");
				// "submitType" is set to "batchCommit" before validation, so later commit code
				// treats this as a batch even if validation stops here.
				getPageCache().put("submitType", "batchCommit");
				if(orgtree ==null) {
					return;
				}
				List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
				if (selectedNodes == null || selectedNodes.size() != 1) {
					getView().showMessage(ResManager.loadKDString("请选择一个组织","ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
					return;
				}

				Map<String, Object> orgMap = selectedNodes.get(0);

				DynamicObject schemecondition = (DynamicObject)getView().getModel().getValue("schemecondition");
				if(schemecondition==null) {
					getView().showMessage(ResManager.loadKDString("请选择一个编制方案","ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
					return;
				}
				DynamicObject year = (DynamicObject)getView().getModel().getValue("year");
				if(year==null) {
					getView().showMessage(ResManager.loadKDString("请选择一个预算期间","ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
					return;
				}
				DynamicObject version = (DynamicObject)getView().getModel().getValue("version");
				if(version==null) {
					getView().showMessage(ResManager.loadKDString( "请选择一个版本","ReportPreparationListPlugin_24",
							"epm-eb-formplugin", new Object[0]));
					return;
				}
				DynamicObject datatype = (DynamicObject)getView().getModel().getValue("datatype");
				if(datatype==null) {
					getView().showMessage(ResManager.loadKDString("请选择一个数据类型","ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
					return;
				}
				// Organization node ids look like "schemeId#entityId". For example "88#1001" gives
				// entity 1001. A node without the second part, such as the tree root, is rejected.
				String[] ids = orgMap.get("id").toString().split("#");
				if(ids.length<2) {
					getView().showMessage(ResManager.loadKDString("请选择一个组织","ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
					return;
				}
				String memberNumber = DimensionServiceHelper.getMemberNumber(SysDimensionEnum.Entity.getMemberTreemodel(), Long.valueOf(ids[1]));
				// The organization's member number is cached as "select_org", which tells the
				// organization commit which subtree to submit.
				getPageCache().put("select_org",memberNumber);
				//是否开启数据锁定同步线索设置
				Map paramMap = ControlParamsSettingUtil.getParamMap(getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
				String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表？","ReportPreparationListPlugin_36",
						"epm-eb-formplugin", new Object[]{orgMap.get("text") , schemecondition.get("name") , year.get("name") , version.get("name") , datatype.get("name")});
				// When the model's report-control settings turn on the data-lock switch, the
				// prompt also names the audit trail whose data will be locked, using its "zh_CN"
				// name.
				if(Objects.nonNull(paramMap) && ((Boolean) paramMap.get("datalockswitch"))){
					Map audittrail =(Map)paramMap.get("audittrail");
					tip= ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表，对应线索“%6”的数据同步锁定？","ReportPreparationListPlugin_37",
							"epm-eb-formplugin",
							new Object[]{orgMap.get("text"),schemecondition.get("name"),year.get("name") , version.get("name") , datatype.get("name"),((Map)audittrail.get("name")).get("zh_CN")});
				}
				// The command collects the report templates to submit. ApproveBillUtil then shows
				// the prompt and, when confirmed, commits them.
				CommitCommandBGMReportOrg commitCommandBGMReportOrg = new CommitCommandBGMReportOrg(key);
				commitCommandBGMReportOrg.beforeExecute(this);
				Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMReportOrg.getRptTemps(key, getView(), this, getPageCache());
				ApproveBillUtil.doEntityCommitClick(rptTemps,this,getView(), getPageCache(),getModelId(),getUserId(),tip,key);
				break;
			case "showhidedetail":
				RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
				break;
			case "btn_pagedim_float":
				String pageId = getPageIdAndCache(getPageCache(), "eb_rptpagedim_float");
				RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
				break;
			case "designer_float":
				CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_examine_report_sketch","float",new Object[0]);
				sendMsg(getView(), commandParam);
				break;
			case "designer_switchlist":
				commandParam = new CommandParam("bgm_rptpreparation", "eb_examine_report_sketch","openList",new Object[0]);
				sendMsg(getView(), commandParam);
				break;
			default:
				// Any other key starting with "filter_" is handled as a filter click.
				if (key.startsWith("filter_")) RptPluginCommonLogic.getInstance(this).filterClick(evt);
				break;
		}
	}

	private String getCurAuditNodeName() {
		// An empty parameter is returned as null, so callers test only for null.
		String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
		if(kd.bos.util.StringUtils.isNotEmpty(nodeName)) return nodeName;
		return null;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		String curPageProcessErrorMsg = ResManager.loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24",
				"epm-eb-formplugin", new Object[0]);
		switch (itemKey) {
		case "btn_refresh":
			refreshReportList();
			break;
		case "btn_batchcommit":
			if (ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {
				getView().showErrorNotification(ResManager.loadKDString("该方案已禁用，无法进行此操作。", "ReportPreparationListPlugin_41",
						"epm-eb-formplugin", new Object[0]));
				return;
			}

			// When ApproveOptimization's check of the selected rows returns true, the list is
			// refreshed and nothing is committed.
			if (ApproveOptimization.getInstance().checkSelectRowType(getView(), true)) {
				clickRefresh();
				break;
			}
			getRptPluginCommonLogic().checkPerm();
			// "select_org" is removed so the batch command does not treat this as an organization
			// commit.
			getPageCache().remove("select_org");
			getPageCache().put("submitType", "batchCommit");

			getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);

			getCommitPlugin(itemKey).execute(this);
			break;
		case "examinecheck_inlist":
			getCommitPlugin(itemKey).execute(this);
			break;
		case "btn_batchopen": {
			String totalSelect = getPageCache().get("totalSelect");
			Set<Long> processIds = new HashSet<>(16);
			if (StringUtils.isNotEmpty(totalSelect)) {
				// Ids come from the cross-page selection, so reports selected on earlier grid
				// pages open too.
				Set<Long> total = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
				processIds.addAll(total);
			}
			if (processIds.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin"));
				return;
			}
			getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
			getRptPluginCommonLogic().batchOpenReports(processIds);
			break;
		}
		case "refresh": {
			// Reloads the selected report tab by firing its selection again. Approve entry then
			// shows save again for reports in the audit list.
			removeRelationCache();
			TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
			if (tabInfo != null) {
				getRptPluginCommonLogic().updateReportTabStatus();
				fireReportTabSelectedEvent(tabInfo.getTabKey());
				if (getRptPluginCommonLogic().isApproveBill()) {
					List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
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
			// A changed row order, cached under "sortInfo" plus the report id, must be confirmed
			// before commit.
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
			// The list is refreshed after cancelling, so the row status updates.
			clickRefresh();
			break;
		case "btn_auditreview":
			// Adds the current report to the audit list. auditRefresh refuses while there are
			// unsaved changes; save is then shown.
			getRptPluginCommonLogic().cacheAuditList(getPageCache().get("current_report_id"));
			auditRefresh(true);
			getView().setVisible(true, new String[] { "save" });
			break;
		case "save":
			// When the bill no longer allows editing, the report is reloaded and a tip is shown
			// instead of saving.
			if (!checkReportProcessStatusAndApproveEdit()) {
				itemClick(new ItemClickEvent(this, "refresh", ""));
				getView().showTipNotification(curPageProcessErrorMsg);
				return;
			}
			// The flag marks this save as coming from the toolbar, not from a prompt, for
			// SaveCommand.
			getView().getPageCache().put("isFromItemClickSave", "true");
			updateReportStatus();
			new SaveCommand().execute(this);
			// In an approve bill, the saved report leaves the audit list. The view refreshes
			// unless the bill is rejected or just saved.
			if (getRptPluginCommonLogic().isApproveBill()) {
				getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
				String billStatus = getRptPluginCommonLogic().getBillStatus();
				if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())
						&& !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {
					auditRefresh(false);
				}
			} else {
				RejectStatus processRejectStatus = ApproveUtils.getInstance()
						.getProcessRejectStatus(getCurrentReportProcessId());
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
			// The examine list panel is shown before the command fills it.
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
			// Attachments open read-only when the bill status forbids editing.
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
			// Approve entry opens the export page; otherwise the export list opens for the current
			// report.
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
			// From a relation graph, closing the tab closes the whole page.
			if (isFromRelationGraph()) {
				// 从关系图打开时，清除关系缓存并直接关闭页面
				removeRelationCache();
				getView().close();
				break;
			}
			String tabKey = getView().getPageCache().get("current_report_id");
			// Central-list tabs are keyed by report id plus "!" plus bill id, for example
			// "5001!7002", so the same key is built to close the tab.
			if (CentralOptimization.getInstance().isFromCentralList(getView())) {
				Long approveBillId = getApproveBillId();
				tabKey = tabKey + "!" + approveBillId;
			}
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
			// The "exit" callback asks whether to close all open reports, then checks for unsaved
			// changes.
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
			// A bill id of 0 means the report is not in a workflow, so only a tip is shown.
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
			if (isModified() && canSaveReport()) {
				showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin"),
						"treepanelswitchrpt");
				break;
			}

			// From the central list (unless all were opened), the parent page shows the list
			// again. Otherwise central bills close and normal entry shows the left panel.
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
			// Null means the selection could not be resolved to a single bill, and the helper has
			// already shown the message.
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
			// The reject page opens on the parent view. sendFormAction pushes that change to the
			// parent's client.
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
			// The bill is read with aliased fields (report name, status) as the approve page
			// expects. No bill means nothing to approve.
			String fields = "id, " + "billno as reportname, billstatus as status, rptprocesstype, "
					+ "eborgid, bizmodelid, modelid";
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
			// The unaudit runs with the current business app id. On success, the report processes
			// behind the bill are found and their reject-opinion instances updated.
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
			// Submits the selected rows through the "ReportSubmitService" business service, with
			// the metric-not-null check requested. Each row contributes its process id and an
			// organization, template and report entry. The result may open the metric check or
			// examine results, then shows success and reloads, warnings, or errors.
			getPageCache().put("commitType", "btn_batchcommit");
			ReportSubmitRequest reportSubmitRequest = new ReportSubmitRequest();
			reportSubmitRequest.setModelId(this.getModelId());
			reportSubmitRequest.setNeedCheckMetricNotNull(true);
			reportSubmitRequest.setProcessId(this.getCurrentSchemeAssignId());
			reportSubmitRequest.setSubmitEntityId(this.getLeftCurrentEntityId());
			EntryGrid reportLs = this.getView().getControl("billlist_entity");
			int[] selectRows = reportLs.getSelectRows();
			Set<Long> toSubmitRptIds = new HashSet<>(16);
			Map<Long, String> rptApproveDescMap = new LinkedHashMap<>(16);
			List<ApproveBillRptTemp> approveBillRptTemps = new ArrayList<>(16);
			for (int selectRow : selectRows) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
				toSubmitRptIds.add(entryRowEntity.getLong("process.id"));
				// Notes are keyed by template id, so two selected rows with the same template
				// share one entry, the later row's.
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
			// The request is passed as a BeanMap and the response comes back as JSON text, parsed
			// into ReportSubmitResponse.
			Object o = DispatchServiceHelper.invokeBizService("epm", "eb", "ReportSubmitService", "submit",
					new Object[]{new BeanMap(reportSubmitRequest)});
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
			// Data-unit buttons are remembered. The last character of the key later becomes the
			// unit passed to import and export, for example "btn_unit3" gives "3".
			if (itemKey.startsWith("btn_unit")) {
				cacheCurrentDataUnitKey(itemKey);
			}
			AbstractReportPlugin plugin = getReportProcessPlugin();
			// Any other item goes to the report plugin. Showing empty rows also refreshes the
			// list.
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
		// Any approve-adjust marker is cleared after each toolbar action.
		getPageCache().remove("approveAdjust");
	}

    private String getAppId() {
        return this.getRptPluginCommonLogic().getAppId();
    }

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
    	
    	if("excel".equals(getView().getPageCache().get("sourceFrom"))) {
    		return;
    	}
    	
        // 查询勾稽检查报告，没有则关闭勾稽页签
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            // 关闭
            CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_examine_report_sketch", "closeTab");
            sendMsg(getView(), commandParam);
        } else {
            if (this.getReportProcessPlugin() == null) {
                return;
            }
            // 打开浮窗
            //加载当前浮窗属于哪一个plugin...
            getPageCache().put("currentFloatId", this.getReportProcessPlugin().getProcessId().toString());
            // 缓存报表id
            getPageCache().put(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId(), SerializationUtils.toJsonString(reportIds));

            IFormView plugin1 = this.getView();
            if (plugin1 == null) {
                return;
            }
            getView().setVisible(true, "eb_dimcontentpanel");
             //记录状态
            getPageCache().put("isExamineVisible", "true");

            FormShowParameter showParameter = new FormShowParameter();
            // The page pool is reset to an empty JSON map before a page id is taken for the sketch
            // form.
            this.setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
            String pageId = this.getPageIdAndCache(this.getPageCache(), "eb_examine_report_sketch");

            if (showType == ShowType.InContainer) {
                showParameter.getOpenStyle().setTargetKey("designer");
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));
            }
            // 关闭旧页面，以刷新界面
            this.beforeShowDesigner(pageId, false);
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", this.getModelId());
            showParameter.setCustomParam("reportProcessIds", SerializationUtils.toJsonString(reportIds));
            showParameter.setFormId("eb_examine_report_sketch");
            showParameter.getOpenStyle().setShowType(showType);
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
            this.getView().showForm(showParameter);
        }
    }

    private void beforeShowDesigner(String pageId, boolean isFloatForm) {
        // 防止重复创建

        IFormView oldView = this.getView().getView(this.getCache("floatDesignerPageId"));
        if (oldView != null) {
            this.setCache("isNoExecuteShowInDesigner", "1");
            oldView.close();
            this.getView().sendFormAction(oldView);
            this.clearCache("isNoExecuteShowInDesigner");
        }
        if (isFloatForm) {
            this.setCache("floatDesignerPageId", pageId);
        }
    }

    // 表单缓存
    private void clearCache(String cacheKey) {
        this.getPageCache().remove(cacheKey);
    }

    private String getCache(String cacheKey) {
        return this.getPageCache().get(cacheKey);
    }

    private void setCache(String cacheKey, String cacheValue) {
        this.getPageCache().put(cacheKey, cacheValue);
    }

    /**
     * 刷新报表
     */
    private void refreshReport() {

        TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        if (tabInfo != null) {
            updateReportTabStatus();

            fireReportTabSelectedEvent(tabInfo.getTabKey());

            if (this.getRptPluginCommonLogic().isApproveBill()) {
                List<String> cacheAuditList = this.getRptPluginCommonLogic().getCacheAuditList();
                if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                    getView().setVisible(true, "save");
                }
            }
        }
    }

    /**
     * 移除和前端的关联关系
     */
    private void removeRelationCache() {
        // Drops the dimension and member relation caches of the current report and the
        // approve-adjust marker.
        Long processId = getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(getView().getPageCache(), processId); //将缓存关系清除
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);
        getView().getPageCache().remove("approveAdjust");
    }

    private void importBatchData(ReportImportTypeEnum importTypeEnum){
        // Opens the import dialog. Batch import needs an organization focus. When the model
        // setting (read as "nopagemumber" from param groups 20 and 23, default false) is on, batch
        // import accepts only leaf organizations. Single import needs a template and passes its
        // page-dimension defaults and data unit. Batch import passes the scheme assignment as the
        // task process.
        if(importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()){
            return;
        }
        Boolean nopagenumber = CommonUtils.getParamSetting(this.getModelId(), Arrays.asList(20L,23L),"nopagemumber",() -> false);
        long leftCurrentEntityId = getLeftCurrentEntityId();
        if(importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber){
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), this.getSchemeOrgViewId(), leftCurrentEntityId);
            if(member != null && !member.isLeaf()){
                this.getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，只能选择明细组织导入。", "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin"));
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        String formId = "bgm_importdata";
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("modelId", getModelId());
        if(importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE){
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", this.getCurrentReportProcessId());
            DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
            if(templateDynamicObj == null){
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "ReportPreparationListPlugin_excel_02", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            
            ITemplateModel templateModel = this.getTemplateModel();
            if(templateModel != null) {
            	Map<String, Long> dimNumIdMap = new HashMap<>(16);
            	Map<String, String> currentDefaultPageDimMemberMap = this.getCurrentDefaultPageDimMemberMap(templateModel,dimNumIdMap);
            	formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap));
                
                // 设置缺省数据单位
                String currentDataUnitKey = this.getCurrentDataUnitKey();
                if(StringUtils.isNotBlank(currentDataUnitKey)) {
                	// The unit is the last character of the cached data-unit button key; without
                	// one, the template's own data unit is used.
                	String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                	formShowParameter.setCustomParam("currentDataUnit", changeunit);
                }else if(templateModel.getTemplateBaseInfo() != null) {
                	formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
                }
            }
            
            
        }else{
            // For batch import the task process is the scheme assignment, since no single report
            // applies.
            formShowParameter.setCustomParam("taskprocessId", getCurrentSchemeAssignId());
        }
        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", getSchemeOrgViewId());
        formShowParameter.setCustomParam("bizRange", this.getSchemeBizRange());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"));
        
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
    	formShowParameter.setFormConfig(formConfig);
    	
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    private Long getTemplateId(){
        // "current_rpt" holds the template id of the report in the selected tab.
        return IDUtils.toLong(this.getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj(){
        // Returns null when no template is cached, so callers must check before use.
        Long templateId = getTemplateId();
        if(IDUtils.isEmptyLong(templateId)){
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel(){
        DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
        if(templateDynamicObj == null){
            return null;
        }
        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    private Long getCurrentOrgId(){
        return IDUtils.toLong(this.getPageCache().get("current_org"));
    }

    private Long getProcessId(){
        // Returns the id cached as "current_processid", which tabSelected sets to the scheme
        // assignment id.
        return IDUtils.toLong(this.getPageCache().get("current_processid"));
    }

    private IModelCacheHelper modelCacheHelper = null;

    private IModelCacheHelper getModelCacheHelper(){
        // Null while no model is chosen. Otherwise the helper is fetched on first use and kept for
        // the rest of this instance.
        Long modelId = getModelId();
        if(IDUtils.isEmptyLong(modelId)){
            return null;
        }
        if(modelCacheHelper == null){
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return modelCacheHelper;
    }

    private Long getCurrentReportProcessId(){
        return IDUtils.toLong(this.getPageCache().get("current_report_id"));
    }

    private String getExportDataEntityName(){
        // An empty string when no report is open or its row is gone, so the export dialog gets a
        // blank name.
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if(IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if(reportProcessObj == null){
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    private String getExportDataVersionName(){
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if(IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if(reportProcessObj == null){
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    //缓存数据单位
    private void cacheCurrentDataUnitKey(String dataUnitKey) {
    	// The key name "currrentDataUnitKey" must be used unchanged by both getter and setter.
    	getPageCache().put("currrentDataUnitKey", dataUnitKey);
    }

    // 获取数据单位
    private String getCurrentDataUnitKey() {
    	return this.getPageCache().get("currrentDataUnitKey");
    }

    private MemberDisplayTypeEnum getShowDimType() {
         // The display type is cached per report as an enum index. A missing or unmatched index
         // falls back to NAME.
         String str = getPageCache().get("MemberDisplayType" + this.getCurrentReportProcessId());
         if (str != null){
             int i = Integer.parseInt(str);
             for(MemberDisplayTypeEnum value:MemberDisplayTypeEnum.values()){
                 if(value.index == i)
                     return value;
             }
         }
         return MemberDisplayTypeEnum.NAME;
    }

    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        // Opens the export list dialog for the current report with its template, organization,
        // scope, display and empty-row settings, the data unit, the bill status, the
        // page-dimension defaults and any active filters. Without a template model the method
        // stops and no dialog opens.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("templateId", this.getTemplateId());
        formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
        formShowParameter.setCustomParam("processId", this.getProcessId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", this.getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", this.getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin") : ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin"));
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());
        MemberDisplayTypeEnum showDimType = this.getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);
        ITemplateModel templateModel = getTemplateModel();
        if(templateModel == null){
            return;
        }
        
        // 设置缺省数据单位
        String currentDataUnitKey = this.getCurrentDataUnitKey();
        if(StringUtils.isNotBlank(currentDataUnitKey)) {
        	String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
        	formShowParameter.setCustomParam("dataUnit", changeunit);
        }else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(this.getCurrentReportProcessId(),this.getApproveBillId()));
        
        Map<String,String> defaultDimMemberMap = new HashMap<>(16);
        Map<String, Long>  dimNumIdMap = new HashMap<>(16);
        // The default page-dimension members from the selection fields are passed as JSON, so the
        // export starts from what the user sees.
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel,dimNumIdMap);
        
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        
        
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Active filters from the report plugin are passed on, so the export contains the same
        // rows.
        if (getReportProcessPlugin() != null && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }

        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06", "epm-eb-formplugin"));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

    public void openReportRuleExecList(){
        // Opens the rule execution list for the current report. It needs an open report plugin
        // with a template model. The template label is "number-name", for example "T01-Budget".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("template", this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("bizModelId", this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        // All dimensions with their members are read again from the spreadsheet, so the list
        // matches the current sheet.
        Map<String,Set<String>> allMembers =  this.getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers();//重新获取所有的维度下的成员
        formShowParameter.setCustomParam("allMembers",JsonUtils.getJsonString(allMembers));
        Map<String, Long> viewMap = this.getReportProcessPlugin().getTemplateModel().getDimemsionViews();
        formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));
        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    //页面维度默认成员
    private Map<String,String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel, Map<String, Long> dimNumIdMap){
    	// Builds the default member number, and its id, for each page dimension of the template.
    	// "f7_mapping_cache" maps F7 field keys to dimension numbers. For each page dimension the
    	// matching field's value is used. For example, a field mapped to "Entity" holding member
    	// "E01" with id 55 gives Entity→E01 and Entity→55. Dimensions whose field is empty are
    	// skipped.
    	Map<String,String> result = new HashMap<String,String>(16);
    	List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
    	for(IPageDimensionEntry dimensionEntry : pagemembentry) {
    		String number = dimensionEntry.getDimension().getNumber();
    		Object value = null;
    		String f7serial = this.getPageCache().get("f7_mapping_cache");
    		if(StringUtils.isNotEmpty(f7serial)) {
	    		Map<String,String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
	    		for(Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
	    			String mappedNumber = entry.getValue();
	    			String key = entry.getKey();
	    			if(StringUtils.equals(mappedNumber, number)) {
	    				value = getModel().getValue(key);
	    				break;
	    			}
	    		}
    		}
    		
    		if(value == null) continue;
    		
    		DynamicObject dynamicObject = (DynamicObject) value;
    		result.put(number, dynamicObject.getString("number"));
            dimNumIdMap.put(number, dynamicObject.getLong("id"));
    	}
    	
    	return result;
    }

    private void setExportBtnEnableByNodeId(String nodeId) {
        // Export, batch import and batch template export are allowed only on the organization tab
        // with a focused node, and only when the cached organization tree root has children.
        String currentTab = this.getCurrentTab();
        //nodeId不为空且在组织树下可以导出数据和批量导入数据
        boolean enable = false;
        boolean visible = false;
        if(StringUtils.equals("orgtab", currentTab) && StringUtils.isNotBlank(nodeId)){
            String orgtree = this.getPageCache().get("orgtree");
            if (StringUtils.isNotBlank(orgtree)) {
                TreeNode rootNode = SerializationUtils.fromJsonString(orgtree, TreeNode.class);
                List<TreeNode> children = rootNode.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    enable = true;
                    visible = true;
                }
            }
        }
        this.getView().setEnable(enable, "btn_export_data", "btn_batch_import_data", "btn_batch_export_template");
        this.getView().setVisible(visible, "btn_export_data", "btn_batch_import_data", "btn_batch_export_template");
    }

    private void openExportDataByOrgPage() {

        if(!checkCurrentLeftNodeIsOrg()){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_exportbyorg");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportByOrgPlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("period", getPeriodId());
        formShowParameter.setCustomParam("dataType", getDataTypeId());
        formShowParameter.setCustomParam("version", getVersionId());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("schemeId", getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("dataSetId", getSchemeBizRange());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportByOrg"));
        formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("currentEntity", getLeftCurrentEntityId());
        formShowParameter.setCustomParam("templateIdSet", SerializationUtils.serializeToBase64(
                this.getReportPreparationListLocal().getTemplateIdSet()));
        this.getView().showForm(formShowParameter);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        this.openExportDataPage(exportTypeEnum, true);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage) {
        // Opens the export page. Except for by-organization export, it needs an organization focus
        // and, outside approve entry, selected rows. Approve entry opens a modal chooser; normal
        // entry opens a new main tab.
        if(!checkCurrentLeftNodeIsOrg() && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG){
            return;
        }
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSetForExport();
        boolean isApproveBill = isApproveBill();
        if(CollectionUtils.isEmpty(selectedReportProcessIdSet)
                &&  exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG
                && !isApproveBill){
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // 导出：弹窗
        if(isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("导出报表选择", "ReportPreparationListPlugin_excel_13", "epm-eb-formplugin"));
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            //此标识处于导出弹框判断是否是主动上报后的导出，如果是从单据进入，导出当前条数据
            Long currentReportProcessId = 0L;
            // isNotFromApprovePage false, as from afterDoOperation "export", passes 0 so the
            // chooser does not preselect a single report.
            if(isNotFromApprovePage) {
                currentReportProcessId = this.getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("addItems", "true");
        }
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(getAllProcessIds()));
        formShowParameter.setCustomParam("sourceType", "eb_rptscheme");
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
        formShowParameter.setCustomParam("processtype",
                SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        formShowParameter.setCustomParam("processId", getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("reportProcessIdSet",SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_07", "epm-eb-formplugin"));
        }
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG){
            formShowParameter.setCustomParam("showDownloadPage", "true");
        }
        Long schemeId = this.getSchemeId();
        Long dataSetId = this.getSchemeBizRange();
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("dataSetId", dataSetId);
        // 获取过滤条件
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA && this.getReportProcessPlugin() != null){
            List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = this.getReportProcessPlugin().getFilterWithFilterAndCentralized();
            if(CollectionUtils.isNotEmpty(filterWithFilterAndCentralized)) {
                formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(filterWithFilterAndCentralized));
            }
        }
        this.getView().showForm(formShowParameter);
    }

    private boolean isShowEmptyRow() {
        // Missing means visible, so exports include empty rows until the user hides them.
        String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
        if(StringUtils.isEmpty(isEmptyrowsVisible)){
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = this.getPageCache().get("isEmptycolsVisible");
        if(StringUtils.isEmpty(isEmptycolsVisible)){
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    private Object getOrgViewId() {
        // 0 when no scheme is chosen; otherwise the scheme's organization view id.
        Object scheme = this.getModel().getValue("schemecondition");
        if (scheme == null){
            return 0L;
        }
        return ((DynamicObject)scheme).getLong("orgview.id");
    }

    private List<Long> getSelectedReportProcessIdSetForExport() {
        // Collects process ids of selected rows. Rows without a saved process are skipped with one
        // tip. Without any selection an empty list is returned, with a tip outside approve entry.
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if(selectRows == null || selectRows.length == 0) {
            if(!isApproveBill()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的报表。", "ReportPreparationListPlugin_excel_11", "epm-eb-formplugin"));
            }
            return result;
        }
        boolean isExistUnProcess = false;
        for(int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long reportProcessId = entryRowEntity.getLong("process.id");
            if(IDUtils.isEmptyLong(reportProcessId)){
                isExistUnProcess = true;
            }else{
                result.add(reportProcessId);
            }
        }
        if(isExistUnProcess){
            this.getView().showTipNotification(ResManager.loadKDString("没有保存的报表不能导出数据", "ReportPreparationListPlugin_03", "epm-eb-formplugin"));
        }
        return result;
    }

    private boolean checkCurrentLeftNodeIsOrg() {
        // Shows a tip and returns false unless the organization tab is active and a node is
        // focused.
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        if(StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "ReportPreparationListPlugin_excel_08", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    //获取左树当前节点的真实实体id
    protected long getLeftCurrentEntityId(){
        // Parses "schemeId#entityId" from the focused node. For example "88#1001" gives 1001. No
        // focus, "0", another tab or an id without "#" gives 0.
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        if(StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, "0") || !StringUtils.equals(currentTab, "orgtab")){
            return 0;
        }
        String[] split = focusNodeId.split("#");
        if (split.length < 2) {
            return 0;
        }
        return IDUtils.toLong(split[1]);
    }

    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = this.getControl("splitcontainerap1");
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    @Override
    public void switchShowLeftPanel(boolean showLeftTree){
        this.setItemvisible(showLeftTree, "splitpanelap2", "lefttreepanel", "flexpanelap");
        this.setItemvisible(!showLeftTree,"multrptpanel");
        switchLeftSplitContainer(showLeftTree);
        // 显示左树时恢复列表选中行，并清空报表区域
        if(showLeftTree) {
            this.selectRow();
            ISpreadContainer spreadContainer = new SpreadContainer(getView(), "report");
            spreadContainer.rebuildSpread(
                    "{\"version\": \"14.2.3\",\"sheetCount\": 0,\"customList\": []}");
            this.getPageCache().remove("spread_mananger_cache_key");
            String[] f7Keys = BgTaskConstant.getInstance().getF7Keys();
            getView().setVisible(false, f7Keys);
            String[] filterKeys = BgTaskConstant.getInstance().getFilterKeys();
            getView().setVisible(false, filterKeys);
            refreshReportList();
            this.setParentPageItemVisible(true);
        }
    }

    public void selectRow(){
        // 先取缓存中的选中行
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            processIds = SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        // 从下标0开始代表第一行，从1开始代表第二行，依此类推
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        //每页行数
        int pageRow = control.getPageRow();
        int pageIndex = 0;
        String currentPageIndex = this.getPageCache().get("currentPageIndex");
        if(StringUtils.isNotEmpty(currentPageIndex)){
            //currentPageIndex为从1开始，所以要标识第几页的时候，需要currentPageIndex-1，这样才表示第几页
            pageIndex = Integer.parseInt(currentPageIndex) - 1;
        }
        DynamicObjectCollection entryEntity =this.getModel().getEntryEntity("billlist_entity");
        List<Integer> containIndex = new ArrayList<>(16);
        int j = 0;
        for (; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);
            if(dynamicObject != null){
                long processId = dynamicObject.getLong("process.id");
                if(processIds.contains(processId)){
                    containIndex.add(pageIndex * pageRow + j);
                }
            }
        }
        if (containIndex.size() > 0){
            int i = 0;
            int [] rows = new int[containIndex.size()];
            for (; i < containIndex.size(); i++) {
                rows[i] = containIndex.get(i);
            }
            control.selectRows(rows, rows[0]);
        } else {
            control.clearEntryState();
        }
    }

    //判断报表面板是否显示
    private boolean reportPanelIsVisible(){
        // True whenever the control can be found on the form, whether or not it is currently
        // shown.
        Control control = this.getView().getControl("multrptpanel");
        return control != null;
    }

    //上报、驳回、审批后状态同步刷新到多报表tab
    private void updateReportStatus(){
        // Needs both the current report id and the cached org view. Either missing skips the
        // update.
        String processid = this.getPageCache().get("current_report_id");
        String orgViewId = this.getPageCache().get("CURRENT_ORG_VIEW");
        if (kd.bos.util.StringUtils.isEmpty(processid) || kd.bos.util.StringUtils.isEmpty(orgViewId)){
            return;
        }
        ApproveBillUtil.updateReportStatus(this.getModelId(), Long.parseLong(processid), Long.parseLong(orgViewId));
        updateReportTabStatus();
    }

    protected void updateReportTabStatus(){
        //刷新报表tab状态
        this.getRptPluginCommonLogic().updateReportTabStatus();
    }

    //审核状态透出
    public void auditRefresh(boolean isAudit) {
        // An audit refresh is refused while there are unsaved changes; a normal refresh always
        // runs.
        if (isAudit && isModified()){
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。",
                    "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.clickRefresh();
    }

    protected boolean isModified() {
        // A business error while checking is shown and treated as unmodified.
        try {
            return (this.getReportProcessPlugin() != null && this.getReportProcessPlugin().isModified());
        } catch (KDBizException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    //根据单据id查询虚实打通的真实单据id
    private Long getVirtualReportProcess() {
        // With an open report plugin, maps the report id to the real process behind it, using the
        // template, scope and spread manager. Otherwise it returns the current id.
        Long reportProcessId = getCurrentReportProcessId();
        if (this.getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = this.getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(this.getTemplateId(), this.getPeriodId(),
                    this.getVersionId(), this.getDataTypeId(), this.getSchemeOrgViewId());
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, this.getApproveBillId(), spreadManager, processQInfo);
        }
        return reportProcessId;
    }

    private Boolean checkReportProcessStatus() {
        // False when the bill status is "B" or "E". No report, id 0, is treated as editable.
        Long reportProcessId = getVirtualReportProcess();
        if (! reportProcessId.equals(0L)) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId, getApproveBillId());
            if (StringUtils.equals(approveBillStatus, "B") ||
                    StringUtils.equals(approveBillStatus, "E")) {
                return false;
            }
        }
        return true;
    }

    //单据审核通过则不允许修改，驳回时按是否需要处理驳回判断
    private Boolean checkReportProcessStatusAndApproveEdit() {
        // An audited bill is not editable. Status "B" is editable only when the rejection must be
        // dealt with; anything else is editable.
        Long reportProcess = getVirtualReportProcess();
        Long approveBillId = getApproveBillId();
        if (! reportProcess.equals(0L)) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess, approveBillId);
            if (StringUtils.equals(approveBillStatus, ApproveBillStatus.AUDIT.getNumber())) {
                return false;
            }

            if (StringUtils.equals(approveBillStatus, "B")) {
                return ApproveUtils.getInstance().isNeedToDealReject(reportProcess
                        , ApproveOptimization.getInstance().getApproveId(this.getView()));
            }
        }
        return true;
    }

    private boolean canSaveReport() {
        // A mutex-locked report and relation-graph entry never save. In an approve bill, saving
        // needs the reject status to allow editing or the model to allow editing non-leaf cells;
        // without a reject status, the user must be an auditor.
        if("true".equals(this.getPageCache().get("lockedbymutex"))) return false;
        if(isFromRelationGraph()) return false;

        if(getRptPluginCommonLogic().isApproveBill()) {
            RejectStatus processRejectStatus = ApproveUtils.getInstance()
                    .getProcessRejectStatus(this.getProcessId(), this.getApproveBillInfo());

            if (processRejectStatus == null) {
                return currentUserIsAuditor();
            } else {
                boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(this.getModelId());
                return processRejectStatus.getCanEdit() || approveEditNoLeaf;
            }
        }
        return true;
    }

    private boolean currentUserIsAuditor() {
        return getRptPluginCommonLogic().currentUserIsAuditor();
    }

    protected void showConfirm(String msg, String callBackId) {
        // Every prompt here uses Yes and No, so handlers compare only with MessageBoxResult.Yes.
        this.getView().showConfirm(msg,
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(callBackId, this));
    }

    private void clearFilterConditionValue(){
        // Resets the five selection fields to the model's default assignment.
        initSearchValue();
    }

    /**
     * 根据条件在树中查询对应的节点数据并展开到该节点
     * @param text 输入的过滤条件
     * @param treeName tree名称
     */
    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap){
        // Searches the cached tree by text, up to depth 999, falling back to matching long
        // numbers. On a hit it expands to and focuses the first match, applies the catalog filter
        // for the catalog tree, reloads the list and stores the SearchResult under treeName plus
        // "search_result" for searchNext.
        TreeView treeView = this.getControl(treeName);
        String rootNodeCache = this.getPageCache().get(treeName);
        SearchResult result = null;
        Map<Long, Member> memberMap = buildOrgMemberMap();
        if(rootNodeCache != null){
            TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            List<TreeNode> hitNode = new ArrayList<>(16);
            root.getTreeNodeListByText(hitNode, text, 999);
            if(CollectionUtils.isEmpty(hitNode)){
                searchTreeByNumber(root, hitNode, text);
            }
            if(hitNode.size() > 0){
                result = new SearchResult(hitNode);

                TreeNode next = result.next(1);
                if(StringUtils.equals("templatecatalogtree",treeName)){
                    //将treenode.id转为实体id缓存
                    cacheTemplateEntityId(next.getId());
                }
                expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
                this.focusLeftTreeNode(treeView,next);
                //刷新结果展示
                searchRenderReportList();
                this.getView().setEnable(this.getCurrentTab().equals("orgtab"), "btn_export_data", "btn_batch_import_data");
                this.getView().setVisible(this.getCurrentTab().equals("orgtab"), "btn_export_data", "btn_batch_import_data");
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。",
                        "TemplateUserPermPlugin_5", "epm-eb-formplugin"));
            }
            getPageCache().put(treeName + "search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    private void searchTreeByNumber(TreeNode root, List<TreeNode> hitNode, String text){
        //如果根节点和文本框吻合，则存起来
		if(StringUtils.isNotBlank(root.getLongNumber()) && root.getLongNumber().contains(text)){
		    hitNode.add(root);
		}
        //遍历当前节点的子节点
        List<TreeNode> children = root.getChildren();
		if(CollectionUtils.isNotEmpty(children)){
			for(TreeNode child : children){
			    searchTreeByNumber(child, hitNode, text);
			}
        }
	}

    /**
	 * 展开检索节点到当前焦点节点
	 *
	 * @param treeView
	 * @param rootNode 树根节点
	 * @param treeName 树区域名, orgtree、templatetree 或 templatecatalogtree
	 * @param node 检索焦点节点
	 * @param treeNodesMap 树节点的缓存集合
	 * @param memberMap 组织成员集合
	 */
	private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {
		// Expands from the node up to the root. Organization cache keys are
		// "schemeId#parentEntityId", built from the node's data (the scheme id) and its parent id,
		// for example "88#900". When the direct parent is not in the tree, the nearest in-scope
		// ancestor from the member map is used instead.
		if(node == null || treeView == null || StringUtils.isEmpty(node.getParentid()) || treeNodesMap == null) {
			return;
		}
		if(rootNode != null) {
			treeView.expand(rootNode.getId());// 展开根节点
		}		
		Object data = node.getData();

		String cacheKey = node.getParentid();
		if("orgtree".equals(treeName)) {
			cacheKey = data.toString() + "#" + cacheKey;
		}
		
		treeView.expand(node.getId());
		TreeNode parentNode = treeNodesMap.get(cacheKey);
		if(parentNode != null) {
			treeView.expand(parentNode.getId());
			expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
		}else if( "orgtree".equals(treeName)) {
		    String nodeId = node.getId();
		    if(StringUtils.isBlank(nodeId)) {
		        return;
            }
            String[] split = nodeId.split("#");
            if(split.length < 2) {
                return;
            }
            Member member = memberMap.get(IDUtils.toLong(split[1]));
            Member orgParentMember = getOrgParentMember(member, memberMap);
            if(orgParentMember != null) {
                parentNode = treeNodesMap.get(split[0]+"#"+orgParentMember.getId());
                if(parentNode != null) {
                    treeView.expand(parentNode.getId());
                    expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
                }
            }
        }
	}

    /**
     * 清除列表的数据
     */
    private void deleteEntryData() {
        // Clears rows from the custom grid before rendering or when no tree is available.
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        entryGridControl.deleteEntryData();
    }

    /**
     * 渲染用户任务列表
     */
    private void renderList() {
        // Renders page 1 of the grid. It asks initReportProcessList for the row ids and the total
        // count. With no rows it shows an empty pager. Otherwise it loads the rows, sets paging,
        // records row indexes by status for colors, updates the view and selects the first row.
        deleteEntryData();

        //起始页，默认为1
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        entryGridControl.getEntryState().setCurrentPageIndex(1);
        int pageRow = entryGridControl.getPageRow();
        List<Long> reportProcessIdList = initReportProcessList(1, pageRow);
        int rowCount = getReportPreparationListLocalSmall().getTotalRowCount();
        int pageSize = reportProcessIdList.size();

        if (pageSize == 0) {
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getView().updateView("billlist_entity");
            return;
        }

        List<DynamicObject> reportProcessDynamicList;
        Set<Long> ids = new HashSet<>(reportProcessIdList);
        reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(ids);

        getModel().beginInit();
        entryGridControl.setEntryPageInfo(pageSize, 0, 0);
        getModel().endInit();

        getModel().beginInit();
        Map<String, Set<Integer>> map = new HashMap<>(16);
        int i=0;
        entryGridControl.renderEntryByPage(reportProcessDynamicList);
        for(DynamicObject processObj : reportProcessDynamicList){
            String statusStr = processObj.getString("status");
            // Groups row indexes by status number, for example rows 0 and 2 under one status and
            // row 1 under another, so one style is built per status.
            Set<Integer> statusSet = map.getOrDefault(statusStr, new HashSet<>(16));
            if(statusSet.isEmpty()){
                map.put(statusStr, statusSet);
            }
            statusSet.add(i);
            i++;
        }
        entryGridControl.setEntryPageInfo(pageSize, rowCount, 0);
        getModel().endInit();
        getModel().updateCache();

        //设置单元格样式
        setStateColor(map);

        this.getView().updateView("billlist_entity");

        //默认选中第一行
        entryGridControl.selectRow(0);

    }

    /**
     * 设置单元格样式
     */
    private void setStateColor(Map<String, Set<Integer>> map) {
        // Colors the status cell: unprepared or incomplete use COLOR[0], completed COLOR[1],
        // anything else COLOR[2]. A one-element array lets the lambda read the color.
        if(map == null || map.isEmpty()){
            return;
        }
        Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
        List<CellStyle> styleList = new ArrayList<>(16);
        for(Map.Entry<String, Set<Integer>> set : entries){
            String key = set.getKey();

            String[] color = {""};
            // 待填报
            if(BgTaskStateEnum.UNPREPARED.getNumber().equals(key)||BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[0];
            }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[1];
            }else{
                color[0] = BgConstant.COLOR[2];
            }

            set.getValue().forEach(it ->{
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(it);
                style.setForeColor(color[0]);
                styleList.add(style);
            });
        }

        EntryGrid entryGrid = this.getView().getControl("billlist_entity");
        entryGrid.setCellStyle(styleList);
    }

    /**
     * 组织按深度序列排列的序号，以便树结构排列上下级关系
     */
    private Map<Long, Integer> orgSeqOfDeep = null ;

    // These three are set only by the three-argument constructor. When set, they replace the
    // framework's view, model and page cache in the overridden getters.
    private IFormView formView;

    private IDataModel dataModel;

    private IPageCache pageCache;

    // Holds the entity and template scope. It is loaded lazily from the page cache and persisted
    // through its setter.
    protected ReportPreparationListLocal reportPreparationListLocal;

    public Map<Long, Integer> getOrgSeqOfDeep(){
        // Maps in-scope entity ids to their position in the organization view's depth-first order.
        // For example, sorted members A, B, C with only A and C in scope give A→0 and C→2. Without
        // a model the map stays empty.
        if(orgSeqOfDeep!=null){
            return orgSeqOfDeep ;
        }
        orgSeqOfDeep = new HashMap<>(16) ;
        IModelCacheHelper iModelCacheHelper = getModelCacheHelper();
        if(iModelCacheHelper==null){
            return orgSeqOfDeep ;
        }
        List<Member> memberSort = iModelCacheHelper.getMemberSort(SysDimensionEnum.Entity.getNumber() , (Long) getOrgViewId() , SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        if(CollectionUtils.isNotEmpty(memberSort)){
            for (int i = 0; i < memberSort.size(); i++) {
                Member member = memberSort.get(i);
                Long memberId = member.getId();
                //这里过滤一下，只保留符合条件的，以便精简，顺便节省内存
                if(getReportPreparationListLocal().getEntityIdSet().contains(memberId)){
                    orgSeqOfDeep.put(memberId , i);
                }
            }
        }
        return orgSeqOfDeep;
    }

    private Map<Long, String> buildTemplateIdNumberMap(Set<Long> reportProcessIds) {
        // Maps template id to template number for the given processes, using the grid control's
        // loader. Empty input gives an empty map.
        Map<Long, String> templateIdNumberMap = new HashMap<>(16);
        if(CollectionUtils.isEmpty(reportProcessIds)){
            return templateIdNumberMap;
        }

        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(reportProcessIds);
        for(DynamicObject value : reportProcessDynamicList){
            templateIdNumberMap.put(value.getLong("template.id") , value.getString("template.number"));
        }
        return templateIdNumberMap;
    }

    /**
     * 树结构中如果有下级，那么都需要算上
     * @param rootNode
     * @param allChildren
     */
    private void getAllChildren(TreeNode rootNode , List<TreeNode> allChildren){
        // Appends every descendant in pre-order. The root itself is not added.
        if(rootNode==null || CollectionUtils.isEmpty(rootNode.getChildren())){
            return;
        }
        List<TreeNode> children = rootNode.getChildren();
        allChildren.addAll(children);
        for(TreeNode child : children){
            getAllChildren(child , allChildren);
        }
    }

    /**
	 * 搜索树列表跳转到下一条
	 * @param i
	 * @param treeName
	 */
	private void searchNext(int i, String treeName) {
        // Moves through stored search hits. The caches are rebuilt first. The stored SearchResult
        // is advanced by i. Beyond either end a tip is shown; otherwise the hit is expanded,
        // focused, filtered for the catalog tree, and the list reloads. The advanced result is
        // saved back as the new cursor.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        IPageCache pageCache = this.getPageCache();
        Map<Long, Member> memberMap = buildOrgMemberMap();
        Tab lefttab = this.getControl("lefttab");
        String currentTab = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);
        if(StringUtils.isEmpty(treeName)) {
			if("orgtab".equals(currentTab)) {// 组织树
				treeNodesMap = getOrgTreeNodesCacheMap();
				if(treeNodesMap == null || treeNodesMap.size() == 0) {
					return;
				}
				treeName = "orgtree";
			}else if("templatetab".equals(currentTab)) {// 模板树
				treeNodesMap = getTemplateTreeNodesCacheMap();
				if(treeNodesMap == null || treeNodesMap.size() == 0) {
					return;
				}
				treeName = "templatetree";
			}
		} else {
		    treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
            if(treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }
		String searchResultCache = pageCache.get(treeName + "search_result");
		if(searchResultCache != null) {
		    SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);

			TreeNode next = result.next(i);
			TreeView tree = (TreeView)getControl(treeName);
			if(next == null) {// 没有更多的搜索结果
				if(i > 0) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
				}
			}else {
				String rootNodeCache = this.getPageCache().get(treeName);
				if(rootNodeCache != null) {
					TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
					// 跳转节点高亮展开
					expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                    focusLeftTreeNode(tree, next);
				}
				if (StringUtils.equals("templatecatalogtree", treeName))
                    cacheTemplateEntityId(next.getId());
				searchRenderReportList();
				pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
			}
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
		}
		
	}

    private void showModelForm() {
        // Opens the model F7 as a single-select modal list, using the model control's filters and
        // preselecting the current model. The choice returns through "modelclick".
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));

        //设置F7过滤条件
        List<QFilter> qFilterList = ((BasedataEdit)getControl("model")).getQFilters();
        if (qFilterList == null){
            qFilterList = new ArrayList<>(16);
        }

        //添加特殊逻辑
        addSpecialParam(listShowParameter);

        listShowParameter.setSelectedRow(getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);

    }

    private void refreshReportList() {
        //清理保存的缓存id
        clearCacheId();
        clearSelectCache();

        initPageData(false, false);
    }

    private void clearSelectCache() {
        getPageCache().put("totalSelect","");
    }

    //获取当前选择的树类别（orgtab-组织树 /templatetab-模板树） 用于搜索框
    private String getCurrentTab() {
        //缓存中获取当前选择的树
        String tempCurrentTab = getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(tempCurrentTab)) {
            return tempCurrentTab;
        }

        Tab lefttab = (Tab)this.getControl("lefttab");
        return lefttab.getCurrentTab();
    }

    //获取当前选择的焦点节点id
    private String getFocusNodeId() {
        // Reads the focus node of the current tab's tree. Without one it falls back to
        // "leftTreeFocusId".
        String result = "";
        String tempCurrentTab = getCurrentTab();
        if ("orgtab".equals(tempCurrentTab)) {
            TreeView orgTree = (TreeView)this.getControl("orgtree");
            Map<String,Object> focusNode = orgTree.getTreeState().getFocusNode();
            if (focusNode == null || focusNode.size() == 0) {
                result = "";
            }
            else {
                result = focusNode.get("id").toString();
            }
        }
        else if ("templatetab".equals(tempCurrentTab)) {
            TreeView templateTree = (TreeView)this.getControl("templatetree");
            Map<String,Object> focusNode = templateTree.getTreeState().getFocusNode();
            if (focusNode == null || focusNode.size() == 0) {
                result = "";
            }
            else {
                result = focusNode.get("id").toString();
            }
        }

        if (StringUtils.isBlank(result)){
            log.info("getFocusNodeId:result.length:" + result.length());
            String leftTreeFocusId = getPageCache().get("leftTreeFocusId");
            if (StringUtils.isNotBlank(leftTreeFocusId)){
                result = leftTreeFocusId;
            }
        }

        log.info("leftFocusNodeId:" + result);
        return result;
    }

    private void addAfterF7SelectListener(AfterF7SelectListener listener, String... keys) {
        IFormView iFormView = this.getView();
        if(iFormView != null){
            for(String key : keys){
                BasedataEdit basedataEdit = (BasedataEdit) iFormView.getControl(key);
                if(basedataEdit != null){
                    basedataEdit.addAfterF7SelectListener(listener);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("modelswitch" );

        this.addClickListeners("btn_export_data");
        addClickListeners(new String[]{"treepanelswitchrpt","btn_refresh","btn_batchcommit","btn_batchopen","searchbefore","searchnext","tsearchbefore",
                "tsearchnext","searchbefore1","searchnext1", "designer_float" , "designer_switchlist"});

        addItemClickListeners("toolbarap","toolbaraprpt","btn_export_data","floatmenuap");
        addF7SelectListener(this, new String[]{"year", "datatype", "version", "schemecondition", "schemeassign"});

        addAfterF7SelectListener(this, "year", "datatype", "version", "schemecondition", "schemeassign");
        addAfterF7SelectListener(this, BgTaskConstant.getInstance().getF7Keys());

        this.addClickListeners("showhidedetail" , "btn_pagedim_float");
        Tab lefttab = (Tab)this.getControl("lefttab");
        lefttab.addTabSelectListener(this);
        Label orglabel = (Label) this.getView().getControl("orgcommit");
        orglabel.addClickListener(this);
        TreeView templateTreeView = (TreeView)this.getControl("templatetree");
        TreeView orgTreeView = (TreeView)this.getControl("orgtree");
        TreeView catalogView = (TreeView)this.getControl("templatecatalogtree");
        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        catalogView.addTreeNodeClickListener(this);
        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);
        Search tsearch = (Search)this.getControl("tsearchap");
        if(tsearch!=null){
            tsearch.addEnterListener(this);
        }
        Search templateSearch1 = (Search) this.getControl("searchap1");
        if(templateSearch1!=null){
            templateSearch1.addEnterListener(this);
        }


        Tab reporttab = (Tab)this.getControl("reporttab");
        if(reporttab != null){
            reporttab.addTabSelectListener(this::tabSelected);
        }

        for( String key : BgTaskConstant.getInstance().getF7Keys() ){
            BasedataEdit basedataEdit_eb = this.getView().getControl(key);
            if(basedataEdit_eb != null){
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
        //filter监听
        addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
    }

    @Override
    public void initialize() {

        super.initialize();

        //初始化报表插件
        initReportPlugin(getPageCache().get("current_rpt_type")  );
        //初始化一个自定义控件
        this.getView().addCustomControls(new String[]{"billlist_entity"});


        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId( "eb_reportprocess" );
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);

            //在预算审核中，设置标题
            boolean isApproveBill = isApproveBill();
            if (isApproveBill) {
                fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin", new Object[0])));
            }

        }
        getPageCache().put("thisPluginNameKey", this.getClass().getName()) ;

    }

    @Override
    public void initReportPlugin(String reporttype) {
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        }

        if (abstractReportPlugin != null) {
            abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());

            Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if(pointMap != null) {
                abstractReportPlugin.setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String)pointMap, Map.class));
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (StringUtils.equals(key, "billlist_entity")) {
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.addHyperClickListener(this);
            entryGrid.setSplitPage(true);
            entryGrid.setCacheId(getFilterListCacheId());
            entryGrid.setSchemeObj(getSchemeObj());
            entryGrid.addDataBindListener(this);
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows();
                    List<Integer> oldRows = evt.getOldRows();
                    clearOldSelectIds(oldRows);
                    cacheSelectIds(newRows);
                }
            });

            Control oldGrid = e.getControl();

            if (oldGrid == null) {
                oldGrid = findControl(key);
            }

            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
                entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
            }

            e.setControl(entryGrid);
        }else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name")
                || e.getKey().startsWith("cellf7")) {
            getReportProcessPlugin().onGetControl(e);
        }
    }

    private void clearOldSelectIds(List<Integer> oldRows) {
        // Removes ids of the deselected rows from the cross-page selection. Nothing happens when
        // no selection is cached.
        String totalSelect = getView().getPageCache().get("totalSelect");
        if(StringUtils.isNotEmpty(totalSelect)){
            Set<Long> totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", row);
                if(entryRowEntity!=null){
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            getView().getPageCache().put("totalSelect",SerializationUtils.serializeToBase64(totalIds));
        }
    }

    private void cacheSelectIds(List<Integer> rows) {
        //总行ids
        Set<Long> ids = new HashSet<>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", row);
            if(entryRowEntity!=null){
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }
        String totalSelect = getView().getPageCache().get("totalSelect");
        Set<Long> totalIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }

        totalIds.addAll(ids);

        getView().getPageCache().put("totalSelect",SerializationUtils.serializeToBase64(totalIds));
    }

    /**
     * 遍历结构树找到指定key的控件
     */
    private Control findControl(String key) {
        // Searches the form tree for the control when the event supplies none.
        FormRoot root = (FormRoot)getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * 递归寻找指定key的控件
     */
    private Control findControl(String key, List<Control> items) {
        // Depth-first search through containers; returns the first control with the key.
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        Object modeIdObj = customParams.get("model");
        Object billProcessIdObj = customParams.get("BILL_PROCESSID");
        Object billOrgIdObj = customParams.get("BILL_ORGID");
        Object schemeId = customParams.get("source");
        Object status = customParams.get("status");
        // The status parameter is cached so filterContainerInit applies it as the status filter
        // default once.
        if(status != null){
            getPageCache().put("status", String.valueOf(status));
        }
        getView().setEnable(false, "year", "version", "datatype");
        getView().setVisible(false, "eb_dimcontentpanel");
        getPageCache().put("isExamineVisible", "false");
        boolean isApproveBill = isApproveBill();
        boolean isCentralBill = isCentralBill();
        if (isApproveBill) {
            // Approve entry needs the model, the bill process ids, the bill organization and the
            // source scheme; otherwise a tip ends setup.
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1", "epm-eb-formplugin", new Object[]{}));
                return;
            }

            // "1" is approve entry; other values are message approve, which locks the condition
            // fields and hides the toolbar and template tab.
            if ("1".equals(getApproveBill())) {
                cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
            } else {
                cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
                getView().setEnable(false, "year", "version", "datatype", "schemecondition", "schemeassign");
                getView().setVisible(false, "toolbarap" ,"templatetab");
            }
            getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            getPageCache().put("modelid", modeIdObj.toString());
            getPageCache().put("source", schemeId.toString());
            getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            initModel();
            initSearchValueFromApprove();

            String curAuditNodeName = getCurAuditNodeName();
            if (kd.bos.util.StringUtils.isNotEmpty(curAuditNodeName)){
                getPageCache().put("curAuditNodeName", curAuditNodeName);
            }

            // Opened from Excel, the examine report list is shown directly.
            if ("excel".equals(customParams.get("sourceFrom"))) {
                getPageCache().put("sourceFrom", "excel");
                itemClick(new ItemClickEvent(this, "examinereport_inlist", ""));
            }

        } else if(isFromRelationGraph()){
            getView().setEnable(false, "year", "version", "datatype", "schemecondition", "schemeassign");
            getView().setVisible(false, "toolbarap" ,"templatetab");
            getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            getPageCache().put("modelid", modeIdObj.toString());
            getPageCache().put("source", schemeId.toString());
            getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            initModel();
            initSearchValueFromApprove();

            getPageCache().put("current_taskp", String.valueOf(getSchemeId()));

            // Relation-graph entry opens every report listed in the bill process ids.
            getRptPluginCommonLogic().batchOpenReports(new HashSet<>(getRptProcessIdListFromApprove()));

        } else if (!isFromExamineCheckReport()) {
            getView().setVisible(true, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
            initModel();
            initSearchValue();
        }
        try{
            //集团报表模板引用指向更新
            new QuoteTemplateUpgradeService().upgradeTemplateQuote(getModelId(), false);
        }catch (Exception exp){
            log.error(exp);
            String errorInfo = ResManager.loadKDString("模板引用升级发生异常，请稍后再试。", "ReportPreparationListPlugin_42", "epm-eb-formplugin", new Object[]{});
            if (exp instanceof KDBizException) {
                errorInfo= exp.getMessage();
            }
            getView().showTipNotification(errorInfo);
            return;
        }
        
        initPageData(true, true);

        // 更新审批单单据状态
        if (getRptPluginCommonLogic().isInProcessApproveBill()){
            updateApproveBillStatusLabel();
        }

        setVisible();
        boolean fromAuditPage=isFromAuditPage();
        if (isApproveBill) {
            IFormView iFormView = this.getView().getParentView();
            if (iFormView == null) {
                return;
            }
            // When the parent page shows its list and this is not a central bill, the left list is
            // collapsed; otherwise all reports are opened.
            String isShowList = iFormView.getPageCache().get("isShowList");//是否显示左边列表区域
            if (StringUtils.isNotEmpty(isShowList) && !isCentralBill) {//集中编制不走这里
                setCollapsible("splitcontainerap1", "splitpanelap2", true);
                getView().setVisible(false, "btn_tolist");
            } else {
                openAllRpt();
                boolean visible = !isCentralBill || (CentralOptimization.getInstance().isFromCentralList(getView())
                                                    && !CentralOptimization.getInstance().isCentralOpenAll(getView()));
                getView().setVisible(visible, "btn_tolist");
            }
            setCollapsible("splitcontainerap", "splitpanelap", true);
            if(fromAuditPage && !ApproveUtils.getInstance().isExtClassExist()){
                getView().setVisible(false, "exit");
            }
        } else {
        	getView().setVisible(false, "btn_tolist");
        }
        //报表打开汇总审批 驳回意见是否可见
        boolean rejectOpinion = ApproveUtils.getInstance().getApproveParam(this.getModelId(), "rejectopinion");
		if (fromAuditPage) {
		    getView().setVisible(ApproveUtils.getInstance().getApproveParam(this.getModelId(), "shrink"), "btn_approve");
        	//报表打开汇总审批按钮 是否添加 驳回到报表 按钮  是否添可见的条件
        	boolean rejectOnReport = ApproveUtils.getInstance().getApproveParam(this.getModelId(), "rejectonreport");//控制驳回到报表是否可见
        	boolean fromHasDealPage = isFromHasDealPage();//是否从审批历史过来
            String billStatus = (String)getView().getFormShowParameter().getCustomParam("billstatus");
            // Rejecting is offered only for bill status "B" outside the has-dealt page, and only
            // when the model enables reject-on-report or reject opinions.
            boolean isSubmit = "B".equals(billStatus) && !fromHasDealPage;
            getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
            getView().setEnable(isSubmit && rejectOpinion, "btn_reject");
            getView().setVisible(isSubmit && rejectOnReport && !isCentralBill, "btn_rejectonreport");//集中编制不走这里
            ApproveOptimization.getInstance().setWfRefBtnVisible(getView().getParentView(),getView());
        } else {
            getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
            getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
        }
        getView().setVisible(isApproveBill, "btn_approveopinion", "exportdownloadlist");
        getView().setVisible(!isApproveBill, "btn_import_data", "btn_export_template", "audittype", "auditor");
        getView().setVisible(rejectOpinion, "rejectopinion", "rejecthasmodify");
        boolean reCalcVisible = !isApproveBill && !isCentralBill && CommonUtils.btnReCalcVisible(this.getModelId());//集中编制不走这里
        getView().setVisible(reCalcVisible, "btn_recalc");// 没有审批单，才会显示试算按钮
        //设置 是否显示 标识简称，编码
        ReportHelper.setLongNameNumDisVisible(getModelId(), getView());
    }

    private ReportPreparationSchemeAssignFilter getDefaultSchemeAssignFilter() {

        DynamicObjectCollection schemeAssignRecord = getSchemeAssignRecord();
        if(CollectionUtils.isEmpty(schemeAssignRecord)){
            return null;
        }
        DynamicObject schemeAssignObj = getDefaultSchemeAssignRecord();

        if(schemeAssignObj != null){
            return new ReportPreparationSchemeAssignFilter(
                    schemeAssignObj.getLong("id"),
                    schemeAssignObj.getLong("scheme"),
                    schemeAssignObj.getLong("year"),
                    schemeAssignObj.getLong("datatype"),
                    schemeAssignObj.getLong("version"));
        }else {
            Map<String,Long> userSelect= UserSelectUtils.getWholeUserSelectByBusinessModelId(getView(),getModelId(),Map.class);
            if(userSelect!=null && userSelect.get("schemeassign")!=null){
                //条件都选中即可，因为这里的选中是用户切换过来的，所以不需要管审核状态是否对
                return new ReportPreparationSchemeAssignFilter(
                    userSelect.get("schemeassign"),
                    userSelect.get("schemecondition"),
                    userSelect.get("year"),
                    userSelect.get("datatype"),
                    userSelect.get("version"));
            }
            DynamicObject newestSchemeAssign = getNewestSchemeAssign();
            if (newestSchemeAssign != null) {
                return new ReportPreparationSchemeAssignFilter(
                        newestSchemeAssign.getLong("id"),
                        newestSchemeAssign.getLong("scheme"),
                        newestSchemeAssign.getLong("year"),
                        newestSchemeAssign.getLong("datatype"),
                        newestSchemeAssign.getLong("version"));
            }
        }
        return null;
    }

    /**
     * 更新审批单状态
     */
    private void updateApproveBillStatusLabel() {
        // Shows the label for bill status "B", "C" or "E" and hides the list switch when a bill
        // exists.
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus",
                new QFilter("id", "=", approveBillId).toArray());
        if (approveBill != null) {
            String billStatus = approveBill.getString("billstatus");
            if ("B".equals(billStatus)) {
                getView().setVisible(true, "approvebillstatus","unapprovestatus");
            } else if ("C".equals(billStatus)) {
                getView().setVisible(true, "approvebillstatus","incompletestatus");
            } else if ("E".equals(billStatus)) {
                getView().setVisible(true, "approvebillstatus","completestatus");
            }
            getView().setVisible(false, "treepanelswitchrpt");
        }
    }

    private void setVisible() {
        // Approve entry shows batch import; the scheme field is always hidden.
        if (this.isApproveBill()) {
            getView().setVisible(true, "btn_batch_import_data");
        }
        getView().setVisible(false, "scheme");
    }

    @Override
    public Long getModelId() {
        /**
         * 以防万一，这里还是先从缓存当中先去一次
        **/
        String modelidStr = getPageCache().get("modelid");
        if (StringUtils.isNotEmpty(modelidStr)) {
            Long modelId = IDUtils.toLong(modelidStr);
            if (IDUtils.isEmptyLong(modelId)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[]{}), this.getView(), closeCallBack);
                return 0L;
            }
            return modelId;
        }

        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model",false);
        if (IDUtils.isEmptyLong(modelId)) {
            //模型为空
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[]{}), this.getView(), closeCallBack);
            return 0L;
        }
        getPageCache().put("modelid", modelId + "");
        return modelId;
    }

    @Override
    public void clickRefresh() {
        workFlowStatusChanged();
    }

    /**
     * 修改报表状态时的动作
     */
    @Override
    public void workFlowStatusChanged() {
        // Reloads the list and, when the report panel exists, the selected report.
        refreshReportList();
        // 如果报表面板展示，则进行刷新
        if (reportPanelIsVisible()) {
            itemClick(new ItemClickEvent(this, "refresh", ""));
        }
    }

    /**
     * 获取组织范围
     */
    @Override
    public QFilter setEntityFilter() {
        // Returns null unless both an organization and a template are cached. Otherwise it filters
        // to the model and, when the template has an organization range, to the current
        // organization or numbers in that range.
        QFilter qFilter;
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long schemeAssignId = IDUtils.toLong(getPageCache().get("current_processid"));
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, schemeAssignId, ProcessTypeEnum.REPORT);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        } else {
            qFilter = null;
        }
        return qFilter;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {

        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
            // 初始化报表平台插件
            initReportPlugin(getPageCache().get("current_rpt_type"));
        }
        return this.abstractReportPlugin;
    }

    /**
     * 判断插件类型和报表类型是否匹配
     * @param plugin 当前插件
     * @return true 匹配，或者无法判断
     */
    private boolean matchPluginType(AbstractReportPlugin plugin){
        // A missing plugin or an unknown type counts as matching, so no recreation happens.
        String rpt_type = null;
        if(plugin != null && (rpt_type = getPageCache().get("current_rpt_type")) != null) {
            if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)){
                return plugin instanceof DynamicReportProcess;
            }else if(BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)){
                return plugin instanceof FixReportProcess;
            }else{
                return true;
            }
        }else {
            return true;
        }
    }

    private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
        getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
    }

	public void initTreeData() {
		// Fills the entity and template scope. It needs an existing scheme assignment for the
		// chosen values. Approve and relation-graph entry use the bill's reports that pass the
		// scheme permissions; otherwise the helper computes the entity scope, then the template
		// scope and the user's template permissions.
		Boolean aBoolean = checkSchemeAssign();
		if (!aBoolean) {
			return;
		}
		ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
		Long modelId = getModelId();
		Long schemeId = getSchemeId();
		Long dataSetId = getSchemeBizRange();
		Long entityViewId = getSchemeOrgViewId();
		if (isApproveBill() || isFromRelationGraph()) {
			Set<Long> templatePermInScheme = getTemplateEntityPermHelper().getTemplatePermInScheme(schemeId);
			Set<Long> entityPermInScheme = getTemplateEntityPermHelper().getEntityPermInScheme(schemeId,getModelCacheHelper(),entityViewId);
			List<ReportProcess> reportProcessFromApprove = this.getReportProcessFromApprove(null);
			Set<Long> entityIdFromApprove = new HashSet<>(16);
			Set<Long> templateIdFromApprove = new HashSet<>(16);
			for (ReportProcess reportProcess : reportProcessFromApprove) {
				if(templatePermInScheme.contains(reportProcess.getTemplateId())){
					templateIdFromApprove.add(reportProcess.getTemplateId());
				}
				if(entityPermInScheme.contains(reportProcess.getEntityId())){
					entityIdFromApprove.add(reportProcess.getEntityId());
				}
			}
			getReportPreparationListLocal().setEntityIdSet(entityIdFromApprove);
			getReportPreparationListLocal().setTemplateIdSet(templateIdFromApprove);
			return;
		}
		Set<Long> entityIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, dataSetId,entityViewId);
		if(entityIdQuoteInTemplate == null){
			entityIdQuoteInTemplate  = new HashMap<>(16);
		}
		Set<Long> templateIdSet = reportPreparationListHelper
				.getTemplateTreeIdSet(modelId, schemeId, this.getCurrentSchemeAssignId(), entityViewId, entityIdSet,entityIdQuoteInTemplate);

		userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIdSet,
				entityIdSet);
		getReportPreparationListLocal().setEntityIdSet(entityIdSet);
		getReportPreparationListLocal().setTemplateIdSet(templateIdSet);
	}

	private Integer getCurrentEntityCount() {
		// Counts in-scope entities within the focused node's full range. For example 1500 members
		// with 1200 in scope gives 1200.
		long leftCurrentEntityId = getLeftCurrentEntityId();
		Set<Long> currentEntityAllRange = getReportPreparationListHelper().parseEntityRangeIdSet(getModelCacheHelper(),getSchemeOrgViewId(), leftCurrentEntityId, RangeEnum.ALL.getIndex());
		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		int  count = 0;
		for(Long  aLong : currentEntityAllRange){
			if(entityIdSet.contains(aLong)){
				count += 1;
			}
		}
		return count;
	}

	private void buildLeftTree(){
		// Builds the organization tree on the organization tab; otherwise the template tree.
		if (StringUtils.equals("orgtab",  getCurrentTab())) {
			buildOrgTree();
		} else {
			buildTemplateTree();
		}
	}

	public ReportPreparationListPlugin() {
	}

	// Lets callers drive this plugin with a given view, model and page cache, which the overridden
	// getters return.
	public ReportPreparationListPlugin(IFormView formView, IDataModel dataModel,IPageCache pageCache) {
		this.formView = formView;
		this.dataModel = dataModel;
		this.pageCache=pageCache;
	}

	@Override
	public IPageCache getPageCache() {
		if(pageCache != null){
			return pageCache;
		}
		return super.getPageCache();
	}

	@Override
	public IDataModel getModel() {
		if(dataModel != null){
			return dataModel;
		}
		return super.getModel();
	}

	@Override
	public IFormView getView() {
		if(formView != null){
			return formView;
		}
		return super.getView();
	}

	public List<ReportProcess> getCurrentEntityAllReportProcessList(){
		// Report processes of the focused entity within the template scope, for the chosen scheme
		// and assignment.
		Set<Long> templateIds = getReportPreparationListLocal().getTemplateIdSet();
		return getReportPreparationListHelper().getCurrentEntityAllReportProcess(getModelId(),getPeriodId(), getDataTypeId(), getVersionId(),getModelCacheHelper(),getSchemeOrgViewId(),getSchemeId(),getCurrentSchemeAssignId(),getLeftCurrentEntityId(),templateIds);
	}

	/**
	 * 加载任务单数据id
	 */
	public List<Long> initReportProcessList(int startPage, int pageSize) {
		// Returns one page of visible report-process ids and stores the total row count. It needs
		// a model, a period, a data type, a version and both scopes. The organization tab filters
		// by the focused entities and the catalog filter; the template tab by the focused
		// templates over the whole entity scope.
		List<Long> reportProcessIdByPage = new ArrayList<>(16);
		QFilter qFilter = filterReportProcessListByFilter();
		Long modelId = getModelId();
		Set<Long> quoteTemplateIdSetInPageDim =getReportPreparationListHelper().getQuoteTemplateIdSetInPageDim(getModelCacheHelper(),modelId);
		Map<Long, Set<Object>> templateEntityRangeMap =  getTemplateEntityPermHelper().getTemplateEntityRangeMap(this.getSchemeId());
		// A null range map stops the load with an empty page.
		if(templateEntityRangeMap==null) {
			return reportProcessIdByPage;
		}
		Long periodId = getPeriodId();
		Long dataTypeId = getDataTypeId();
		Long versionId = getVersionId();
		if (IDUtils.isEmptyLong(modelId)) {
			return reportProcessIdByPage;
		}
		if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) || IDUtils.isEmptyLong(versionId)) {
			return reportProcessIdByPage;
		}
		//过滤树的范畴内
		Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		if(CollectionUtils.isEmpty(templateIdSet) || CollectionUtils.isEmpty(entityIdSet)) {
			return reportProcessIdByPage;
		}
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		if(modelCacheHelper == null){
			return reportProcessIdByPage;
		}
		String currentTab = getCurrentTab();
		Set<Long> filterTemplateIds = new HashSet<>(16);
		Set<Long> filterEntityIds = getReportPreparationListLocalSmall().getCurrentLeftEntityIds();
		// Organization tab. The entity filter reuses the saved ids or recomputes them. Templates
		// are the whole scope narrowed by the catalog filter; for example {1,2,3} with a filter of
		// {2,3,9} gives {2,3}.
		if("orgtab".equals(currentTab)){
			if(CollectionUtils.isEmpty(filterEntityIds)){
				Boolean orgAllChildChkValue = getOrgAllChildChkValue();
				filterEntityIds = new HashSet<>(getLeftTreeNodeIds(orgAllChildChkValue));
				getReportPreparationListLocalSmall().setCurrentLeftEntityIds(filterEntityIds);
			}
			if(CollectionUtils.isEmpty(filterEntityIds)){
				return reportProcessIdByPage;
			}
			filterTemplateIds.addAll(templateIdSet);
			String templateEntityIdStr = getPageCache().get("templateEntityIds");
			if(StringUtils.isNotEmpty(templateEntityIdStr)){
				Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templateEntityIdStr);
				filterTemplateIds = filterTemplateIds.stream().filter(ids::contains)
						.collect(Collectors.toSet());
			}
		}else{
			// Template tab. The focused node and its descendants give the template filter;
			// entities are the whole scope.
			filterTemplateIds = new HashSet<>(getLeftTreeNodeIds(Boolean.FALSE));
			if(CollectionUtils.isEmpty(filterTemplateIds)){
				return reportProcessIdByPage;
			}
			if(CollectionUtils.isEmpty(filterEntityIds)){
				filterEntityIds = new HashSet<>(16);
			}
			filterEntityIds.addAll(entityIdSet);
		}
		// Approve and relation-graph rows are grouped by entity in query order. The total counts
		// filtered rows before the permission check.
		if(isApproveBill() || isFromRelationGraph()){
			int totalRowCount = 0;
			Map<Long, List<Map<String, Long>>> entityRowMap = new LinkedHashMap<>(16);
			List<ReportProcess> reportProcessFromApprove = this.getReportProcessFromApprove(qFilter);
			for(ReportProcess reportProcess : reportProcessFromApprove){
				Long entityId = reportProcess.getEntityId();
				Long templateId = reportProcess.getTemplateId();
				Long reportProcessId = reportProcess.getId();
				if(filterEntityIds.contains(reportProcess.getEntityId())
						&& filterTemplateIds.contains(templateId)){
					List<Map<String, Long>> entityMapList = entityRowMap.computeIfAbsent(entityId, t -> {
						return new ArrayList<>(16);
					});
					Map<String, Long> stringLongMap = new LinkedHashMap<>(16);
					stringLongMap.put("id", reportProcessId);
					stringLongMap.put("template", templateId);
					entityMapList.add(stringLongMap);
					totalRowCount ++;
				}
			}
			getReportPreparationListLocalSmall().setTotalRowCount(totalRowCount);
			if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
				entityIdQuoteInTemplate = getReportPreparationListHelper()
						.entityIdQuoteInTemplate(filterTemplateIds, modelCacheHelper, this.getSchemeId(),
								this.getCurrentSchemeAssignId(), getSchemeOrgViewId(), modelId);
			}
			return getOrgTabReportProcessIdListByPage(startPage, pageSize, filterEntityIds,
					entityRowMap, templateEntityRangeMap, quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate);
		}else{
			return getReportProcessIdListByPage(modelId,periodId,versionId,dataTypeId,startPage,pageSize,filterEntityIds,filterTemplateIds,qFilter,templateEntityRangeMap,quoteTemplateIdSetInPageDim);
		}
	}

	private  List<Long[]>  queryReportProcessList(Long modelId, Long periodId, Long versionId, Long dataTypeId,
	 Set<Long> filterTemplateIds, Set<Long> filterEntityIds, QFilter qFilter){

		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("period", "=", periodId);
		filter.and("version", "=", versionId);
		filter.and("datatype", "=", dataTypeId);
		if (CollectionUtils.isNotEmpty(filterTemplateIds)) {
			if (filterTemplateIds.size() == 1) {
				List<Long> temp = new ArrayList<>(filterTemplateIds);
				filter.and("template", "=", temp.get(0));
			} else {
				filter.and("template", "in", filterTemplateIds);
			}
		}
		if (CollectionUtils.isNotEmpty(filterEntityIds)) {
			if (filterEntityIds.size() == 1) {
				List<Long> temp = new ArrayList<>(filterEntityIds);
				filter.and("entity", "=", temp.get(0));
			} else {
				filter.and("entity", "in", filterEntityIds);
			}
		}
		if (qFilter != null) {
			filter.and(qFilter);
		}
		List<Long[]> ids = new LinkedList<>();
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("queryReportProcessList",
				"eb_reportprocess",
				"id, entity, template",
				filter.toArray(), "template.number asc")){
			if(dataSet != null){
				dataSet.forEach(row -> ids.add(new Long[]{row.getLong(0), row.getLong(1), row.getLong(2)}));
			}
		}
		return ids;
	}

	private List<List<Long>> divideCollectionToPart(List<Long> entitySortIds) {
		// Splits entity ids into chunks. Fewer than 2100 stay together; otherwise chunks hold
		// 2000. For example 4500 gives 2000, 2000 and 500. There is always at least one chunk.
		int partItemCount = 0;
		List<List<Long>> partList = new ArrayList<>(16);
		List<Long> part = new ArrayList<>(16);
			partList.add(part);
		if(entitySortIds.size() < 2100){
			part.addAll(entitySortIds);
		}else{
			int partSize = 2000;

			for(Long filterEntityId : entitySortIds){
				if(partItemCount < partSize){
					part.add(filterEntityId);
				}else{
					partItemCount = 0;
					part = new ArrayList<>(16);
					part.add(filterEntityId);
					partList.add(part);
				}
				partItemCount++;
			}
		}
		return partList;
	}

	private List<Long>  queryReportProcessByThreadPool(int startPage, int pageSize, Long modelId, Long periodId, Long versionId,
												Long dataTypeId, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter,
												Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim,boolean isEntityTab) {
		List<Long> reportProcessIdByPage  =  new ArrayList<>(16);
		if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
			// Cached under "filterTemplateIds" plus the template set's hash code, so one template
			// set computes it once per page.
			String entityIdQuoteInTemplateStr = this.getPageCache().get("filterTemplateIds"+filterTemplateIds.hashCode());
			if(StringUtils.isNotEmpty(entityIdQuoteInTemplateStr)){
				entityIdQuoteInTemplate = (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(entityIdQuoteInTemplateStr);
			}else{
				entityIdQuoteInTemplate = getReportPreparationListHelper()
						.entityIdQuoteInTemplate(filterTemplateIds, modelCacheHelper, this.getSchemeId(),
								this.getCurrentSchemeAssignId(), getSchemeOrgViewId(), modelId);
				this.getPageCache().put("filterTemplateIds"+filterTemplateIds.hashCode(),SerializationUtils.serializeToBase64(entityIdQuoteInTemplate));
			}

		}
		if (userTemplatePermDetails == null) {
			userTemplatePermDetails =  TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, filterTemplateIds,
			filterEntityIds);
		}
		List<List<Long>> partList ;
		if(isEntityTab){
			// Organization tab: entities are sorted by depth-first order before chunking.
			Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
			//此处对机构进行排序
			List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
				int seq = -1;
				Integer orgSeq1 = orgSeqOfDeep.get(o1);
				Integer orgSeq2 = orgSeqOfDeep.get(o2);
				if(orgSeq1 == null || orgSeq2 == null){
					return seq;
				}
				seq = orgSeq1 - orgSeq2;
				return seq;
			}).collect(Collectors.toList());
			partList = divideCollectionToPart(entitySortIds);
		}else{
			partList = divideCollectionToPart(new ArrayList<>(filterEntityIds));
		}
		//  缓存那些可以新建任务单
		Map<String, Boolean> canAddReportProcessMap = null;
		String canAddReportProcessMapStr = this.getPageCache().get("canAddReportProcessMap");
		if (StringUtils.isNotEmpty(canAddReportProcessMapStr)) {
			// The permission results cached in the page cache are reused until propertyChanged
			// removes them.
			canAddReportProcessMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(canAddReportProcessMapStr, Map.class);
		} else {
			canAddReportProcessMap = new HashMap<>(16);
		}
		int  canAddReportProcessMapSize = canAddReportProcessMap.size();
		int  rowIndex = 0;
		// The first row of the page. For example, page 3 with 20 rows starts at 40.
		int  startRowIndex = (startPage -1) * pageSize;

		Map<String, List<Member>> entityRangeCache  = new HashMap<>(16);
		List<Long> templateSortIds = ReportSchemeTemplateSortService.getInstance().getTemplateIdsBySort(getCurrentSchemeAssignId(), filterTemplateIds);
		for(List<Long> longs : partList){
			if(reportProcessIdByPage.size() == pageSize){
				// 页面展示的数量相同则结束
				break;
			}
			Set<Long> entityIds = new HashSet<>(longs);
			List<Long[]> dynamicObjects = queryReportProcessList(modelId,periodId,versionId,dataTypeId,
					filterTemplateIds,entityIds,qFilter);
			// A chunk whose rows all fall before the page start is skipped without checks.
			// Otherwise the count is rolled back and rows are counted one by one.
			rowIndex += dynamicObjects.size();
			if(rowIndex < startRowIndex){
				continue;
			}else{
				rowIndex -= dynamicObjects.size();
			}
			if(isEntityTab){
				Map<Long, List<Map<String,Long>>> entityListMap = new HashMap<>(16);
				for(Long[] ids : dynamicObjects){
					long id = ids[0];
					long entity = ids[1];
					long template = ids[2];
					List<Map<String, Long>> maps = entityListMap.computeIfAbsent(entity, t -> new ArrayList<>(16));
					Map<String,Long> map = new HashMap<>(16);
					map.put("id",id);
					map.put("template",template);
					maps.add(map);
				}
				for(Long entityId : longs){
					if(reportProcessIdByPage.size() == pageSize){
						break;
					}
					List<Map<String, Long>> maps = entityListMap.get(entityId);
					if(CollectionUtils.isEmpty(maps)){
						continue;
					}
					for(Map<String,Long> map : maps){
						if(reportProcessIdByPage.size() == pageSize){
							break;
						}
						long id = map.get("id");
						long template = map.get("template");
						Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(template + "_" + entityId, f -> {
							return getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, template, entityId, quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate, getModelCacheHelper(),
									getSchemeOrgViewId(), entityRangeCache, userTemplatePermDetails);
						});
						// Only allowed rows advance the offset or join the page.
						if (canAddReportProcess) {
							if(rowIndex < startRowIndex){
								rowIndex++;
								continue;
							}
							reportProcessIdByPage.add(id);
							rowIndex ++;
						}
					}
				}
			}else{
				Map<Long, List<Map<String,Long>>> templateListMap = new HashMap<>(16);
				for(Long[] ids : dynamicObjects){
					long id = ids[0];
					long entity = ids[1];
					long template = ids[2];
					List<Map<String, Long>> maps = templateListMap.computeIfAbsent(template, t -> new ArrayList<>(16));
					Map<String,Long> map = new HashMap<>(16);
					map.put("id",id);
					map.put("entity",entity);
					maps.add(map);
				}
				// Template tab: templates follow the scheme's sort order.
				for(Long templateId : templateSortIds){
					if(reportProcessIdByPage.size() == pageSize){
						break;
					}
					List<Map<String, Long>> maps = templateListMap.get(templateId);
					if(CollectionUtils.isEmpty(maps)){
						continue;
					}
					for(Map<String,Long> map : maps){
						if(reportProcessIdByPage.size() == pageSize){
							break;
						}
						long id = map.get("id");
						long entityId = map.get("entity");
						Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(templateId + "_" + entityId, f -> {
							return getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap,templateId,entityId, quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate, getModelCacheHelper(),
									getSchemeOrgViewId(), entityRangeCache, userTemplatePermDetails);
						});
						if (canAddReportProcess) {
							if(rowIndex < startRowIndex){
								rowIndex++;
								continue;
							}
							reportProcessIdByPage.add(id);
							rowIndex ++;
						}
					}
				}
			}
		}
		// The permission cache is rewritten only when new results were added.
		if(canAddReportProcessMapSize != canAddReportProcessMap.size()){
			this.getPageCache().put("canAddReportProcessMap", SerializationUtils.toJsonString(canAddReportProcessMap));
		}
		// The total is entities times templates, for example 50 by 8 gives 400. It is not a count
		// of returned rows.
		int totalRow = filterEntityIds.size() * filterTemplateIds.size();
		getReportPreparationListLocalSmall().setTotalRowCount(totalRow);
		return reportProcessIdByPage;
	}

    private List<Long> getReportProcessIdListByPage(Long modelId, Long periodId, Long versionId, Long dataTypeId, int startPage,
            int pageSize, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter filter, Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim) {
        if ("orgtab".equals(this.getCurrentTab())) {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds,
                    filterTemplateIds, filter, templateEntityRangeMap, quoteTemplateIdSetInPageDim, true);
        }
        return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds,
                filterTemplateIds, filter, templateEntityRangeMap, quoteTemplateIdSetInPageDim, false);
    }

    /**
     * 按组织顺序分页取出可显示的报表填报ID
     */
    private List<Long> getOrgTabReportProcessIdListByPage(int startPage, int pageSize, Set<Long> filterEntityIds,
            Map<Long, List<Map<String, Long>>> entityRowMap, Map<Long, Set<Object>> templateEntityRangeMap,
            Set<Long> quoteTemplateIdSetInPageDim, Map<Long, Set<Long>> entityIdQuoteInTemplate) {
        // Pages the approve or graph rows by entity depth order. The start is reached by raw row
        // counts, and the permission check runs only on rows from the start on. For example, start
        // 0 with 3 rows for entity A moves the counter from -1 to 0, 1 and 2.
        List<Long> reportProcessIdByPage = new ArrayList<Long>(16);
        int rowIndex = -1;
        int startRowIndex = (startPage - 1) * pageSize;
        Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
        List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
            int seq = -1;
            Integer orgSeq1 = orgSeqOfDeep.get(o1);
            Integer orgSeq2 = orgSeqOfDeep.get(o2);
            if (orgSeq1 != null && orgSeq2 != null) {
                seq = orgSeq1 - orgSeq2;
            }
            return seq;
        }).collect(Collectors.toList());
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entitySortIds) {
            List<Map<String, Long>> maps = entityRowMap.get(entityId);
            if (CollectionUtils.isEmpty(maps)) {
                continue;
            }
            if (reportProcessIdByPage.size() == pageSize) {
                break;
            }
            rowIndex += maps.size();
            if (rowIndex < startRowIndex) {
                continue;
            }
            rowIndex -= maps.size();
            for (Map<String, Long> map : maps) {
                Long fid = map.get("id");
                Long templateId = map.get("template");
                rowIndex++;
                if (rowIndex < startRowIndex) {
                    continue;
                }
                if (reportProcessIdByPage.size() == pageSize) {
                    break;
                }
                boolean canAddReportProcess = getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, templateId, entityId,
                        quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate, getModelCacheHelper(), getSchemeOrgViewId(), entityRangeCache, userTemplatePermDetails);
                if (canAddReportProcess) {
                    reportProcessIdByPage.add(fid);
                }
            }
        }
        entityRangeCache = null;
        return reportProcessIdByPage;
    }

    public ReportPreparationListLocalSmall getReportPreparationListLocalSmall() {
        // Loaded once from the page cache's big objects, or created empty.
        if (this.reportPreparationListLocalSmall == null) {
            String reportPreparation = this.getPageCache().getBigObject("reportPreparationListLocalSmall");
            if (StringUtils.isNotBlank(reportPreparation)) {
                this.reportPreparationListLocalSmall = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocalSmall.class);
            } else {
                this.reportPreparationListLocalSmall = new ReportPreparationListLocalSmall();
            }

        }

        return this.reportPreparationListLocalSmall;
    }

    public void setReportPreparationListLocalSmall(ReportPreparationListLocalSmall reportPreparationListLocalSmall) {
        // Persists as JSON in the big-object cache; null removes it.
        this.reportPreparationListLocalSmall = reportPreparationListLocalSmall;
        if (reportPreparationListLocalSmall == null) {
            this.getPageCache().removeBigObject("reportPreparationListLocalSmall");
        } else {
            this.getPageCache().putBigObject("reportPreparationListLocalSmall", SerializationUtils.toJsonString(reportPreparationListLocalSmall));
        }
    }

    public ReportPreparationListLocal getReportPreparationListLocal() {
        // Loaded once from the big-object cache, or created empty.
        if (this.reportPreparationListLocal == null) {
            String reportPreparation = this.getPageCache().getBigObject("reportPreparationListLocal");
            if (StringUtils.isNotBlank(reportPreparation)) {
                this.reportPreparationListLocal = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocal.class);
            } else {
                this.reportPreparationListLocal = new ReportPreparationListLocal();
            }

        }

        return this.reportPreparationListLocal;
    }

    public void setReportPreparationListLocal(ReportPreparationListLocal reportPreparationListLocal) {
        // Persists the scope as JSON; null removes it so the next read starts empty.
        this.reportPreparationListLocal = reportPreparationListLocal;
        if (reportPreparationListLocal == null) {
            this.getPageCache().removeBigObject("reportPreparationListLocal");
        } else {
            this.getPageCache().putBigObject("reportPreparationListLocal", SerializationUtils.toJsonString(reportPreparationListLocal));
        }
    }

    /**
     * 刷新界面数据
     *
     * @param reBuildTree         报表树是否重建
     * @param reRebuildCatalogTree 模型模板目录树复建
     */

    private void initPageData(boolean reBuildTree, boolean reRebuildCatalogTree) {
        //考虑到左侧树如果重建的话，焦点节点变更
        if(reBuildTree){
            // A rebuilt tree changes the focus, so the stored fallback focus is dropped first.
            // Then caches and local state are cleared, the scope is filled, trees are rebuilt as
            // requested, and the examine list or the grid is rendered.
            this.getPageCache().remove("leftTreeFocusId");
        }
        //清理页面缓存
        this.clearPageCache();
        this.setReportPreparationListLocal(null);
        this.setReportPreparationListLocalSmall(null);
        //树形数据加载
        this.initTreeData();
        //左侧组织维度树创建
        if (reBuildTree) {
            this.buildLeftTree();
        }
        if (StringUtils.equals(this.getCurrentTab(), "orgtab") && reRebuildCatalogTree) {
            //左侧模板目录树
            this.reBuildTemplateCatalogTreeBySelOrg();
        }
        if(this.isShowExamineReportList()){
            this.showExamineReportListPanel(true);
            this.treeNodeForExamineReport();
        }else{
            //界面数据加载
            this.renderRightList();
        }

        // The final state is written back so later requests read the same scope.
        ReportPreparationListLocal reportPreparationListLocal = this.getReportPreparationListLocal();
        this.setReportPreparationListLocal(reportPreparationListLocal);
        ReportPreparationListLocalSmall reportPreparationListLocalSmall = this.getReportPreparationListLocalSmall();
        this.setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
    }

    private void clearPageCache() {
        // Allows the template tree and catalog data to be built again.
        this.getPageCache().remove("hasBuildTemplateTree");
        //清理缓存的模型模板目录数据
        this.getPageCache().remove("allCatalog");
    }

    /**
     * 创建模板目录树的数据
     */
    private void buildTemplateCatalogTree() {
        // Rebuilds the catalog tree from scratch, caches its nodes and JSON, and focuses the root.
        TreeView treeView = this.getControl("templatecatalogtree");
        treeView.deleteAllNodes();
        this.deleteAllNodeInCache("templatecatalogtree");
        // 组装左侧树
        TreeNode node = this.buildTemplateCataNodes();
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap(16);
        this.cacheAllNode(node, treeNodesCache);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        this.getPageCache().put("templatecatalogtree", SerializationUtils.toJsonString(node));
        this.focusLeftTreeNode(treeView, node);//节点焦点定位
    }

    /**
     * 组装模板分类树节点
     */
    private TreeNode buildTemplateCataNodes() {

        // Builds the catalog tree from the root catalog plus the catalogs of cached templates and
        // their ancestors, sorted by level then sequence. Without templates, cached catalogs or
        // catalog data it returns a bare root.
        TreeView treeview = (TreeView) this.getControl("templatecatalogtree");
        // 根节点即模板分类
        TreeNode catalogRootNode = new TreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin"));
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return catalogRootNode;
        }
        // 模板分类
        IPageCache pageCache = this.getPageCache();
        String templatecatalogStr = pageCache.get("templatecatalog");
        if (StringUtils.isEmpty(templatecatalogStr)) {
            this.cacheTemplateCataLog(templateIdSet);
            templatecatalogStr = pageCache.get("templatecatalog");
        }
        if (StringUtils.isEmpty(templatecatalogStr)) {
            return catalogRootNode;
        }
        // 缓存所有的模型模板目录数据
        String allCatalog = pageCache.get("allCatalog");
        if (StringUtils.isEmpty(allCatalog)) {
            allCatalog = this.cacheAllTemplateCatalog();
        }
        if (StringUtils.isEmpty(allCatalog)) {
            return catalogRootNode;
        }

        Set<Long> ids = SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        Map<Long, Map<String, Object>> allCatalogMap = SerializationUtils.deSerializeFromBase64(allCatalog);

        List<DynamicObject> dynamicObjects = new ArrayList(10);
        Set<Long> hasBuild = new HashSet(16);
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        DynamicObject root = BusinessDataServiceHelper.loadSingleFromCache("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level", new QFilter[]{numberFilter,
                modelFilter});
        dynamicObjects.add(root);
        for (Long id : ids) {
            this.findAllNeedBuildCatalog(id, allCatalogMap, hasBuild, dynamicObjects);
        }
        // 通过数据组装树
        List<DynamicObject> dynamicObjectList = new ArrayList(dynamicObjects);
        dynamicObjectList.sort(
                (o1, o2) -> {
                    int level = o1.getInt("level") - o2.getInt("level");
                    if (level == 0) {
                        return o1.getInt("sequence") - o2.getInt("sequence");
                    }
                    return level;
                });
        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(dynamicObjectList);
        if (childTree != null) {
            TreeModel treeModel = new TreeModel((ITreeNode) childTree);
            return treeModel.buildEntryTree(treeview);
        }
        return catalogRootNode;
    }

    private void findAllNeedBuildCatalog(Long id, Map<Long, Map<String, Object>> allCatalogMap, Set<Long> hasBuild, List<DynamicObject> dynamicObjects) {
        // Adds a catalog and walks up its parents, skipping ones already added, until the parent
        // is not in the map. For example 12→5→1 adds 12, 5 and 1.
        Map<String, Object> map = allCatalogMap.get(id);
        if (map != null) {
            if (hasBuild.add(id)) {
                DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_templatecatalog"));
                dynamicObject.set("id", map.get("id"));
                dynamicObject.set("name", map.get("name"));
                dynamicObject.set("number", map.get("number"));
                Object parent = map.get("parent");
                dynamicObject.set("parent", parent);
                dynamicObject.set("sequence", map.get("sequence"));
                dynamicObject.set("longnumber", map.get("longnumber"));
                dynamicObject.set("level", map.get("level"));
                dynamicObjects.add(dynamicObject);
                if (!hasBuild.contains(IDUtils.toLong(parent))) {
                    findAllNeedBuildCatalog(IDUtils.toLong(parent), allCatalogMap, hasBuild, dynamicObjects);
                }
            }
        }
    }

    /**
     * 缓存所有的模板目录
     */
    private String cacheAllTemplateCatalog() {
        // Caches every catalog of the model by id for the tree builder.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level",
                new QFilter("model", "=", this.getModelId()).toArray());
        Map<Long, Map<String, Object>> allCatalogList = new HashMap(query.size());
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> map = new HashMap(7);
            map.put("id", dynamicObject.get("id"));
            map.put("name", dynamicObject.get("name"));
            String number = dynamicObject.getString("number");
            map.put("number", number);
            map.put("parent", dynamicObject.get("parent"));
            map.put("sequence", dynamicObject.get("sequence"));
            map.put("longnumber", dynamicObject.get("longnumber"));
            map.put("level", dynamicObject.get("level"));
            allCatalogList.put(dynamicObject.getLong("id"), map);
        }
        String allCatalog = SerializationUtils.serializeToBase64(allCatalogList);
        this.getPageCache().put("allCatalog", allCatalog);
        return allCatalog;
    }

    /**
     * 页面模型值加载
     */
    private void initModel() {
        // Sets the model field, its labels and the examine button visibility.
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", getModelId(), "id,number,name");
        this.getModel().getDataEntity().set("model", modelObj); // 模型中带入模型主键
        this.updateModelLables();
        // 控制审核按钮的显示
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), this.getModelId());
    }

    /**
     * 创建模板树的数据(报表)
     */
    private void buildTemplateTree() {
        // Rebuilds the template tree, caches it, focuses the first template node, expanding
        // catalogs on the way, and disables org-only exports on the template tab.
        TreeView treeView = this.getControl("templatetree");
        treeView.deleteAllNodes();
        this.deleteAllNodeInCache("templatetab");
        TreeNode catalogRootNode = this.buildTemplateNodes();
        if (catalogRootNode == null) {
            return;
        }
        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap(16);
        this.cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateTreeNodesCacheMap(treeNodeMap);
        this.getPageCache().put("templatetree", SerializationUtils.toJsonString(catalogRootNode));

        //节点焦点定位
        List<TreeNode> children = catalogRootNode.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode value = entry.getValue();
                Object data = value.getData();
                if(data == null){
                    this.focusLeftTreeNode(treeView,value);
                    treeView.expand(value.getId());
                    break;
                }
                treeView.expand(value.getId());
            }
        }else{
            treeView.focusNode(catalogRootNode);
            treeView.expand(catalogRootNode.getId());
        }

        if (this.getCurrentTab().equals("templatetab")) {
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
        }
    }

    /**
     * 根据页面缓存模板树，重新创建模板树的cache
     */
    private void rebuildTemplateTreeNodeCache() {
        // Restores the template node cache from the cached JSON; nothing is cached means nothing
        // to do.
        String templateRootNodeStr = this.getPageCache().get("templatetree");
        if (StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap(16);
        this.cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateTreeNodesCacheMap(treeNodeMap);
    }

    /**
     * 根据页面缓存模板分类树，重新创建模板树的cache
     */
    private void rebuildTemplateCataLogTreeNodeCache() {
        String templateRootNodeStr = this.getPageCache().get("templatecatalogtree");
        if (StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap(16);
        this.cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
    }

    // 组装模板树
    private TreeNode buildTemplateNodes() {
        // Links catalogs to parents, makes the root catalog the tree root, hangs templates under
        // their catalogs (or the root), then prunes catalogs without templates.
        ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();
        Long modelId = this.getModelId();
        // 根节点即模板分类
        TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        // 根据模板查询业务模板分类
        if (templateIdSet.size() == 0) {
            return catalogRootNode;
        }
        Map<String, TreeNode> catalogMap = new HashMap(16);

        QFilter filter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection templateCatalog = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent",
                filter.toArray(), "level,sequence");
        if (templateCatalog == null) {
            return catalogRootNode;
        }

        Object catalogId;
        String parentId;
        String name;
        String number;
        TreeNode node;
        for (DynamicObject catalogObjValue : templateCatalog) {
            catalogId = catalogObjValue.get("id");
            parentId = catalogObjValue.getString("parent");
            name = catalogObjValue.getString("name");
            node = new TreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);
            catalogMap.put(catalogId.toString(), node);
        }

        TreeNode parentNode;
        Map<String, String> data;
        for (DynamicObject catalogObjValue : templateCatalog) {
            catalogId = catalogObjValue.get("id");
            parentId = catalogObjValue.getString("parent");
            number = catalogObjValue.getString("number");
            node = catalogMap.get(catalogId.toString());
            Map<String, String> dataMap = new HashMap(16);
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);
            parentNode = catalogMap.get(parentId);
            // The root catalog becomes the tree root only if the helper's root has no id yet.
            if (StringUtils.equals("root", number) && StringUtils.equals("0", parentId)
                    && StringUtils.isEmpty(catalogRootNode.getId())) {
                catalogRootNode = node;
                catalogRootNode.setParentid("");
                continue;
            }
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }

        QFilter filter1 = new QFilter("id", "in", templateIdSet);
        String templatecatalog;
        TreeNode catalogNode;
        DynamicObjectCollection templateEntity = QueryServiceHelper.query("eb_templateentity", "id,name,number,templatecatalog",
                filter1.toArray(), "number");
        for (DynamicObject templateObj : templateEntity) {
            Object templateId = templateObj.get("id");
            templatecatalog = templateObj.getString("templatecatalog");
            node = new TreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);
            node.setLongNumber(templateObj.getString("number"));
            catalogNode = catalogMap.get(templatecatalog);
            if (catalogNode == null) {
                catalogRootNode.addChild(node);
                continue;
            }
            data = (Map)catalogNode.getData();
            data.put("hasTemplate", "1");
            catalogNode.addChild(node);
        }

        List<TreeNode> needToDeleteNodes = new ArrayList(16);
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            if (value.getData() == null) {
                continue;
            }
            this.templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }

        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            catalogRootNode.getTreeNode(id, 20);
            catalogRootNode.deleteChildNode(id);
        }

        return catalogRootNode;
    }

    private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
        // Post-order: a child marked as holding templates marks its parent; catalogs without
        // templates are queued for deletion; template nodes, which have no data, are skipped.
        if(catalogNode == null || CollectionUtils.isEmpty(catalogNode.getChildren())) {
            return;
        }
        List<TreeNode> children = catalogNode.getChildren();
        for(TreeNode child : children) {
            this.templateCatalogNodeHasTemp(child, needToDeleteNodes);
            Map<String, String> data = (Map)child.getData();
            if(data == null) {
                continue;
            }
            String hasTemplate = data.get("hasTemplate");
            if(StringUtils.equals("1", hasTemplate)) {
                Map<String, String> data1 = (Map)catalogNode.getData();
                data1.put("hasTemplate", "1");
            } else {
                needToDeleteNodes.add(child);
            }
        }
    }

    /**
     * 构建组织树
     */
    private void buildOrgTree() {
        // Rebuilds the organization tree, caches it, focuses the first child and enables org
        // exports only when children exist.
        TreeView orgTreeView = (TreeView)this.getControl("orgtree");
        orgTreeView.deleteAllNodes();
        deleteAllNodeInCache("orgtab");
        TreeNode node =  buildOrgNodes();
        orgTreeView.updateNode(node);
        orgTreeView.addNode(node);
        orgTreeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        setOrgTreeNodesCacheMap(treeNodesCache);
        getPageCache().put("orgtree", SerializationUtils.toJsonString(node));
        List<TreeNode> children = node.getChildren();
        if(CollectionUtils.isNotEmpty(children)) {
            TreeNode treeNode = children.get(0);
            focusLeftTreeNode(orgTreeView, treeNode);
            orgTreeView.expand(treeNode.getId());
            getView().setEnable(true, "btn_export_data", "btn_batch_import_data");
            getView().setVisible(true, "btn_export_data", "btn_batch_import_data");
        } else {
            focusLeftTreeNode(orgTreeView, node);
            getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
        }
    }

    private void rebuildOrgTreeCache() {
        // Restores the organization node cache from the cached JSON.
        String orgTreeRootNodeStr = getPageCache().get("orgtree");
        if(StringUtils.isEmpty(orgTreeRootNodeStr)) {
            return;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(orgTreeRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(rootNode, treeNodesCache);
        setOrgTreeNodesCacheMap(treeNodesCache);
    }

    private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
        // A node is cached only through its parent or when it has children, so a lone root leaves
        // the map empty.
        if(node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        treeNodesCache.put(node.getId(), node);
        List<TreeNode> children = node.getChildren();
        for(TreeNode child : children) {
            treeNodesCache.put(child.getId(), child);
            cacheAllNode(child, treeNodesCache);
        }
    }

    private void deleteAllNodeInCache(String tabName) {
        // "templatetab" removes the cached template tree JSON.
        if("orgtab".equals(tabName)) {
            getPageCache().remove("orgtree");
        } else if("templatetab".equals(tabName)) {
            getPageCache().remove("templatetree");
        } else if("templatecatalogtree".equals(tabName)) {
            getPageCache().remove("templatecatalogtree");
        }
    }

    private TreeNode buildOrgNodes() {
        // Creates a node per in-scope entity and attaches it to its parent, the nearest in-scope
        // ancestor, or the root. Disabled entities whose disable date is before the assignment's
        // creation are left out; a missing date counts as never.
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        TreeNode rootNode = getReportPreparationListHelper().getEntityRootNode(getModelCacheHelper());
        if (modelCacheHelper == null) {
            return rootNode;
        }
        Long schemeId = getSchemeId();
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        if(CollectionUtils.isEmpty(entityIdSet)) {
            return rootNode;
        }
        Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);
        Long schemeOrgViewId = getSchemeOrgViewId();

		Set<Long> disableMemberIds = new HashSet<>(entityIdSet.size());
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId,
                    entityId);
            if (member == null) {
                continue;
            }

			if (member.isDisable()) {
				disableMemberIds.add(member.getId());
			}

            Long parentId = member.getParentId();
            TreeNode treeNode = buildOrgTreeNode(parentId, schemeId + "", entityId,
                    member.getName(), member.getNumber());
            treeNodeMap.put(entityId, treeNode);
        }

        DynamicObject schemeObj = getCurrentSchemeAssign();
        long createtime = 0l;
        if(schemeObj != null){
            Date createDate = schemeObj.getDate("createdate");
            if(createDate != null){
                createtime = createDate.getTime();
            }
        }

        QFilter qFilter = new QFilter("id", "in", disableMemberIds);
        DynamicObjectCollection disableMembers = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,disabledate", qFilter.toArray());
        Map<Long, DynamicObject> disableMembersMap = disableMembers.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId,
                    entityId);
            if (member == null) {
                continue;
            }
            if(member.isDisable()){
                DynamicObject memberObj = disableMembersMap.get(entityId);
                long disabletime = Long.MAX_VALUE;
                if(memberObj != null){
                    Date disabledate = memberObj.getDate("disabledate");
                    if(disabledate != null){
                        disabletime = disabledate.getTime();
                    }
                }
                if(disabletime < createtime){
                    continue;
                }
            }
            Long parentId = member.getParentId();
            
            TreeNode parentNode = treeNodeMap.get(parentId);
            TreeNode node = treeNodeMap.get(entityId);
            if (parentNode == null) {
                Member orgParentMember = null;
                List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member, false);
                for (Member parent: parents){
                    if(entityIdSet.contains(parent.getId())){
                        orgParentMember = parent;
                        break;
                    }
                }
                if (orgParentMember == null) {
                    rootNode.addChild(node);
                    continue;
                }
                TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
                if (node1 == null) {
                    rootNode.addChild(node);
                    continue;
                }
                node1.addChild(node);
                continue;
            }
            parentNode.addChild(node);
        }
        sortOrgNodeByDimManger(rootNode, this.getOrgSeqOfDeep());
        return rootNode;
    }

    private void sortOrgNodeByDimManger(TreeNode node, Map<Long, Integer> entityViewMemberSeq) {
        // Sorts children by depth-first organization order, recursively.
        if(node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        List<TreeNode> children = node.getChildren();
        for(TreeNode child : children) {
            sortOrgNodeByDimManger(child, entityViewMemberSeq);
        }
        children.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                /**
                 * id结构如下:schemeId#entityId
                 */
                String id1 = o1.getId();
                String[] split1 = id1.split("#");
                String id2 = o2.getId();
                String[] split2 = id2.split("#");
                if(split1.length <=1 || split2.length<=1) {
                    //直接按序处理
                    return -1;
                }
                Integer seq1 = entityViewMemberSeq.get(IDUtils.toLong(split1[1]));
                Integer seq2 = entityViewMemberSeq.get(IDUtils.toLong(split2[1]));
                if(seq1 == null || seq2 == null) {
                    //按序处理
                    return -1;
                }
                if(seq1.compareTo(seq2)==0) {
                    //相同处理
                    return -1;
                }
                return seq1.compareTo(seq2);
            }
        });
    }

    public Long getSchemeId() {
        // Returns 0 when no scheme is chosen.
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0l;
        }
        return ((DynamicObject) schemecondition).getLong("id");
    }

    private DynamicObject getSchemeObj() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return null;
        }
        return (DynamicObject) schemecondition;
    }

    protected Long getSchemeOrgViewId(){
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0l;
        }
        return ((DynamicObject) schemecondition).getLong("orgview.id");
    }

    public Long getSchemeBizRange() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0l;
        }
        return ((DynamicObject) schemecondition).getLong("bizrange.id");
    }

    private Map<Long, Member> buildOrgMemberMap() {
        // Maps in-scope entity ids to their members in the scheme's organization view.
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        Map<Long, Member> orgMemberMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if(modelCacheHelper == null) {
            return orgMemberMap;
        }
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),  getSchemeOrgViewId(),
                    entityId);
            if (member == null) {
                continue;
            }
            orgMemberMap.put(entityId, member);
        }
        return orgMemberMap;
    }

    private TreeNode buildOrgTreeNode(Long parentId, String schemeId, Long orgId, String nodeName,String number) {
        // For example scheme 88, organization 1001 and parent 900 give id "88#1001" and parent id
        // "900".
        TreeNode treeNode = new TreeNode();
        treeNode.setId(schemeId + "#" + orgId.toString());
        treeNode.setData(schemeId);
        treeNode.setText(nodeName);
        treeNode.setLongNumber(number);
        treeNode.setParentid(parentId.toString());
        return treeNode;
    }

    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {
        // Chooses the deepest in-scope member whose subtree contains the entity, that is, the
        // nearest ancestor.
        if (orgMemberMap == null || entity == null) {
            return null;
        }
        List<Member> allParentMembers = new ArrayList<>(16);
        for (Member value : orgMemberMap.values()) {
            if (value == null || value.getId().equals(entity.getId())
                    || value.getLevel() >= entity.getLevel()) {
                continue;
            }
            Member member = compareAllChildIsParent(value, entity);
            if(member == null) {
                continue;
            }
            allParentMembers.add(value);
        }
        return allParentMembers.stream().max(Comparator.comparing(Member::getLevel))
                .orElse(null);
    }

    private Member compareAllChildIsParent(Member parent, Member entity) {
        // Returns a member when the entity is anywhere below this member; callers only test for
        // null.
        if(parent == null || entity == null) {
            return null;
        }
        List<Member> children = parent.getChildren();
        if(CollectionUtils.isEmpty(children)) {
            if(parent.getId().equals(entity.getId())){
                return parent;
            } else {
                return null;
            }
        }
        for(Member child : children) {
            if(child.getId().equals(entity.getId())) {
                return parent;
            }
            Member member = compareAllChildIsParent(child, entity);
            if(member == null) {
                continue;
            }
            return member;
        }
        return null;
    }

    private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId, Long schemeAssignId){
        // Each value set fires propertyChanged unless the guard is off.
        getModel().setValue("year",yearId);
        getModel().setValue("version",versionId);
        getModel().setValue("datatype",datatypeId);
        getModel().setValue("schemecondition",schemeId);
        getModel().setValue("schemeassign",schemeAssignId);
    }

    private void initSearchValue(){
        // Empties the five fields when no assignment can be found.
        ReportPreparationSchemeAssignFilter listFilter = getDefaultSchemeAssignFilter();
        if(listFilter == null){
            setSearchValue(null, null, null, null, null);
            return;
        }
        setSearchValue(listFilter.getPeriodId(), listFilter.getVersionId(), listFilter.getDataTypeId(), listFilter.getSchemeId(), listFilter.getSchemeAssignId());
    }

    public Long getCurrentSchemeAssignId() {
        // Queries the assignment for the current values each call; 0 when none.
        DynamicObject currentSchemeAssign = getCurrentSchemeAssign();
        if(currentSchemeAssign != null) {
            return currentSchemeAssign.getLong("id");
        }
        return 0l;
    }

    private DynamicObject getDefaultSchemeAssignRecord() {
        // Query errors are logged and give null.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and("defaultassign", "=", "1");
        try {
            return QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version",
                    filter.toArray());
        } catch (Exception exception) {
            ReportPreparationListPlugin.log.error("getListFilter error:");
            ReportPreparationListPlugin.log.error(exception);
        }
        return null;
    }

    private DynamicObjectCollection getSchemeAssignRecord() {
        QFilter filter = new QFilter("model", "=", this.getModelId());
        try {
            return QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version",
                    filter.toArray());
        } catch (Exception exception) {
            ReportPreparationListPlugin.log.error("getListFilter error:");
            ReportPreparationListPlugin.log.error(exception);
        }
        return null;
    }

    private void initSearchValueFromApprove(){
        // Uses the first bill report's period, version and data type with the source scheme,
        // setting fields only when a matching assignment exists.
        List<Long> rptProcessIdListFromApprove = getRptProcessIdListFromApprove();
        if(CollectionUtils.isEmpty(rptProcessIdListFromApprove)) {
            return;
        }
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet(rptProcessIdListFromApprove));
        if(CollectionUtils.isEmpty(reportProcessList)) {
            return;
        }
        ReportProcess reportProcess = reportProcessList.get(0);

        Long schemeIdFromApprove = getSchemeIdFromApprove();

        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("scheme","=",schemeIdFromApprove);
        qFilter.and("year","=",reportProcess.getPeriodId());
        qFilter.and("datatype","=",reportProcess.getDataTypeId());
        qFilter.and("version","=",reportProcess.getVersionId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        if(dynamicObject != null){
            setSearchValue(reportProcess.getPeriodId(), reportProcess.getVersionId(), reportProcess.getDataTypeId(), schemeIdFromApprove, dynamicObject.getLong("id"));
        }
    }

    private Long getSchemeIdFromApprove(){
        String sourceId = this.getPageCache().get("source");
        return IDUtils.toLong(sourceId);
    }

    private QFilter filterReportProcessListByFilter(){
        // Joins common filters with AND, ORs each fast-filter group and ANDs the groups, and adds
        // the default scheme filter until the user searches. "like" values are wrapped in "%"
        // after escaping.
        QFilter qFilter = null;
        String qFilterStr = this.getPageCache().get("qFilters");
        if (StringUtils.isNotEmpty(qFilterStr)) {
            List<QFilter> qFilters = SerializationUtils.deSerializeFromBase64(qFilterStr);
            for (QFilter filter : qFilters) {
                if (qFilter == null) {
                    qFilter = filter;
                    continue;
                }
                qFilter.and(filter);
            }
        }
        QFilter fastQFilter = null;
        String fastFilterStr = this.getPageCache().get("fastFilters");
        if (StringUtils.isNotEmpty(fastFilterStr)) {
            List<List<QFilter>> fastFilters = SerializationUtils.deSerializeFromBase64(fastFilterStr);
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter qFilter1 = null;
                for (QFilter filter : fastFilter) {
                    String cp = filter.getCP();
                    if (StringUtils.equals("like", cp)) {
                        filter.__setValue("%" + this.escape(filter.getValue() + "") + "%");
                    }
                    if (qFilter1 == null) {
                        qFilter1 = filter;
                        continue;
                    }
                    qFilter1.or(filter);
                }
                if (fastQFilter == null) {
                    fastQFilter = qFilter1;
                    continue;
                }
                fastQFilter.and(qFilter1);
            }
        }
        String needDefaultQuery = this.getPageCache().get("needDefaultQuery");
        QFilter defaultFilter = null;
        if (StringUtils.isEmpty(needDefaultQuery)) {
            List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_reportprocess");
            Optional<FilterScheme> first = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
            if (first.isPresent()) {
                defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_reportprocess", null);
            }
        }
        if (qFilter != null) {
            if (fastQFilter != null) {
                qFilter.and(fastQFilter);
            }
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (fastQFilter != null) {
            qFilter = fastQFilter;
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (defaultFilter != null) {
            qFilter = defaultFilter;
        }
        return qFilter;
    }

    private String escape(String content) {
        // Escapes backslash, underscore, percent and quote, so "a_b%" becomes "a\_b\%".
        if (content == null || content.trim().isEmpty()) {
            return content;
        }
        content = content.replaceAll("\\\\", "\\\\\\\\");
        content = content.replaceAll("_", "\\\\_");
        content = content.replaceAll("%", "\\\\%");
        content = content.replaceAll("\'", "\\\\'");
        return content;
    }

    private Boolean checkSchemeAssign(){
        // True only when an assignment matches the model, scheme, period, version and data type.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("scheme", "=", getSchemeId());
        qFilter.and("year", "=", getPeriodId());
        qFilter.and("version", "=", getVersionId());
        qFilter.and("datatype", "=", getDataTypeId());

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        return dynamicObject != null;
    }

    private List<ReportProcess> getReportProcessFromApprove(QFilter qFilter){
        // Loads bill report processes in chunks of 10000 when there are more; for example 25000
        // ids give 10000, 10000 and 5000.
        List<ReportProcess> result = new ArrayList<>(16);
        List<Long> rptIdList = getRptProcessIdListFromApprove();
        if(CollectionUtils.isEmpty(rptIdList)) {
            return result;
        }
        if(rptIdList.size()>10000) {
            Set<Long> part = new HashSet<>(16);
            List<Set<Long>> parts = new ArrayList<>(16);
            parts.add(part);
            int count = 0;
            for(Long rptId : rptIdList) {
                if(count < 10000) {
                    part.add(rptId);
                }else {
                    count = 0;
                    part = new HashSet<>(16);
                    part.add(rptId);
                    parts.add(part);
                }
                count++;
            }
            for(Set<Long> longs: parts) {
                QFilter filter = new QFilter("id", "in", longs);
                if(qFilter != null){
                    filter.and(qFilter);
                }
                DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model," +
                                "submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                        filter.toArray(), "template.number asc");
                for(DynamicObject dynamicObject : query) {
                    result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
                }
            }
        }else {
            QFilter filter = new QFilter("id", "in", rptIdList);
            if(qFilter != null){
                filter.and(qFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model," +
                            "submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                    filter.toArray(), "template.number asc");
            for(DynamicObject dynamicObject : query) {
                result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
            }
        }
        return result;
    }

    protected Long getPeriodId() {
        Object year = this.getModel().getValue("year");
        if (year == null) {
            return 0L;
        }
        return ((DynamicObject) year).getLong("id");
    }

    protected Long getDataTypeId() {
        Object datatype = this.getModel().getValue("datatype");
        if (datatype == null) {
            return 0L;
        }
        return ((DynamicObject) datatype).getLong("id");
    }

    protected Long getVersionId() {
        Object version = this.getModel().getValue("version");
        if (version == null) {
            return 0L;
        }
        return ((DynamicObject) version).getLong("id");
    }

    private List<Long> getRptProcessIdListFromApprove(){
        // "BILL_PROCESSID" holds a JSON list of ids.
        List<Long> result = new ArrayList<>(16);
        String billProcessId = this.getPageCache().get("BILL_PROCESSID");
        if (StringUtils.isBlank(billProcessId)){
            return result;
        }
        return SerializationUtils.fromJsonString(billProcessId, List.class);
    }

    private String getFilterListCacheId() {
        return this.getPageCache().get("filterListCacheId");
    }

    @Override
    public void fireCurrTreeNodeClick() {
    }

    private void clearCacheId() {
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);
    }

    /**
     * 获取左侧(模板tab)树选中或者组织树选中节点ID列表<br>
     *
     * @param isAllNode 组织树下是否获取所有子孙节点(包括当前节点)；传 true 时忽略组织全部下级勾选值
     */
    public List<Long> getLeftTreeNodeIds(Boolean isAllNode) {
        // Returns ids for the focused node: on the organization tab the entity and, with the
        // checkbox or isAllNode, its descendants; on the template tab the node and all
        // descendants. Empty caches clear the grid.
        String focusNodeId = getFocusNodeId();
        if (StringUtils.isBlank(focusNodeId)) {
            return new ArrayList<>(16);
        }
        String currentTab = getCurrentTab();
        List<TreeNode> children = new ArrayList<>(16);
        List<Long> nodeIds = new ArrayList<>(16);

        ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();
        if ("orgtab".equals(currentTab)) {// 组织
            TreeNode rootNode = null;
            Map<String, TreeNode> orgTreeNodesCacheMap = this.getOrgTreeNodesCacheMap();
            if (orgTreeNodesCacheMap == null || orgTreeNodesCacheMap.size() == 0) {
                rebuildOrgTreeCache();
            }
            Map<String, TreeNode> treeNodesMap = this.getOrgTreeNodesCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }

            if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)){
                TreeNode entityRootNode = reportPreparationListHelper.getEntityRootNode(getModelCacheHelper());
                focusNodeId = entityRootNode.getId();
            }
            rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }
            children.add(rootNode);
            if (BooleanUtils.isTrue(getOrgAllChildChkValue()) || isAllNode) {
                getAllChildren(rootNode, children); // 获取所有子节点
            }

            for (TreeNode child : children) {
                String[] split = child.getId().split("#");
                if (split.length < 2) {
                    continue;
                }
                nodeIds.add(IDUtils.toLong(child.getId().split("#")[1]));
            }

        } else if ("templatetab".equals(currentTab)) {// 模板
            rebuildTemplateTreeNodeCache();
            TreeNode rootNode = null;
            Map<String, TreeNode> treeNodesMap = this.getTemplateTreeNodesCacheMap();

            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.rebuildTemplateTreeNodeCache();
            }
            // 强制刷新缓存后，还无数据
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }
            rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }
            children.add(rootNode);
            getAllChildren(rootNode, children); // 获取所有子节点

            for (TreeNode child : children) {
                nodeIds.add(IDUtils.toLong(child.getId()));
            }

        }

        return nodeIds;
    }

    private void renderRightList() {
        renderList();
    }

    private DynamicObject getNewestSchemeAssign() {
        // Newest assignment of the model by assign time.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version",
                filter.toArray(),
                "assigntime desc", 1);
        if (CollectionUtils.isEmpty(assignList)) {
            return null;
        }
        return assignList.get(0);
    }

    private DynamicObject getCurrentSchemeAssign() {
        QFilter qFilter = new QFilter("scheme", "=", this.getSchemeId());
        qFilter.and("year", "=", this.getPeriodId());
        qFilter.and("version", "=", this.getVersionId());
        qFilter.and("datatype", "=", this.getDataTypeId());

        DynamicObject dataInfo = QueryServiceHelper.queryOne("eb_schemeassign", "id,createdate",
                qFilter.toArray());
        return dataInfo;
    }

    /**
     * 此列表不按当前登录用户过滤数据
     */
    @Override
    public void filterCurrentUser(QFBuilder qb) {

    }

    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        // Marks that the user searched, caches the common and fast filters, and reloads the grid.
        this.getPageCache().put("needDefaultQuery", "false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                this.getPageCache().put("fastFilters", "");
            }
        } else {
            this.getPageCache().put("fastFilters", "");
        }
        if (CollectionUtils.isNotEmpty(qFilters)) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            this.getPageCache().put("qFilters", "");
        }
        renderRightList();
    }

    /**
     * 转化快速过滤条件
     * 值形如 属性1,属性2#值1\b值2：第一个#前为属性(逗号分隔)，其后为值(\b分隔)，
     * 每个属性与每个值组合为一个 like 条件
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        // For example "name,number#abc\bdef" gives four like filters, one per property and value.
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if (StringUtils.isNotEmpty(valueStr)) {
                String property = valueStr.substring(0, valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#") + 1);
                if (property.contains(",")) {
                    String[] propertySplit = property.split(",");
                    for (String s : propertySplit) {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(s, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(s, "like", value);
                            filters.add(qFilter);
                        }
                    }
                } else {
                    if (value.contains("\b")) {
                        String[] strings = value.split("\b");
                        for (String string : strings) {
                            QFilter qFilter = new QFilter(property, "like", string);
                            filters.add(qFilter);
                        }
                    } else {
                        QFilter qFilter = new QFilter(property, "like", value);
                        filters.add(qFilter);
                    }

                }
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    /**
     * 过滤模板, 实体, 提交人, 修改人
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Restricts F7 choices for template, entity, submitter and modifier to cached id lists
        // when present.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        if (StringUtils.equals("template.name", fieldName)) {
            filters.add(new QFilter("model", "=", this.getModelId()));
            String templateIdStr = this.getPageCache().get("templateIds");
            if (StringUtils.isNotEmpty(templateIdStr)) {
                List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
                QFilter qFilter = new QFilter("id", "in", templateIds);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("entity.name", fieldName)) {
            filters.add(new QFilter("model", "=", this.getModelId()));
            String entityStr = this.getPageCache().get("entityIds");
            if (StringUtils.isNotEmpty(entityStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("submituser.name", fieldName)) {
            String submitUserIdStr = this.getPageCache().get("submitUserIds");
            if (StringUtils.isNotEmpty(submitUserIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("modifier.name", fieldName)) {
            String modifierIdStr = this.getPageCache().get("modifierIds");
            if (StringUtils.isNotEmpty(modifierIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }

    /**
     * 编制说明书标签，是否可见
     */
    private void setWeaveVisible() {
        // Shows the description button only when the current template has one.
        boolean exist = false;
        String templateId = this.getPageCache().get("current_rpt");
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateId))});
        }
        this.getView().setVisible(exist, "btn_weavedesc");
    }

    /**
     * 更新模型标签
     */
    private void updateModelLables() {
        // Shows the model name on both labels.
        String modelname = ((DynamicObject) this.getModel().getValue("model")).getString("name");
        ((Label) this.getControl("modellabel")).setText(modelname);
        ((Label) this.getControl("modellabelrpt")).setText(modelname);
    }

    // 抽取的公共操作逻辑，延迟创建
    private RptPluginCommonLogic rptPluginCommonLogic = null;

    public RptPluginCommonLogic getRptPluginCommonLogic() {
        // Created once and kept.
        if (this.rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return this.rptPluginCommonLogic;
    }

    @Override
    public String getMutexKey() {
        return this.getPageCache().get("mutexKey");
    }

    private void cacheMutexKey(ReportProcess process) {
        // For example "1001,301,5,6,7" (entity, template, version, data type, period), extended
        // with central bill info.
        if (process != null) {
            String mutexKey = String.format("%s,%s,%s,%s,%s",
                    process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(),
                    process.getPeriodId());
            mutexKey = addCentralBillInfo(mutexKey);
            this.getPageCache().put("mutexKey", mutexKey);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            int i = e.getStartIndex();
            String color;
            List<CellStyle> styleList = new ArrayList(16);
            for (RowDataEntity rowDataEntity : rows) {
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                String status = dataEntity.getString("status");
                if (BgTaskStateEnum.UNPREPARED.getName().equals(status) || ResManager.loadKDString("审核未通过", "", "", new Object[0]).equals(status)) {
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    color = BgConstant.COLOR[2];
                }
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }

            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        String status = this.getPageCache().get("status");
        if (StringUtils.isNotEmpty(status)) {
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("status".equals(fieldName)) {
                    List<QFilter> qFilters = new ArrayList<>(1);
                    qFilters.add(new QFilter("status", "=", status));
                    this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
                    commonFilterColumn.setDefaultValue(status);
                    this.getPageCache().put("status", "");
                }
            }
        }
    }

    @Override
    public void destory() {
        if (this.abstractReportPlugin != null) {
            this.abstractReportPlugin.destory();
        }
    }

    @Override
    public String getBGRPSpecialEntity() {
        Long modelId = getModelId();
        if (NewEbAppUtil.isSpecialBGRPApp(this.getView()) && NewEbAppUtil.isNewEbModel(modelId)) {
            return "eb_rptpreparation_nbg";
        }
        return null;
    }

    /**
     * 批量导入回调
     */
    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        // A "status" key closes the page. Success shows a message; failure downloads the error
        // file, counts it, stores the message truncated to 2000 characters, and shows it. The
        // report then refreshes.
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;

        if (returnMap != null && returnMap.size() > 0) {

            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
                Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);

                if (data.containsKey("status")) {
                    this.getView().close();
                    return;
                } else {
                    boolean success = (boolean) data.get("success");
                    if (success) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                                "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin", new Object[0]));

                    } else {
                        String errorMessage = (String) data.get("errorMessage");
                        String errorFileId = (String) data.get("errorFileId");
                        if (StringUtils.isNotEmpty(errorFileId)) {
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId,
                                    "eb_exportfilelist");
                            if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                                String processType = this.getPageCache().get("current_rpt_type");
                                if (StringUtils.isNotEmpty(processType)) {
                                    ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),
                                            ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(), 10000);
                                }
                                this.getView().getService(IClientViewProxy.class)
                                        .addAction("download", dynamicObject.getString("url"));
                                int download = dynamicObject.getInt("downloadcount") + 1;
                                dynamicObject.set("downloadcount", download);
                                dynamicObject.set("errormsg",
                                        errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                            }
                        }
                        this.getView().showErrorNotification(StringUtils.isEmpty(errorMessage) ? ResManager.loadKDString(
                                "导入失败", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin", new Object[0]) : errorMessage);
                    }
                }
                refreshReport();
            }
        }
    }

    /**
     * 处理弹出窗口之后的回调，excel导入
     *
     * @param event
     */
    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        // Starts the import job when the dialog returned a file URL and parameters.
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            if (returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {
                //把参数封装为任务实时查询表单
                JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, this.getView(), this.getModelId());
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                // 调用异步任务统一入口
                JobForm.dispatch(jobFormInfo, this.getView());
            }

        }
    }

    /**
     * 导出报表弹出框回调
     *
     * @param event
     */
    private void exportReportList(ClosedCallBackEvent event) {

        // Exports the chosen reports; success opens the download list.
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,
                    this.getView(), new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                if (!StringUtils.isBlank(success)) {
                    this.getView().showSuccessNotification(success);
                    ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                } else if (!StringUtils.isBlank(failed)) {
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }

    /**
     * 按关联实体导出回调
     *
     * @param event
     */
    private void exportReportByOrg(ClosedCallBackEvent event) {
        // Success opens the export page by organization.
        Object returnData = event.getReturnData();
        if (returnData != null) {
            Map<String, String> returnTipsMap = (Map<String, String>) returnData;
            String success = returnTipsMap.get("success");
            String failed = returnTipsMap.get("failed");
            if (!StringUtils.isBlank(success)) {
                this.getView().showSuccessNotification(success);
                this.openExportDataPage(ReportExportTypeEnum.EXPORT_BY_ORG);
            } else if (!StringUtils.isBlank(failed)) {
                this.getView().showTipNotification(failed);
            }
        }
    }

    private void handleExportCloseCallBack(Object returnData) {
        // Shows the error, or downloads the exported file and counts the download.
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

                String processType = getPageCache().get("current_rpt_type");
                if(StringUtils.isNotEmpty(processType)){
                    ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(),10000);
                }
                this.getView().getService(IClientViewProxy.class).addAction("download", dynamicObject.getString("url"));
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10", "epm-eb-formplugin", new Object[0]));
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
        if (returnData == null) {
            getView().close();
        } else {
            showExamineReportListPanel(false);

            refreshReportList();
        }
    }

    private void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        // Hiding stores null, so isShowExamineReportList reads false.
        getView().setVisible(isShowExamineReportListPanel, "flexpanelexalist");
        getView().setVisible(!isShowExamineReportListPanel, "flexpanelap");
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
        if (getReportProcessPlugin().getSpreadManager() == null) {
            getView().showTipNotification(ResManager.loadKDString("当前浮动设计区与主页面报表不匹配，请关闭当前设计区重新打开。",
                    "ReportQueryProcess_72", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(getCurrentReportProcessId());
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            return;
        }
        if (StringUtils.isNotBlank(number)) {
            examineCheckReportV1List = examineCheckReportV1List.stream()
                    .filter(x -> x.getExamineNumber().equals(number))
                    .collect(Collectors.toList());
        }

        Set<String> examineNumbers = examineCheckReportV1List.stream()
                .map(x -> x.getExamineNumber())
                .collect(Collectors.toSet());
        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());

        getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
    }

    private String getSortInfoKey() {
        // For example "sortInfo5001" for report 5001.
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
        // Approve entry only: toggles the parent's list panel and its submit buttons.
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
        // After list operations: refresh, open selected reports, export, or open reject pages.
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
                IFormView parentView = getView().getParentView();
                if (parentView == null) {
                    return;
                }
                Map<Long, Long> selectedReportProcessIdMap = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(getView());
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
        // Selects all rows, or for central-list entry those in the process-bill map, then opens
        // them.
        EntryGrid entryGrid = this.getControl("billlist_entity");
        entryGrid.clearEntryState();
        List<Integer> selectRows = new ArrayList<>(16);
        //需要选中的行
        int rowCount = this.getModel().getEntryRowCount("billlist_entity");
        boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
        if (fromCentralList) {
            Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
            for (int i=0; i < rowCount; i++) {
                Long processId = ConvertUtils.toLong(getEntryValue("process", "id", i));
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
        // Selects rows from the operation's process-bill map, caches it, then opens them.
        Donothing operate = (Donothing) args.getSource();
        OperateOption option = operate.getOption();
        String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM, "");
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
        // Registers the report-tab listener, then batch opens the selection.
        IFormView view = this.getView();
        //注册页签选择监听后触发批量打开
        Tab leftTab = view.getControl("reporttab");
        leftTab.addTabSelectListener(this);
        ItemClickEvent event = new ItemClickEvent(this, "btn_batchopen", null);
        itemClick(event);
    }

    //查出全部的报表processid
    @SuppressWarnings("unchecked")
    private List<Long> getAllProcessIds() {
        // Only the rows of the current grid page.
        List<Long> processIds = new ArrayList<>(16);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("billlist_entity");
        if (entity == null) {
            return processIds;
        }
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
        // Only the parameter "false", in any case, turns locking off.
        if("false".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isNeedMutexLock"))){
            return false;
        }
        return true;
    }
}
