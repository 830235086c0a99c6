/*
 * Drives a budget report list page. Users pick a model and the scenario, year, period, currency
 * and version members, then pick a node in either the organization tree or the template tree. Each
 * such change calls refreshBillList, which rebuilds this page's rows in a temporary report list
 * table keyed by the page group id. It deletes the group's rows, works out which organization and
 * template pairs the chosen scope covers, matches them against existing reports, saves the new
 * rows and binds the bill list to them. Nearly all state lives in the page cache: serialized
 * trees, the last selected nodes, the permission map, per-tab selection info and the selected row
 * keys. refreshBillList therefore needs both tree caches and both tab infos to be built first.
 */
package kd.epm.eb.budget.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.budget.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.budget.formplugin.common.IRefreshList;
import kd.epm.eb.budget.formplugin.ebApproveFlow.CommitCommand;
import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;
import kd.epm.eb.budget.formplugin.report.postman.ReportPostmanFactory;
import kd.epm.eb.budget.formplugin.tree.AbstractTreeNode;
import kd.epm.eb.budget.formplugin.tree.ITreeNode;
import kd.epm.eb.budget.formplugin.tree.TreeModel;
import kd.epm.eb.budget.formplugin.tree.report.OrgTreeNode;
import kd.epm.eb.budget.formplugin.tree.report.TemplateTreeNode;
import kd.epm.eb.budget.formplugin.tree.report.TreeBuilder;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.ReportListUtil;
import kd.epm.eb.budget.formplugin.util.SingleMemberF7Util;
import kd.epm.eb.budget.formplugin.util.TemplateUtil;
import kd.epm.eb.business.ebreport.SubmitCommonUtil;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.userselect.WholeUserSelect;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BCMConstant;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.PermEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.ebcommon.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.enums.report.ReportType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.enums.TemplateCatalogTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.reportlist.cache.ReportRedisCache;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;
import kd.epm.eb.ebBusiness.serviceHelper.ReportServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.UserSelectServiceHelper;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;
import kd.epm.eb.ebBusiness.util.TemplateRangeService;
import kd.epm.eb.ebSpread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List plugin for the page. It listens to the tab strip, to node clicks on both trees and to lazy
 * child loading on the organization tree, and it exposes refreshList so other forms can ask it to
 * rebuild the list.
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
		IRefreshList, TreeNodeQueryListener {

	/**
	 * Control keys of the two trees. The page cache entry treeview_id_cache records which of the
	 * two is currently active.
	 */
	private static final String treeview_entity = "treeview_entity";

	private static final String treeview_template = "treeview_template";

	/**
	 * Page cache key for the serialized organization TreeModel. Its value differs from the
	 * constant's name, so search for the value when tracing cache use.
	 */
	private static final String cache_treeorg = "cache_treeentity";

	private static final String cache_treetemplate = "cache_treetemplate";

	private static final String tabap = "tabap";

	private static final String tabpageap_entity = "tabpageap_entity";

	private static final String tabpageap_template = "tabpageap_template";

	/**
	 * Value of the scope combo field meaning all subordinate levels. directLevel below means
	 * direct children only, and "me" means the selected organization alone.
	 */
	private static final String allsubordinate = "alllevel";

	private static final String directLevel = "directlevel";

	private static final String billlistap = "billlistap";

	/**
	 * Page cache key for a byte-serialized list of organization ids clicked so far. The last entry
	 * is treated as the current selection.
	 */
	private static final String selectorgs = "selectorgs";

	private static final String btn_viewdes = "baritemap_viewdes";

	private static final String btn_refresh = "baritemap_refresh";

	private static final String model = "model";

	private static final String scenario = "scenario";

	private static final String year = "year";

	private static final String period = "period";

	private static final String currency = "currency";

	private static final String version = "version";

	/**
	 * 维度字段，无论改哪一项，均需要刷新billList中的数据
	 */
	private static final Set<String> dimKeys = Sets.newHashSet(scenario, year, period, currency, version);

	/**
	 * Keys of the maps built by getF7id and doPrepareDimensionAndMemberId. Each key holds the id
	 * of the member chosen in the matching F7.
	 */
	private static final String modelf7id = "modelf7id";
	private static final String scenariof7id = "scenariof7id";
	private static final String yearf7id = "yearf7id";
	private static final String periodf7id = "periodf7id";
	private static final String currencyf7id = "currencyf7id";
	private static final String versionf7id = "versionf7id";
	private static final String modelCacheKey = "KEY_MODEL_ID";

	/**
	 * Prefixes for the page id of an opened report process tab. Which one is used depends on the
	 * active tab, so that org-sorted and template-sorted tabs never share an id.
	 */
	private static final String PREFIX_ENT = "Prefix_Ent_";
	private static final String PREFIX_TEMPLATE = "Prefix_Template_";

	/**
	 * These two names are also model property names, so propertyChanged compares incoming property
	 * names against them.
	 */
	private static final String showorgtype_cache = "showorgtype";
	private static final String showtmptype_cache = "showtmptype";

	private static final String M_PREFIX = "M";
	private static final String Q_PREFIX = "Q";
	private static final String HF_PREFIX = "HF";

	/**
	 * Status checkbox property keys. setAllCheckbox builds the same keys as "box_" plus each
	 * ReportStatusEnum number.
	 */
	private static final String box_unweave = "box_unweave";
	private static final String box_weaving = "box_weaving";
	private static final String box_complete = "box_complete";
	private static final String box_commit = "box_commit";
	private static final String box_back = "box_back";

	/**
	 * Count labels are named this prefix plus a ReportStatusEnum number. lab_all holds the total.
	 */
	private static final String prefix_lab = "lab_";

	private static final String queryreport = "queryreport";

	// 保存左右Tree节点选中的在llist、rlist[]中的编号
	protected static final String ROWLLIST = "llist";
	protected static final String LFOCUS = "lfocus";

	// 保存左右Tree节点选中的在llist、rlist[]中的编号
	protected static final String ROWRLIST = "rlist";
	protected static final String RFOCUS = "rfocus";

	/**
	 * Page cache key whose value is the control key of the tree that is active now.
	 */
	private static final String treeview_id_cache = "treeEntity";

	// 报表按组织标识
	protected static final String TABINFO_ORG = "orgTabInfo";
	// 报表按模板标识
	protected static final String TABINFO_TEMP = "tempTabInfo";

	/**
	 * Page cache key for a JSON map from shared-member id to the member id it shares.
	 */
	private static final String SHAREMEMBER_CACHE = "shareMemberInfo";

	/**
	 * 树组织成员加载数量
	 */
	public static final Integer TREE_LOAD_SIZE = 100;

	/**
	 * Holds the organization search text. Load-more paging then keeps fetching search matches
	 * instead of plain children.
	 */
	public static final String SEARCH_TEXT_CACHE = "searchTextCache";

	/**
	 * 所有组织树
	 */
	protected static final String CACHE_WHOLE_TREE = "wholeTreeCache";

	/**
	 * Lowercase dimension numbers matched against SysDimensionEnum when getFilterDimensionInfo
	 * builds the dimension JSON for new reports.
	 */
	private static final String[] FILTERDIMS = new String[] { "entity", "scenario", "year", "currency", "period", "version" };

	/**
	 * 需要支持单成员选择的F7
	 */
	@Override
	public void initialize() {
		// The five dimension F7s are registered as leaf-type single selection, then period is
		// registered again as root type, before the combined map goes to initSingleMemberF7.
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		this.asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);

		this.asMapF7toType(Collections.singletonList("period"), SingleF7TypeEnum.ROOT, map);

		this.initSingleMemberF7(map);
	}

	/**
	 * Passed to TreeBuilder.getOrgCslTree and used in doPrepareReportList. Subclasses can override
	 * it to change how the organization tree is built.
	 */
	protected boolean isCsl() {
		return false;
	}

	@Override
	public boolean isSingleF7() {
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		// Only the organization tree gets a query listener, because only it loads children lazily.
		// The template tree is built whole.
		super.registerListener(e);
		Tab tab = this.getControl(tabap);
		tab.addItemClickListener(this);
		tab.addTabSelectListener(this);
		TreeView orgTreeView = this.getControl(treeview_entity);
		orgTreeView.addTreeNodeClickListener(this);
		orgTreeView.addTreeNodeQueryListener(this);

		TreeView modelTreeView = this.getControl(treeview_template);
		modelTreeView.addTreeNodeClickListener(this);

		// The unnumbered buttons page through organization matches and the "1" buttons through
		// template matches. All four are handled in click.
		this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");

		Search sl = this.getControl("entitysearchap");
		Search sr = this.getControl("templatesearchap");
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// Clearing the organization search drops the match list and search text, then
				// rebuilds the tree from the model. That restores the full tree that searchMember
				// had replaced with a flat list of matches.
				if (event.getText() == null || "".equals(event.getText())) {
					getPageCache().put(ROWLLIST, null);
					getPageCache().put(SEARCH_TEXT_CACHE, null);
					refreshTree(null);
				} else {
					// The text is lowercased and trimmed before it becomes a like pattern on name
					// and number.
					searchMember(event.getText().toLowerCase().trim(), true);
				}
			}
		});
		sr.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// Empty template search clears the match list and falls through to a tip that
				// nothing was entered. A real search returns before reaching the tip.
				if (event.getText() == null || "".equals(event.getText()))
					getPageCache().put(ROWRLIST, null);
				else {
					searchMember(event.getText().toLowerCase().trim(), false);
					return;
				}
				getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			}
		});

		BillList billList = getControl(billlistap);
		billList.addAfterBindDataListener(new AfterBindDataListener() {
			@Override
			public void afterBindData(AfterBindDataEvent event) {
				BillList billList = (BillList) event.getSource();
				updateStatusStyle(billList);
			}
		});
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();

		if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key) || "searchnext1".equals(key)) {

			// Index into the cached match list. It starts at the focus stored by searchMember,
			// which writes "0" after each new search.
			int rowCount = 0;

			if ("searchbefore".equals(key) || "searchnext".equals(key)) {

				TreeView treeView = this.getControl(treeview_entity);
				String rowcache = this.getPageCache().get(ROWLLIST);
				String count = this.getPageCache().get(LFOCUS);
				if (count != null) {
					rowCount = Integer.parseInt(count);
				}

				if (rowcache == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ReportListPlugin_1", "epm-eb-budget", new Object[0]));
					return;
				}
				// searchMember stores the matches as a JSON list of id strings. String.valueOf
				// below turns each entry back into a node id whatever type it comes back as.
				List<Long> rowList = (List<Long>) ((List<?>) SerializationUtils.fromJsonString(rowcache, List.class));

				// Previous stops at index 0 and next stops at size minus one, each with a tip. For
				// example, with 3 matches and focus 2, next shows the last-item tip and leaves the
				// focus unchanged.
				if ("searchbefore".equals(key)) {
					if (0 == rowCount) {
						this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ReportListPlugin_2", "epm-eb-budget", new Object[0]));
						return;
					}
					rowCount--;
				} else if ("searchnext".equals(key)) {
					if (rowList.size() - 1 == rowCount) {
						this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ReportListPlugin_3", "epm-eb-budget", new Object[0]));
						return;
					}
					rowCount++;
				}
				if (!ObjectUtils.isEmpty(rowList.get(rowCount))) {
					String focusnode = String.valueOf(rowList.get(rowCount));
					this.getPageCache().put(LFOCUS, String.valueOf(rowCount));
					// The parent id comes from the cached whole tree. The tree control needs both
					// parent and node ids to focus and click a node.
					TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_WHOLE_TREE));
					String parentId = root.getTreeNode(focusnode, 20).getParentid();
					treeView.focusNode(new TreeNode(parentId, focusnode, ""));
					// Simulating the click runs treeNodeClick in this plugin, which refreshes the
					// bill list for the newly focused organization.
					treeView.treeNodeClick(parentId, focusnode);
				}

			} else {
				// Template matches live in the cached TreeModel rather than in a serialized
				// TreeNode, so parents are found with searchByNodeId.
				TreeView treeView = this.getControl(treeview_template);
				TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), cache_treetemplate);

				String rowcache = this.getPageCache().get(ROWRLIST);
				String count = this.getPageCache().get(RFOCUS);
				if (count != null) {
					rowCount = Integer.parseInt(count);
				}

				if (rowcache == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ReportListPlugin_1", "epm-eb-budget", new Object[0]));
					return;
				}
				List<Long> rowList = (List<Long>) ((List<?>) SerializationUtils.fromJsonString(rowcache, List.class));

				if ("searchbefore".equals(key) || "searchbefore1".equals(key)) {
					if (0 == rowCount) {
						this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ReportListPlugin_2", "epm-eb-budget", new Object[0]));
						return;
					}
					rowCount--;
				} else if ("searchnext".equals(key) || "searchnext1".equals(key)) {
					if (rowList.size() - 1 == rowCount) {
						this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ReportListPlugin_3", "epm-eb-budget", new Object[0]));
						return;
					}
					rowCount++;
				}
				if (!ObjectUtils.isEmpty(rowList.get(rowCount))) {
					String focusnode = String.valueOf(rowList.get(rowCount));
					if ("searchbefore".equals(key) || "searchnext".equals(key)) {
						this.getPageCache().put(LFOCUS, String.valueOf(rowCount));
					} else {
						this.getPageCache().put(RFOCUS, String.valueOf(rowCount));
					}
					ITreeNode<?> parent = treeModel.searchByNodeId(focusnode).getParent();

					String parentId = (parent == null) ? null : parent.getId();
					treeView.focusNode(new TreeNode(parentId, focusnode, ""));
					treeView.treeNodeClick(parentId, focusnode);
					// Walks up from the match's parent and expands each ancestor. It stops once a
					// node without a parent, the root, has been expanded, so the match is visible.
					while (parentId != null) {
						String temp = parentId;
						treeView.expand(temp);
						if (treeModel.searchByNodeId(temp).getParent() == null) {
							return;
						}
						parentId = treeModel.searchByNodeId(temp).getParent().getId();
					}
				}
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Rows in the shared temporary table are told apart by group id, so the list shows only
		// the rows this page generated.
		e.getQFilters().add(new QFilter("groupid", "=", this.gainGroupId()));
		e.setOrderBy("entity.longnumber,template.sequence,template.number, template.templatecatalog.longnumber, template.createtime");
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		// checkmodel throws when no model is chosen, which stops the tab switch before any cache
		// is touched.
		checkmodel();
		String currentTab = evt.getTabKey();
		// Records the tab before refreshTabInfo and refreshTree, because both read tabSelected and
		// treeview_id_cache to decide which tree to work on.
		this.getPageCache().put("tabSelected", currentTab);
		refreshTabInfo(currentTab);
		refreshTree(null);
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> columns = args.getListColumns();
		boolean isqueryreport = isFromReportQuery();
		// The template usage column shows only when the page is opened for report query. Every
		// other column is first made visible, then the listed commit and audit columns are hidden
		// again below.
		for (IListColumn listColumn : columns) {
			if (listColumn.toString().equals("template.usage")) { 
				if (!isqueryreport) {
					listColumn.setVisible(0);
				} else {
					listColumn.setVisible(1);
				}
			} else {
				listColumn.setVisible(1);
			}
		}

		// Matching is by substring of the column's text, so for example "committime" also hides
		// any column whose text contains it, such as "firstcommittime".
		this.cloumnsVisible(columns, "commitor", "committime", "firstcommittime", "committimes", "sendbacktimes", "sendbacker", "sendbacktime", "checkresult", "versionnumber");

		if (isFromReportQuery()) {
			this.cloumnsVisible(columns, "process");
		}

		args.setListColumns(columns);
	}

	/**
	 * Hides each column whose text contains any of the given names, and stops checking a column at
	 * its first match.
	 */
	private void cloumnsVisible(List<IListColumn> columns, String... column) {
		for (IListColumn listColumn : columns) {
			for (String col : column) {
				if (listColumn.toString().contains(col)) {
					listColumn.setVisible(0);
					break;
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Reads the model from the user's saved selection. In approve mode it is replaced by the
		// modelid custom parameter, the dimension fields are locked and the template tab is
		// hidden.
		getView().setVisible(false, new String[] { "flexpanelap221", "flexpanelap222", "flexpanelap223" });

		long modelId = UserSelectUtils.getUserSelectModelId(this.getView(), ApplicationTypeEnum.EB.getAppnum());

		if (isFromApprove()) {
			modelId = ((Long) this.getView().getFormShowParameter().getCustomParam("modelid")).longValue();
			getView().setEnable(Boolean.valueOf(false), new String[] { "model", "scenario", "year", "period", "currency", "version" });
			this.getView().setVisible(Boolean.valueOf(false), new String[] { tabpageap_template });
		}

		// With no model the cached model id is cleared and nothing else runs, so the trees and the
		// list stay empty.
		if (modelId == 0L) {
			this.getPageCache().put(modelCacheKey, null);
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportListPlugin_28", "epm-eb-budget", new Object[0]));
			return;
		}
		if (isFromReportQuery()) {
			getView().setVisible(false, new String[] { "btn_delete", "commitall" });
		}
		// Every status box is ticked before the list is first built, so the first list shows
		// reports in all statuses.
		this.setAllCheckbox(true);
		this.setCheckbox("box_all", true);

		if (isFromReportQuery()) {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "reportstatus" });
		}
		// Fills the dimension fields from the saved selection before the scenario default and the
		// trees are set up, because the trees and the list read those fields.
		refreshBillByUserSelect(modelId);
		this.getPageCache().put(modelCacheKey, String.valueOf(modelId));
		doEbScenChange(modelId);

		getView().setVisible(true, new String[] { version });
		getView().setVisible(false, new String[] { scenario });

		String currentTab = this.getPageCache().get("tabSelected");
		if (StringUtils.isEmpty(currentTab)) {
			currentTab = tabpageap_entity;
		}
		// Builds the tree cache and tab info of the tab not on screen first. doPrepareReportList
		// always reads the template tab's TabInfo and tree, and reads the organization tree,
		// whichever tab is active.
		refreshNoSelectedTabTreeCache(currentTab);
		this.refreshTree(modelId);

		// getF7id(null) returns null while any required dimension is empty, in which case
		// refreshBillList shows an empty list.
		refreshBillList(getF7id(null));
	}

	protected void refreshBillByUserSelect(long modelId) {
		// The flag comes from the base class. When it is off, the saved selection is not applied
		// and the fields keep their current values.
		if (!isInitF7BySelected) {
			return;
		}
		String errorTip = null;
		this.getModel().setValue(model, Long.valueOf(modelId));
		SingleMemberF7Util.cacheModelPrem(this.getPageCache(), modelId, getApplicationType());
		// Version read permission is checked before entity read permission. For each, a null
		// result or a non-empty set lets the code continue, and an empty set ends in the matching
		// tip and cleared fields.
		Set<Long> versionPermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Version.getNumber(), modelId, 0L, DataPermTypeEnum.READ, true);
		if (versionPermMembIds == null || !versionPermMembIds.isEmpty()) {
			Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, 0L, DataPermTypeEnum.READ, true);
			if (permMembIds == null || !permMembIds.isEmpty()) {
				WholeUserSelect userSelect = UserSelectUtils.getWholeUserSelect(this.getView());
				if (isFromApprove()) {
					// In approve mode the filter comes from the approveFilterMaps custom parameter
					// as JSON instead of from the saved user selection.
					userSelect = SerializationUtils.fromJsonString(
							getView().getFormShowParameter().getCustomParam("approveFilterMaps").toString(), WholeUserSelect.class);
				}
				if (userSelect == null) {
					this.clearDimKeys();
					this.getView().showTipNotification(
							ResManager.loadKDString("无可查询报表，请先将必填项选择完整或者模板分配。", "ReportListPlugin_35", "epm-eb-budget", new Object[0]));
					return;
				}
				getModel().beginInit();
				Long memberId = null;
				String formNumber = null;
				// Scenario has no case here and falls to default, so it is never restored from the
				// saved selection. Callers set it with doEbScenChange instead.
				for (String key : dimKeys) {
					switch (key) {
					case year:
						memberId = userSelect.getYear();
						formNumber = "epm_yearmembertree";
						break;
					case period:
						memberId = userSelect.getPeriod();
						formNumber = "epm_periodmembertree";
						break;
					case currency:
						memberId = userSelect.getCurrency();
						formNumber = "epm_currencymembertree";
						break;
					case version:
						memberId = userSelect.getVersion();
						formNumber = "epm_versionmembertree";
						break;
					default:
						memberId = null;
						formNumber = null;
						break;
					}
					// A saved member is applied only if its id is non-zero and the member still
					// exists in its member tree form. Otherwise the field keeps its old value.
					if(memberId != null && 0 != memberId && QueryServiceHelper.exists(formNumber, memberId)) {
						getModel().setValue(key, memberId);
					}
				}
				this.getModel().endInit();
				this.getView().updateView();
				
				List<String> selectnodes = new ArrayList<>();
				// The saved organization becomes the only entry of selectorgs, so findCacheNode
				// focuses it when the organization tree is built next.
				memberId = userSelect.getOrg();
				if(memberId != null && 0 != memberId) {
					selectnodes.add(memberId.toString());
					this.getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
				}
				return;
			}

			errorTip = ResManager.loadKDString("缺少组织维度权限，请配置后重试。", "ReportListPlugin_34", "epm-eb-budget", new Object[0]);
		} else {
			errorTip = ResManager.loadKDString("缺少版本维度权限，请配置后重试。", "ReportListPlugin_33", "epm-eb-budget", new Object[0]);
		}

		this.clearDimKeys();
		this.getView().showTipNotification(errorTip);
	}

	private void clearDimKeys() {
		// Clears all five dimension fields as one initialization batch, then updateView pushes the
		// empty values to the client.
		this.getModel().beginInit();
		for (String key : dimKeys) {
			getModel().setValue(key, null);
		}
		this.getModel().endInit();
		this.getView().updateView();
	}

	private boolean isFromReportQuery() {
		// The report-query mode is selected by the "used" custom parameter having the value
		// queryreport.
		String used = (String) this.getView().getFormShowParameter().getCustomParam("used");
		if (queryreport.equals(used)) {
			return true;
		}
		return false;
	}

	private boolean isFromApprove() {
		// Any non-empty "approve" custom parameter puts the page in approve mode. Several queries
		// then restrict ids to sets passed as custom parameters.
		String approve = (String) this.getView().getFormShowParameter().getCustomParam("approve");
		return !StringUtils.isEmpty(approve);
	}

	private void refreshTree(Long modelid) {
		// With no id passed, the model is read from the form field. If that is empty too, the
		// active tree is cleared instead of built.
		if (modelid == null) {
			DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model);
			if (modelDynamicObject != null) {
				modelid = Long.valueOf(modelDynamicObject.getLong("id"));
			}
		}

		String currentTab = this.getPageCache().get("tabSelected");

		// On the first call no tab is cached, so the tab control's current tab is recorded along
		// with the matching tree control key.
		if (currentTab == null) {
			Tab tab = this.getControl(tabap);
			currentTab = tab.getCurrentTab();
			this.getPageCache().put("tabSelected", currentTab);
			if (tabpageap_entity.equals(currentTab)) {
				this.getPageCache().put(treeview_id_cache, treeview_entity);
			} else if (tabpageap_template.equals(currentTab)) {
				this.getPageCache().put(treeview_id_cache, treeview_template);
			}
		}
		if (modelid != null) {
			buildLeftTree(modelid, currentTab);
		} else {
			TreeView tree = this.getControl(this.getPageCache().get(treeview_id_cache));
			tree.deleteAllNodes();
		}
		// A fresh tree ends any running search, so load-more paging goes back to plain children.
		this.getPageCache().put(SEARCH_TEXT_CACHE, null);
	}

	private void buildLeftTree(Long modelid, String currentTab) {
		// modelid is not passed on. buildTreeCache reads the model through getModelId and returns
		// null when nothing could be loaded, in which case the view tree is left as buildTreeCache
		// set it.
		AbstractTreeNode<Object> root = buildTreeCache(currentTab);
		if (root != null)
			initTree(root, currentTab);
	}

	private DynamicObjectCollection getTreeListORM(String currentTab, Long modelid) {
		// Returns the raw rows for a tab's tree. For the organization tab these are the first
		// TREE_LOAD_SIZE members plus shared members. For the template tab they are the model's
		// template catalogs ordered by long number.
		QFilter filterModel = new QFilter("model", "=", modelid);
		DynamicObjectCollection doc = null;
		if (tabpageap_entity.equals(currentTab)) {
			// In approve mode only the organization ids passed in approveTreeOrgids are loaded.
			// Otherwise the level filter admits members of every level, subject to the page size.
			if (isFromApprove()) {
				QFilter qFilter = new QFilter("id", "in", (Set<?>) SerializationUtils
						.fromJsonString(this.getView().getFormShowParameter().getCustomParam("approveTreeOrgids").toString(), Set.class));
				doc = getOrgDynamicObjectCollection(modelid, qFilter, 0, TREE_LOAD_SIZE);
			} else {
				doc = getOrgDynamicObjectCollection(modelid, new QFilter("level", ">=", 0), 0, TREE_LOAD_SIZE);
			}
			// Shared members are appended after the paged query, so they do not count toward the
			// page of TREE_LOAD_SIZE.
			addShareOrgMember(doc, modelid);
			cacheTree(doc);
		} else if (tabpageap_template.equals(currentTab)) {
			QFilter filterType = TemplateCatalogTypeEnum.getTemplateCalcog();
			doc = ReportListUtil.getCollection("eb_templatecatalog_bg", new QFilter[] { filterModel, filterType }, "longnumber");
		}
		return doc;
	}
	
	protected String getSelectFields() {
		// Protected so subclasses can change the selected member fields. The base list gets
		// memberid appended.
		String seleectFileds = "id,number,name,aggoprt,level,parent,isleaf,longnumber";
		seleectFileds += ", memberid";
		return seleectFileds;
	}

	private void addShareOrgMember(DynamicObjectCollection doc, Long modelId) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.add("dimension.number", "=", SysDimensionEnum.Entity.getNumber());
		if (isFromApprove()) {
			qfBuilder.and(new QFilter("id", "in", (Set<?>) SerializationUtils
					.fromJsonString(this.getView().getFormShowParameter().getCustomParam("approveTreeOrgids").toString(), Set.class)));
		}
		// Shared entity members of the model are queried with an empty orgcode and with parent
		// renamed to parent_id, so they can be appended to the organization rows.
		DynamicObjectCollection shareMembers = QueryServiceHelper.query("eb_dimsharemember",
				"id,name,number,storagetype,'' as orgcode,parent as parent_id,memberid", qfBuilder.toArray());

		Map<Long, Long> shareMembInfo = new HashMap<>();
		if (!shareMembers.isEmpty()) {
			for (DynamicObject memb : shareMembers) {
				shareMembInfo.put(memb.getLong("id"), memb.getLong("memberid"));
			}
			doc.addAll(shareMembers);
		}

		// The id-to-member map is cached even when empty, as "{}", so later readers always find a
		// value.
		this.getPageCache().put(SHAREMEMBER_CACHE, SerializationUtils.toJsonString(shareMembInfo));
	}

	private void initTree(AbstractTreeNode<Object> root, String currentTab) {
		String treeId = this.getPageCache().get(treeview_id_cache);
		TreeView tree = this.getControl(treeId);

		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);

			// The view tree is filled from the model before any focusing, because focusNode and
			// expand need the nodes to exist on the client.
			TreeNode treeNode = treemodel.buildEntryTree(tree);
			// A root with no children has nothing to select. For the organization tab only the
			// whole-tree cache is written, which getRecord, doPrepareReportList and searchMember
			// require.
			if (root.getChildren() == null || root.getChildren().size() == 0) {
				if (tabpageap_entity.equals(currentTab)) {
					this.getPageCache().put(CACHE_WHOLE_TREE, SerializationUtils.serializeToBase64(treeNode));
				}
				return;
			}
			// findCacheNode returns the root with parent "0" when no remembered node is found, and
			// the "0" check below then records the root as selected.
			TreeNode selectnode = findCacheNode(root, currentTab, treemodel);

			tree.focusNode(selectnode);

			if (tabpageap_entity.equals(currentTab)) {
				this.getPageCache().put(CACHE_WHOLE_TREE, SerializationUtils.serializeToBase64(treeNode));
				this.getPageCache().put(TABINFO_ORG, SerializationUtils
						.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()))));
				this.getPageCache().put("entityselectedNodeId", selectnode.getId());
				// Ancestors of remembered nodes are expanded before the model is cached, so the
				// client shows each remembered selection opened.
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(this.getPageCache(), cache_treeorg);
			} else if (tabpageap_template.equals(currentTab)) {
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(this.getPageCache(), cache_treetemplate);
				this.getPageCache().put(TABINFO_TEMP, SerializationUtils
						.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()))));
			}
		}
	}

	/**
	 * Returns the node to select as a TreeNode with its parent id. For organizations the last id
	 * in selectorgs wins over the saved user selection, and on the first build the saved selection
	 * seeds selectorgs. For templates the cached templateselectedNodeId is used.
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root, String currentTab, TreeModel<AbstractTreeNode<Object>> treemodel) {
		String selectnode = null;
		if (tabpageap_entity.equals(currentTab)) {
			selectnode = (String) UserSelectServiceHelper.getEntity(getUserId(), getModelId());
			if (this.getPageCache().get(selectorgs) != null) {
				List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectorgs));
				selectnode = selects.get(selects.size() - 1);
			} else {
				List<String> selectnodes = new ArrayList<>();
				selectnodes.add(selectnode);
				this.getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
			}
		} else if (tabpageap_template.equals(currentTab)) {
			selectnode = this.getPageCache().get("templateselectedNodeId");
		}
		// A missing id or the root's own id yields the root with parent id "0". Callers read that
		// "0" as root selected.
		if (selectnode == null || selectnode.equals(root.getId())) {
			return new TreeNode("0", root.getId(), root.getName());
		}
		// Breadth-first search over the built tree. The root was handled above, so any match here
		// has a parent and getParent is not null.
		Queue<ITreeNode<Object>> queue = new LinkedList<>();

		queue.add(root);
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			if (node.getId().equals(selectnode)) {
				return new TreeNode(node.getParent().getId(), node.getId(), node.getName());
			}
			List<ITreeNode<Object>> children = node.getChildren();
			if (children.size() != 0) {
				for (ITreeNode<Object> child : children) {
					queue.add(child);
				}
			}
		}
		// Falls back to the root when the remembered id is not in this tree, for example after the
		// model changed or the node is beyond the first loaded page.
		return new TreeNode("0", root.getId(), root.getName());

	}

	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {

		// For the organization tree, every id in selectorgs, not just the last, gets its ancestors
		// expanded. Ids not present in the cached whole tree are skipped.
		if (("treeview_entity").equals(treeView.getKey()) && this.getPageCache().get(selectorgs) != null) {
			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectorgs));
			TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_WHOLE_TREE));
			for (String nodeid : selects) {
				TreeNode node = root.getTreeNode(nodeid, 20);
				if (node == null || node.getId() == null || node.getId().equals(root.getId())) {
					continue;
				}
				String parentid = node.getParentid();
				// Climbs the cached whole tree by parent id and expands each ancestor until it
				// reaches the root's id. The root itself is not expanded here.
				while (!parentid.equals(root.getId())) {
					treeView.expand(parentid);
					node = root.getTreeNode(parentid, 20);
					parentid = node.getParentid();
				}
			}
		} else if (("treeview_template").equals(treeView.getKey()) && this.getPageCache().get("templateselectedNodeId") != null) {
			// For the template tree only the remembered template's ancestors are expanded, walking
			// the in-memory model through getParent.
			TemplateTreeNode tmplnode = (TemplateTreeNode) treemodel.searchByNodeId(this.getPageCache().get("templateselectedNodeId"));
			TemplateTreeNode root = (TemplateTreeNode) treemodel.getRoot();
			if (tmplnode == null || tmplnode.getId() == null || tmplnode.getId().equals(root.getId())) {
				return;
			}
			String parentid = tmplnode.getParent().getId();
			while (!parentid.equals(root.getId())) {
				treeView.expand(parentid);
				tmplnode = (TemplateTreeNode) tmplnode.getParent();
				parentid = tmplnode.getParent().getId();
			}
		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String selectedNodeId = (String) evt.getNodeId();
		// An empty node id shows an empty list. The 1 = 0 filter matches no rows.
		if (selectedNodeId.isEmpty()) {
			this.doRefreshBillList(new QFilter("1", "=", Integer.valueOf(0)));
			return;
		}
		String treeviewId = this.getPageCache().get(treeview_id_cache);
		if (treeview_entity.equals(treeviewId)) {
			// The permission check applies only to the organization tree. A node without read
			// permission empties the list instead of listing its reports.
			if (!isOrgMemberHavePerm(selectedNodeId)) {
				this.doRefreshBillList(new QFilter("1", "=", Integer.valueOf(0)));
				this.getView().showTipNotification(
						ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "ReportListPlugin_5", "epm-eb-budget", new Object[0]));

				return;
			}
		}
		if (treeview_entity.equals(treeviewId)) {

			TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_WHOLE_TREE));
			// The "load more" pseudo-node has an id of the form "<parentId>_<LOADMORE>". It is
			// removed from the children, and the next page offset is the count of loaded children
			// divided by the page size.
			if (selectedNodeId.endsWith(TreeBuilder.LOADMORE)) {
				String parentId = selectedNodeId.split("_")[0];
				TreeNode parent = root.getTreeNode(parentId, 20);
				List<TreeNode> children = parent.getChildren();
				if (children.size() > 0) {
					children.remove(children.size() - 1);
				}
				// The load-more node was removed just before this, so the count is whole pages
				// already loaded. For example, 200 loaded children give page offset 2.
				int off = parent.getChildren().size() / TREE_LOAD_SIZE;
				QFilter qFilter;
				String text = this.getPageCache().get(SEARCH_TEXT_CACHE);
				// While a search is active, load-more keeps paging leaf members matching the text
				// instead of the parent's children.
				if (StringUtils.isEmpty(text)) {
					qFilter = new QFilter("parent", "=", Long.valueOf(parentId));
				} else {
					qFilter = new QFilter("isleaf", "=", Boolean.valueOf(true))
							.and(new QFilter("name", "like", "%" + text + "%").or("number", "like", "%" + text + "%"));
				}
				DynamicObjectCollection addNodes = getOrgDynamicObjectCollection(getModelId(), qFilter, off, TREE_LOAD_SIZE);
				String showType = this.getPageCache().get("showorgtype");
				TreeNode parentNode = TreeBuilder.getAddPageOrgCslTree(addNodes, parent, showType);
				String treeId = this.getPageCache().get(treeview_id_cache);
				TreeView treeView = this.getControl(treeId);
				treeView.updateNode(parentNode);
				treeView.expand(parentId);
				// Focus moves to the last child of the page just loaded. With 100 children loaded,
				// off is 1 and index 99 is focused.
				TreeNode focusNode = children.get(off * TREE_LOAD_SIZE - 1);
				treeView.focusNode(focusNode);
				treeView.treeNodeClick(parentId, focusNode.getId());
				// The cached tree is written back after the page was added, so later clicks,
				// searches and expansions see the new nodes.
				this.getPageCache().put(CACHE_WHOLE_TREE, SerializationUtils.serializeToBase64(root));
				return;
			}

			List<String> selectnodes = new ArrayList<>();
			if (this.getPageCache().get(selectorgs) != null) {
				selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectorgs));

			}
			// Removing before adding moves a re-clicked id to the end. For example, [a, b]
			// followed by a click on a becomes [b, a], so findCacheNode picks a as the latest
			// selection.
			selectnodes.remove(selectedNodeId);
			selectnodes.add(selectedNodeId);
			this.getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
			TreeNode orgNode = root.getTreeNode(selectedNodeId, 20);
			// A node without a real parent is the root, so the status count labels are reset to
			// zero.
			if (orgNode.getParentid() == null || "0".equals(orgNode.getParentid()) || "".equals(orgNode.getParentid())) {
				setAllLabelZero();
			}
			this.getPageCache().put("entityselectedNodeId", selectedNodeId);
			// The chosen organization and current dimension members are saved as the user's
			// selection, which afterCreateNewData reads on the next open.
			updateUserSelect();
		} else if (treeview_template.equals(treeviewId)) {
			this.getPageCache().put("templateselectedNodeId", selectedNodeId);
		}
		// Tab info must be updated before the refresh, because doPrepareReportList and getOrgRange
		// read the selected node from TABINFO_TEMP and TABINFO_ORG.
		treeNodeClickCache(selectedNodeId, treeviewId);
		refreshBillList(getF7id(null));
	}

	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		// Lazy expansion of an organization node. It loads the first TREE_LOAD_SIZE children from
		// the database, grafts them into the cached whole tree and pushes the updated node to the
		// client.
		String expendId = (String) evt.getNodeId();
		String treeCache = this.getPageCache().get(CACHE_WHOLE_TREE);
		if (kd.epm.eb.common.utils.StringUtils.isEmpty(treeCache)) {
			return;
		}
		TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(treeCache);
		TreeNode parent = root.getTreeNode(expendId, 20);
		// Nodes not in the cached tree, or an empty cache, are ignored.
		if (parent == null) {
			return;
		}
		DynamicObjectCollection addNodes = getOrgDynamicObjectCollection(getModelId(),
				new QFilter("parent", "=", Long.valueOf(parent.getId())), 0, TREE_LOAD_SIZE);
		// Child names are recorded by number, so packageData can show them in the list's entity
		// name column.
		addCacheTree(addNodes);
		String showType = this.getPageCache().get("showorgtype");
		TreeNode treeNode = TreeBuilder.getAddPageOrgCslTree(addNodes, parent, showType);
		String treeId = this.getPageCache().get(treeview_id_cache);
		TreeView treeView = this.getControl(treeId);
		treeView.updateNode(treeNode);
		treeView.expand(expendId);
		this.getPageCache().put(CACHE_WHOLE_TREE, SerializationUtils.serializeToBase64(root));
	}

	private void addCacheTree(DynamicObjectCollection addNodes) {
		// Merges number-to-name pairs into the cached map. A repeated number overwrites the
		// earlier name, and a null collection just rewrites the existing map.
		Map<String, String> treeCacheMap = (Map) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("treeCacheMap"));
		if (treeCacheMap == null) {
			treeCacheMap = new HashMap<>(16);
		}
		if (addNodes != null) {
			for (DynamicObject dyn : addNodes) {
				treeCacheMap.put(dyn.getString("number"), dyn.getString("name"));
			}
		}
		this.getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(treeCacheMap));
	}

	private void updateUserSelect() {

		// Does nothing until an organization has been selected. After that it saves the
		// organization plus every dimension field that holds a value, and skips empty ones.
		String org = getPageCache().get("entityselectedNodeId");
		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(org)) {
			WholeUserSelect wholeUserSelect = new WholeUserSelect(getModelId());
			wholeUserSelect.setOrg(Long.valueOf(org));
			for (String dimKey : dimKeys) {

				DynamicObject obj = (DynamicObject) this.getModel().getValue(dimKey);
            	if (obj == null) {
            		continue;
            	}
            	wholeUserSelect.putByPropertyName(dimKey, Long.valueOf(obj.getLong("id")));
            }
            UserSelectUtils.saveWholeUserSelect(this.getView(), wholeUserSelect);
		
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Starts empty rather than null. Any property not caught by a branch below, such as the
		// scope combo or the show-type fields, therefore reaches the empty-map block near the end.
		HashMap<String, Long> dimensionMap = new HashMap<>();
		List<String> otherDim = Lists.newArrayList(model, scenario, year, period, currency, version);
		String propertyName = e.getProperty().getName();
		if (model.equals(propertyName)) {
			// 清空缓存的权限
			getPageCache().remove("permMap");
			getPageCache().remove("distributemap");
			getPageCache().remove("selectorgs");
			getPageCache().remove(cache_treetemplate);
			getPageCache().remove(TABINFO_TEMP);
			getPageCache().remove(modelCacheKey);
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newValue != null) {
				UserSelectUtils.saveUserSelectModelId(this.getView(), newValue.getLong("id"));
				// The new model id is put in the thread cache, where code in this request that
				// reads it sees the new model rather than the old one.
				ThreadCache.put("getModelId", Long.valueOf(newValue.getLong("id")));
				doEbScenChange(newValue.get("id"));
				TreeView tree = this.getControl(treeview_entity);
				tree.deleteAllNodes();
				tree = this.getControl(treeview_template);
				tree.deleteAllNodes();
				// Rebuilds in the same order as afterCreateNewData: dimensions from the saved
				// selection, the default scenario, the hidden tab's cache, then the visible tree.
				String currentTab = this.getPageCache().get("tabSelected");
				if (StringUtils.isEmpty(currentTab)) {
					currentTab = tabpageap_entity;
				}
				refreshBillByUserSelect(newValue.getLong("id"));
				doEbScenChange(newValue.getLong("id"));
				refreshNoSelectedTabTreeCache(currentTab);
				this.refreshTree(Long.valueOf(newValue.getLong("id")));

				dimensionMap = getF7id(null);

				refreshTabInfo(currentTab);
			} else {
				// Clearing the model hands the dimension fields to the base-class handler, and the
				// null map empties the list below.
				this.propertyChangedModelUse(new ArrayList<>(dimKeys));
				dimensionMap = null;
			}

		} else if (dimKeys.contains(propertyName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// The base-class check can cancel the change. In that case nothing here runs,
			// including the list refresh.
			Boolean isSureReturn = this.propertyChangedDimUse(propertyName, newValue, false, true);
			if (!isSureReturn) {
				return;
			}
			if (newValue == null) {
				dimensionMap = null;
			} else {
				otherDim.remove(propertyName);
				// The changed dimension is taken from the new value and the others from the form.
				// The map is null if any of them is empty, which then empties the list.
				dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
			}
			// Rebuilds the tree only when model, year and period all hold values after a year or
			// period change.
			if ((year.equals(propertyName) || period.equals(propertyName))
					&& getModel().getValue(model) != null && getModel().getValue(year) != null && getModel().getValue(period) != null)
				refreshTree(null);
			if (newValue != null) {
				updateUserSelect();
			}
			refreshBillList((HashMap) dimensionMap);
			setAllCheckbox(true);
			setCheckbox("box_all", true);
		} else if (box_unweave.equals(propertyName) || box_weaving.equals(propertyName) || "box_committed".equals(propertyName)
				|| "box_auditing".equals(propertyName) || "box_auditpass".equals(propertyName)) {
			// box_all is ticked exactly when all five status boxes are ticked.
			boolean value = ((Boolean) this.getModel().getValue(box_unweave)).booleanValue()
					&& ((Boolean) this.getModel().getValue(box_weaving)).booleanValue()
					&& ((Boolean) this.getModel().getValue("box_committed")).booleanValue()
					&& ((Boolean) this.getModel().getValue("box_auditing")).booleanValue()
					&& ((Boolean) this.getModel().getValue("box_auditpass")).booleanValue();
			// box_all is written inside beginInit and endInit so the write is not handled as a
			// box_all change, which would reset every status box.
			this.getModel().beginInit();
			this.setCheckbox("box_all", value);
			this.getModel().endInit();

			// Reads model, scenario, year, period, currency and version from the form, so a status
			// toggle redraws the list for the current scope.
			dimensionMap = getCurrentFilterParam(otherDim);

		} else if ("box_all".equals(propertyName)) {
			boolean value = ((Boolean) this.getModel().getValue("box_all")).booleanValue();
			this.getModel().beginInit();
			// Ticking or clearing box_all sets every status box the same way, again inside an init
			// batch so each box write does not run the status branch.
			this.setAllCheckbox(value);
			this.getModel().endInit();

			dimensionMap = getCurrentFilterParam(otherDim);
		}

		if ((dimensionMap == null) || (dimensionMap.size() == 0)) {
			// The scope combo stores its previous value first, so confirmCallBack can restore it
			// if the user cancels. The two wider scopes ask for confirmation before refreshing,
			// and "me" refreshes at once.
			if ("combofield".equals(propertyName)) {
				ChangeData[] changeSet = e.getChangeSet();
				String newValue = (String) changeSet[0].getNewValue();
				String oldValue = (String) changeSet[0].getOldValue();
				this.getPageCache().put("oldValue", oldValue);
				if (allsubordinate.equals(newValue)) {
					checkmodel();
					this.getView().showConfirm(ResManager.loadKDString("启用包含所有下级的选项可能会等待较长时间，确定启用？",
							"ReportListPlugin_6", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("allsubordinate_comfirm", this));
				} else if (directLevel.equals(newValue)) {
					checkmodel();
					this.getView().showConfirm(ResManager.loadKDString("启用包含直接下级的选项可能会等待较长时间，确定启用？",
							"ReportListPlugin_7", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("directLevel_comfirm", this));
				} else if ("me".equals(newValue)) {
					this.refreshBillList(getF7id(null));
				}

				return;
			}
			// Changing the organization or template display type only rebuilds the tree. The list
			// is not refreshed.
			if (showorgtype_cache.equals(propertyName)) {
				String showType = (String) this.getModel().getValue(showorgtype_cache);
				this.getPageCache().put(showorgtype_cache, showType);
				refreshTree(null);
				return;
			}
			if (showtmptype_cache.equals(propertyName)) {
				String showType = (String) e.getChangeSet()[0].getNewValue();
				this.getPageCache().put(showtmptype_cache, showType);
				refreshTree(null);
				return;
			}
			// Any other change that leaves no complete dimension map shows an empty list and
			// zeroes all status counts.
			BillList billList = (BillList) this.getView().getControl(billlistap);
			billList.setFilter(new QFilter("1", "=", Integer.valueOf(0)));
			billList.refresh();
			setAllLabelZero();
			return;
		}

		refreshBillList((HashMap) dimensionMap);
		return;
	}

	private void refreshTabInfo(String currentTab) {
		// Each tab's label shows the selection of the other tab. The organization tab displays the
		// chosen template category and the template tab displays the chosen organization.
		if (tabpageap_entity.equals(currentTab)) {
			Label orgLabel = (Label) this.getView().getControl("templatelabel");
			if (orgLabel != null) {
				orgLabel.setText(ResManager.loadResFormat("模板：%1", "ReportListPlugin_8", "epm-eb-budget", new Object[] { this.getTabInfo(TABINFO_TEMP).name }));
			}
			this.getPageCache().put(treeview_id_cache, treeview_entity);
			// onekeymerge is enabled only while the organization tab is active.
			this.getView().setEnable(Boolean.valueOf(true), new String[] { "onekeymerge" });
		} else if (tabpageap_template.equals(currentTab)) {
			Label orgLabel = (Label) this.getView().getControl("orglabel");
			if (orgLabel != null) {
				orgLabel.setText(ResManager.loadResFormat("组织：%1", "ReportListPlugin_9", "epm-eb-budget", new Object[] { this.getTabInfo(TABINFO_ORG).name }));
			}
			this.getPageCache().put(treeview_id_cache, treeview_template);
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "onekeymerge" });
		}
	}

	private void setAllCheckbox(boolean value) {
		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
			setCheckbox("box_" + reportStatusEnum.number(), value);
		}
	}

	private void setCheckbox(String key, boolean value) {
		this.getModel().setValue(key, Boolean.valueOf(value));
		this.getView().updateView(key);
	}

	private void setAllLabelZero() {
		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
			setCount(prefix_lab + reportStatusEnum.number(), 0);
		}
		setCount("lab_all", 0);
	}

	/**
	 * Builds a dimension map like getF7id: for each key, "<key>f7id" holds the member id and,
	 * except for model, "epm_<key>membertree" holds its dimension id. For example, year gives
	 * yearf7id and epm_yearmembertree. Returns null at the first empty field.
	 */
	protected HashMap<String, Long> getCurrentFilterParam(List<String> filters) {
		HashMap<String, Long> map = new HashMap<>();
		for (String key : filters) {
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
			if (dynamicObject == null) {
				return null;
			} else {
				map.put(key + "f7id", Long.valueOf(dynamicObject.getLong("id")));
				if (year.equals(key)) {
					map.put("epm_yearmembertree", Long.valueOf(dynamicObject.getLong("dimension.id")));
				} else if (!model.equals(key)) {
					map.put("epm_" + key + "membertree", Long.valueOf(dynamicObject.getLong("dimension.id")));
				} else if (version.equals(key)) {
					map.put("epm_" + key + "membertree", Long.valueOf(dynamicObject.getLong("dimension.id")));
				}
			}
		}
		return map;
	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		switch (callBackId) {
		case "allsubordinate_comfirm":

			// Cancel puts the old scope back inside an init batch, so the restore does not start
			// another confirmation. OK rebuilds the list with the new scope.
			if (MessageBoxResult.Cancel == evt.getResult()) {

				String oldValue = this.getPageCache().get("oldValue");
				this.getModel().beginInit();
				this.getModel().setValue("combofield", oldValue);
				this.getModel().endInit();
				this.getView().updateView("combofield");
			} else {
				refreshBillList(getF7id(null));
			}
			break;
		case "directLevel_comfirm":

			if (MessageBoxResult.Cancel == evt.getResult()) {

				String oldValue = this.getPageCache().get("oldValue");
				this.getModel().beginInit();
				this.getModel().setValue("combofield", oldValue);
				this.getModel().endInit();
				this.getView().updateView("combofield");
			} else
				refreshBillList(getF7id(null));
			break;
		case "submitConfirm":
			if (MessageBoxResult.Cancel == evt.getResult()) {
				return;
			}
			// After the user confirms submitting unwoven reports, reports are created for those
			// rows first, because the commit command runs on the rows cached in selectTemplates.
			saveUnWeaveReport();
			new CommitCommand("commitall", this).execute();
			break;
		default:
			break;
		}
	}

	/**
	 * Gives each selected row a report id so the rows can be committed. A row matching an existing
	 * report takes that report's id. A row without any report gets a new report record in weaving
	 * status, and all new records are saved in one call.
	 */
	private void saveUnWeaveReport() {
		DynamicObject[] arr = getSelectTemplates(false);
		if (arr == null) {
			getPageCache().remove("selectTemplates");
			return;
		}
		DynamicObjectCollection reportColls = getRecord(arr);
		List<DynamicObject> toSaveDynamic = new ArrayList<>(16);
		String filterDimensionInfo = getFilterDimensionInfo(arr);
		for (DynamicObject dynamicObject : arr) {
			boolean isweaving = false;
			DynamicObject temp = null;
			// Scans every existing report. When several match the row's template and entity, the
			// last one wins.
			if (CollectionUtils.isNotEmpty(reportColls))
				for (DynamicObject reportColl : reportColls) {
					if (IDUtils.equals(Long.valueOf(reportColl.getLong("template")),
							Long.valueOf(dynamicObject.getLong("template.id")))
							&& IDUtils.equals(Long.valueOf(reportColl.getLong("entity")),
									Long.valueOf(dynamicObject.getLong("entity.id")))) {
						isweaving = true;
						temp = reportColl;
					}
				}
			if (isweaving) {
				dynamicObject.set("report.id", Long.valueOf(temp.getLong("id")));
				continue;
			}
			long reportId = dynamicObject.getLong("report.id");

			// Rows that already carry a report id keep it. Only rows still at 0 get a new report.
			if (reportId != 0)
				continue;
			// Every new report takes its dimension members from the JSON built from the first
			// selected row, so the selection is assumed to share one set of filter dimensions.
			Map<String, Long> filterMap = SubmitCommonUtil.getInstance().commonFilterMap(filterDimensionInfo, null);
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_reportentity");
			filterMap.forEach((key, value) -> {
				// The entity comes from the row itself when it has one. Otherwise it is the base
				// member of the filter's entity.
				if ("epm_entitymembertree".equals(key)) {
					if (IDUtils
							.isNotNull(Long.valueOf(dynamicObject.getLong("entity.id")))) {
						record.set(SubmitCommonUtil.getInstance().getProperty(key),
								dynamicObject.getLong("entity.id"));

					} else {
						record.set(SubmitCommonUtil.getInstance().getProperty(key),
								TreeStructureServiceHelper.getEntityBaseMemberId(value));
					}
				} else {
					record.set(SubmitCommonUtil.getInstance().getProperty(key), value);
				}
			});

			// The id is generated up front, so it can be written back into the selected row as its
			// report id before anything is saved.
			long pkId = DB.genGlobalLongId();

			record.set("id", Long.valueOf(pkId));
			record.set("reportstatus", ReportStatusEnum.WEAVING.status());
			record.set("modifier", getUserId());
			record.set("modifytime", TimeServiceHelper.now());
			record.set("template", Long.valueOf(dynamicObject.getLong("template.id")));
			record.set("model", getModelId());
			// the version the list is on, as the submit's approve bill keys its reports by it
			record.set("version", ((DynamicObject) this.getModel().getValue(version)).getLong("id"));
			record.set("spreadjson", dynamicObject.getString("template.rptspreadjson"));
			String spreadManagerJson = dynamicObject.getString("template.rptdata");
			record.set("data", spreadManagerJson);
			record.set("creator", getUserId());
			record.set("createtime", TimeServiceHelper.now());

			String currency = dynamicObject.getString("currency.number");
			// Currency rows with the EC number are replaced by the organization's own currency for
			// the filter's year and period.
			if (CurrencyEnum.EC.getNumber().equals(currency)) {
				Long orgId = filterMap.get(SysDimensionEnum.Entity.getMemberTreemodel());
				DynamicObject currencyDynaObj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId,
						filterMap.get(SysDimensionEnum.Year.getMemberTreemodel()),
						filterMap.get(SysDimensionEnum.Period.getMemberTreemodel()));
				record.set("currency", Long.valueOf(currencyDynaObj.getLong("id")));
			}

			record.set("reporttype", "1");
			toSaveDynamic.add(record);
			dynamicObject.set("report.id", Long.valueOf(pkId));
		}

		SaveServiceHelper.save(toSaveDynamic.toArray(new DynamicObject[0]));

		// The rows now carrying report ids replace the selection cached by batchCommitConfirm.
		this.getPageCache().put("selectTemplates", SerializationUtils.toJsonString(Arrays.asList(arr)));
	}

	/**
	 * Runs the same report query as doPrepareReportList. It matches reports for the selected
	 * templates by template number and looks within the current currency, the organization scope,
	 * the dimension filter and the normal report type. It returns null when the dimensions are
	 * incomplete or no organization tree is cached.
	 */
	private DynamicObjectCollection getRecord(DynamicObject[] arr) {
		HashMap<String, Long> f7id = getF7id(null);
		if (f7id == null) {
			return null;
		}
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(f7id.get("modelf7id"));
		Set<Long> selectTemplateIdSet = Arrays.stream(arr).map(x -> Long.valueOf(x.getLong("template.id")))
				.collect(Collectors.toSet());
		Map<String, Long> templateNumber2Id = TemplateUtil.getTemplateNumbersByIds(selectTemplateIdSet);
		QFilter templateFilter = new QFilter("template.number", "in", templateNumber2Id.keySet());
		QFilter currencyfilter = new QFilter("currency", "=", f7id.get("currencyf7id"));

		String rootString = this.getPageCache().get(CACHE_WHOLE_TREE);
		if (StringUtils.isEmpty(rootString)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_11", "epm-eb-budget", new Object[0]));
			return null;
		}
		TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootString);
		if (root == null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_11", "epm-eb-budget", new Object[0]));
			return null;
		}
		Set<Long> orgIds = new HashSet<>(16);
		Set<Long> orgIdsWithoutShareNode = new HashSet<>(16);
		// Collects organization ids from the cached tree as loaded so far, including shared nodes,
		// before converting them to base members.
		getPermOrg(root, orgIds, orgIdsWithoutShareNode);
		orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
		Set<Long> orgrange = getOrgRangeBaseMember();
		DynamicObject rootorg = QueryServiceHelper.queryOne(DimEntityNumEnum.ENTITY.getEntityNum(), "id", new QFilter[] {
				new QFilter("model", "=", getModelId()),
				new QFilter("number", "=", DimEntityNumEnum.ENTITY.getNumber()) });
		orgIds.remove(Long.valueOf(rootorg.getLong("id")));

		Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
		orgIds.remove(member.getId());
		// The query uses the scope from the combo field, not the tree ids gathered above.
		QFilter orgPermFilter = new QFilter("entity", "in", orgrange);

		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "eb_reportentity",
				"id,template,template.number,entity,reportstatus,modifier,modifytime,currency",
				new QFilter[] { templateFilter, currencyfilter, orgPermFilter, getFilter(f7id), getReportTypeFilter() }, null);

		return reportColls;
	}

	/**
	 * Builds JSON keyed by member tree form number. Each entry holds the name, number and id of
	 * the first row's member for one of the FILTERDIMS. Dimensions whose member cannot be found
	 * are left out, and an empty array gives null.
	 */
	private String getFilterDimensionInfo(DynamicObject[] arr) {
		if (arr.length == 0) {
			return null;
		}
		DynamicObject template = arr[0];
		JSONObject dimInfoMap = new JSONObject();
		for (String dimKey : FILTERDIMS) {
			SysDimensionEnum enums = SysDimensionEnum.getEnumByLowerCaseNumber(dimKey);
			if (enums == null) {
				continue;
			}
			DynamicObject dimMember = null;
			// Currency is resolved from the row's database currency id through
			// ReportServiceHelper. The other dimensions are loaded by id from their member tree
			// form.
			if (SysDimensionEnum.Currency == enums) {
				dimMember = ReportServiceHelper.loadCurrencyMemberByDBCurrency(template.get("currency.id"), template.get("model.id"));
			} else {
				String key = SubmitCommonUtil.getInstance().getProperty(enums.getMemberTreemodel());
				dimMember = queryMember(enums.getMemberTreemodel(), template.get(key + ".id"));
			}
			if (dimMember == null) {
				continue;
			}
			Map<String, Object> dimItem = new HashMap<>(16);
			dimItem.put("name", dimMember.getString("name"));
			dimItem.put("number", dimMember.getString("number"));
			dimItem.put("id", Long.valueOf(dimMember.getLong("id")));
			dimInfoMap.put(enums.getMemberTreemodel(), dimItem);
		}
		return dimInfoMap.toJSONString();
	}

	private DynamicObject queryMember(String memberTreeModel, Object pk) {
		DynamicObject member = QueryServiceHelper.queryOne(memberTreeModel, "id,name,number",
				new QFilter[] { new QFilter("id", "=", IDUtils.toLong(pk)) });
		return member;
	}

	/**
	 * Caches a style per report id. Committed and audit-passed reports get green status text and
	 * auditing reports get blue. Other statuses get no entry.
	 */
	private void setCellStyleCache(DynamicObjectCollection data) {
		if (data == null) {
			return;
		}
		Map<Long, CellStyle> cellStyles = new HashMap<>(16);
		for (DynamicObject rowData : data) {
			String color = null;
			String status = rowData.getString("reportstatus");
			ReportStatusEnum enums = ReportStatusEnum.getStatusEnumBy(status);
			CellStyle cellStyle;
			switch (enums) {
			case COMMITTED:
			case AUDITPASS:
				color = "#26B175";
				break;
			case AUDITING:
				color = "#55A0F5";
				break;
			default:
				break;
			}
			if (StringUtil.isEmptyString(color)) {
				continue;
			}
			cellStyle = new CellStyle();
			cellStyle.setFieldKey("reportstatus");
			cellStyle.setForeColor(color);
			cellStyles.put(Long.valueOf(rowData.getLong("id")), cellStyle);
		}

		this.getPageCache().put("style", ObjectSerialUtil.toByteSerialized(cellStyles));
	}

	/**
	 * Like getCurrentFilterParam, except the changed dimension is taken from the event's new
	 * value. For example, changing period writes periodf7id and epm_periodmembertree from the new
	 * value, then reads model, scenario, year, currency and version from the form.
	 */
	private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
		HashMap<String, Long> dimensionMap = new HashMap<>();

		dimensionMap.put(dataChangeDim + "f7id", Long.valueOf(newValue.getLong("id")));
		if (year.equals(dataChangeDim)) {
			dimensionMap.put("epm_yearmembertree", Long.valueOf(newValue.getLong("dimension.id")));
		} else if (version.equals(dataChangeDim)) {
			dimensionMap.put("epm_" + dataChangeDim + "membertree", Long.valueOf(newValue.getLong("dimension.id")));
		} else {
			dimensionMap.put("epm_" + dataChangeDim + "membertree", Long.valueOf(newValue.getLong("dimension.id")));
		}
		for (String key : otherDim) {
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
			if (dynamicObject == null) {
				return null;
			} else {
				dimensionMap.put(key + "f7id", Long.valueOf(dynamicObject.getLong("id")));
				if (year.equals(key)) {
					dimensionMap.put("epm_yearmembertree", Long.valueOf(dynamicObject.getLong("dimension.id")));
				} else if (!model.equals(key)) {
					dimensionMap.put("epm_" + key + "membertree", Long.valueOf(dynamicObject.getLong("dimension.id")));
				} else if (version.equals(key)) {
					dimensionMap.put("epm_" + key + "membertree", Long.valueOf(dynamicObject.getLong("dimension.id")));
				}
			}

		}

		return dimensionMap;
	}

	/**
	 * A map passed in is returned unchanged, so callers can reuse one built earlier. Otherwise the
	 * map is built from the form, and version is required only when the app is EB.
	 */
	private HashMap<String, Long> getF7id(HashMap<String, Long> f7IdMap) {
		if (f7IdMap != null) {
			return f7IdMap;
		}
		DynamicObject versionDynamicObject = null;
		DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model);
		DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue(scenario);
		DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue(year);
		DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue(period);
		DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue(currency);
		if (AppUtil.isEb(this.getView().getFormShowParameter().getAppId())) {
			versionDynamicObject = (DynamicObject) this.getModel().getValue(version);
			if (versionDynamicObject == null) {
				return null;
			}
		}
		// Any missing model, scenario, year, period or currency returns null. Callers treat null
		// as "show an empty list".
		if ((modelDynamicObject == null) || (scenarioDynamicObject == null) || (fyearDynamicObject == null) || (periodDynamicObject == null)
				|| (currencyDynamicObject == null)) {
			return null;
		}
		HashMap<String, Long> map = new HashMap<>(9);

		map.put("modelf7id", Long.valueOf(modelDynamicObject.getLong("id")));

		map.put("scenariof7id", Long.valueOf(scenarioDynamicObject.getLong("id")));
		map.put("epm_scenemembertree", Long.valueOf(scenarioDynamicObject.getLong("dimension.id")));

		map.put("yearf7id", Long.valueOf(fyearDynamicObject.getLong("id")));
		map.put("epm_yearmembertree", Long.valueOf(fyearDynamicObject.getLong("dimension.id")));
		map.put("periodf7id", Long.valueOf(periodDynamicObject.getLong("id")));

		map.put("epm_periodmembertree", Long.valueOf(periodDynamicObject.getLong("dimension.id")));
		map.put("currencyf7id", Long.valueOf(currencyDynamicObject.getLong("id")));

		map.put("epm_currencymembertree", Long.valueOf(currencyDynamicObject.getLong("dimension.id")));
		if ((AppUtil.isEb(this.getView().getFormShowParameter().getAppId())) && (versionDynamicObject != null)) {
			map.put("versionf7id", Long.valueOf(versionDynamicObject.getLong("id")));
			map.put("epm_versionmember", Long.valueOf(versionDynamicObject.getLong("dimension.id")));
		}
		return map;
	}

	/**
	 * Translates the F7 map into field filters on the report entity. Version is included only in
	 * the EB app, and a null map gives a null filter.
	 */
	private QFilter getFilter(HashMap<String, Long> F7idMap) {
		if (F7idMap != null) {
			QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get("modelf7id"));
			QFilter qFilterscenarioid = new QFilter("scene", "=", F7idMap.get("scenariof7id"));
			QFilter qFilterfyearid = new QFilter("fyear", "=", F7idMap.get("yearf7id"));
			QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get("periodf7id"));
			if (AppUtil.isEb(this.getView().getFormShowParameter().getAppId())) {
				QFilter qFilterversionid = new QFilter("version", "=", F7idMap.get("versionf7id"));
				return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid).and(qFilterversionid);
			}
			return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);
		}
		return null;
	}

	/**
	 * Members are allowed unless the cached map marks them NOPERM. With isroot set, or with no map
	 * cached, every member passes.
	 */
	private boolean isOrgMemberHavePerm(String memId) {
		if (Boolean.parseBoolean(this.getPageCache().get("isroot"))) {
			return true;
		}
		Map<String, Integer> permMap = getCachePermMap();
		Integer permNum = null;
		if (permMap != null) {
			permNum = permMap.get(memId);
		}

		return (permNum == null) || (PermEnum.NOPERM.getValue() != permNum.intValue());
	}

	/**
	 * Per-instance copy of the JSON cached under permMap. getMemberPerm fills it directly, and
	 * getCachePermMap fills it from the cache.
	 */
	private Map<String, Integer> permMap;

	private Map<String, Integer> getCachePermMap() {
		if (this.permMap != null) {
			return this.permMap;
		}

		String permMap = this.getPageCache().get("permMap");
		if (permMap == null) {
			return null;
		}
		this.permMap = SerializationUtils.fromJsonString(permMap, Map.class);
		return this.permMap;
	}

	/**
	 * The group's old rows are deleted before new ones are prepared and saved. Otherwise every
	 * refresh would add a second copy of each row to the temporary table.
	 */
	private void refreshBillList(HashMap<String, Long> f7IdMap) {
		if ((f7IdMap == null) || (f7IdMap.isEmpty())) {
			this.doRefreshBillList(new QFilter("1", "=", Integer.valueOf(0)));
		} else {
			this.doDeleteReportList();
			this.doPrepareReportList(f7IdMap);
			this.doRefreshBillList(new QFilter("groupid", "=", this.gainGroupId()));
		}
	}

	/**
	 * Applies the styles cached by setCellStyleCache. The pkIds cache maps a primary key to a
	 * 1-based row number, so for example a key at row 3 is styled at row index 2. Nothing happens
	 * while either cache is missing.
	 */
	private void updateStatusStyle(BillList billList) {
		String styleCache = this.getPageCache().get("style");
		if (StringUtil.isEmptyString(styleCache)) {
			return;
		}
		List<CellStyle> cellStyles = new ArrayList<>(16);
		Map<Long, CellStyle> styles = (Map<Long, CellStyle>) ObjectSerialUtil.deSerializedBytes(styleCache);
		String pkIdCache = this.getPageCache().get("pkIds");
		if (StringUtils.isEmpty(pkIdCache)) {
			return;
		}
		Map<Long, Integer> reportIds = (Map) ObjectSerialUtil.deSerializedBytes(pkIdCache);
		for (Map.Entry<Long, Integer> report : reportIds.entrySet()) {
			Long privateKey = report.getKey();
			CellStyle cellStyle = styles.get(privateKey);
			if (cellStyle == null) {
				continue;
			}
			cellStyle.setRow(report.getValue().intValue() - 1);
			cellStyles.add(cellStyle);
		}

		billList.setCellStyle(cellStyles);
	}

	/**
	 * Removes this page's rows from the temporary table. It runs before each rebuild and again
	 * when the page closes.
	 */
	private void doDeleteReportList() {
		StringBuilder sql = new StringBuilder("delete from t_eb_reportlist where fgroupid = ? ");
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
		DB.execute(BCMConstant.DBROUTE, sql.toString(), params);
	}

	/**
	 * Returns the template ids under a template tree node, or null for an empty id. The node is
	 * looked up in the cached template TreeModel.
	 */
	private Set<Long> getTemplateIds(String selectedNodeId) {
		Set<Long> templateIdSet = new HashSet<>();
		if ((selectedNodeId == null) || (selectedNodeId.isEmpty())) {
			return null;
		}
		TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), cache_treetemplate);
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
		getTemplateIdsByTreeNode(templateTreeNode, templateIdSet);
		return templateIdSet;
	}

	/**
	 * A template node adds itself. A catalog adds its template children and, for each child
	 * catalog, its template children. It then recurses into those grandchildren so deeper levels
	 * are covered. The set makes repeated adds harmless.
	 */
	private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, Set<Long> templateIdSet) {
		if (templateTreeNode == null) {
			return;
		}

		if (templateTreeNode.isIstemplate()) {
			templateIdSet.add(Long.valueOf(templateTreeNode.getId()));
		} else {
			List<ITreeNode<Object>> treeNodeList = templateTreeNode.getChildren();
			for (ITreeNode<Object> node : treeNodeList) {
				if (((TemplateTreeNode) node).isIstemplate()) {
					templateIdSet.add(Long.valueOf(node.getId()));
				} else {
					List<ITreeNode<Object>> childNodeList = node.getChildren();
					for (ITreeNode<Object> childNode : childNodeList) {
						if (((TemplateTreeNode) childNode).isIstemplate())
							templateIdSet.add(Long.valueOf(childNode.getId()));
						getTemplateIdsByTreeNode((TemplateTreeNode) childNode, templateIdSet);
					}
				}
			}
		}
	}

	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only column cells are handled. The entity name column shows the name recorded in
		// treeCacheMap for the row's entity number.
		if (!ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			return;
		}
		String key = ((ColumnDesc) e.getSource()).getKey();
		if ("entity.name".equals(key)) {
			Map<String, String> treeCacheMap = (Map) ObjectSerialUtil
					.deSerializedBytes(this.getPageCache().get("treeCacheMap"));
			String orgNumber = e.getRowData().getString("entity.number");
			e.setFormatValue(treeCacheMap.get(orgNumber));
		}
	}

	/**
	 * Regenerates the temporary rows for the current scope. It takes the templates under the
	 * selected template node and the organizations in the chosen scope that appear in the loaded
	 * tree. It builds one row per distributed pair, adds rows for leftover reports on the template
	 * tab, saves the rows and updates the status counts.
	 */
	private void doPrepareReportList(HashMap<String, Long> f7IdMap) {
		// Called with null, this only caches the ticked statuses. Counts are set at the end once
		// the rows exist.
		this.setCheckBoxNum(null);
		Long modelId = f7IdMap.get("modelf7id");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Long currencyId = f7IdMap.get("currencyf7id");
		Set<Long> selectEntityIdSet = new HashSet<>(16);
		TabInfo tempTabInfo = this.getTabInfo(TABINFO_TEMP);
		// The template tab's selected node drives the template set even when the organization tab
		// is active. Before any template selection is cached, the default TabInfo id 0 is used.
		Set<Long> selectTemplateIdSet = getTemplateIds(String.valueOf(tempTabInfo.getId()));
		if ((selectTemplateIdSet == null) || (selectTemplateIdSet.isEmpty())) {
			return;
		}

		List<DynamicObject> reportList = new ArrayList<>();
		QFilter currencyfilter = new QFilter("currency", "=", currencyId);
		String rootString = this.getPageCache().get(CACHE_WHOLE_TREE);
		if (StringUtils.isEmpty(rootString)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_11", "epm-eb-budget", new Object[0]));
			return;
		}
		TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootString);
		if (root == null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_11", "epm-eb-budget", new Object[0]));
			return;
		}
		Set<Long> orgIds = new HashSet<>(16);
		Set<Long> orgIdsWithoutShareNode = new HashSet<>(16);
		getPermOrg(root, orgIds, orgIdsWithoutShareNode);
		orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
		Set<Long> orgrange = getOrgRangeBaseMember();
		DynamicObject rootorg = QueryServiceHelper.queryOne(DimEntityNumEnum.ENTITY.getEntityNum(), "id", new QFilter[] {
				new QFilter("model", "=", getModelId()),
				new QFilter("number", "=", DimEntityNumEnum.ENTITY.getNumber()) });
		// The model's root entity, and the entity dimension member from the model cache, are
		// removed from the organization ids, so no rows are built for either root.
		orgIds.remove(Long.valueOf(rootorg.getLong("id")));

		Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
		orgIds.remove(member.getId());
		QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
		Map<String, Long> templateNumber2Id = TemplateUtil.getTemplateNumbersByIds(selectTemplateIdSet);
		QFilter templateFilter = new QFilter("template.number", "in", templateNumber2Id.keySet());
		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "eb_reportentity",
				"id,template,template.number,entity,reportstatus,modifier,modifytime,currency",
				new QFilter[] { templateFilter, currencyfilter, orgPermFilter, getFilter(f7IdMap), getReportTypeFilter() }, null);
		// The statuses are refreshed first. updateReportStatus writes new statuses into the same
		// objects held in reportColls, and the rows built below copy those values.
		updateReportStatus(reportColls, selectTemplateIdSet);
		setCellStyleCache(reportColls);

		Set<Long> existReportIds = TemplateUtil.getExistReportIds(reportColls, selectTemplateIdSet, templateNumber2Id);
		TemplateUtil.getRightTplIdByYearAndPeriod(f7IdMap.get(modelf7id), f7IdMap.get(yearf7id),
				f7IdMap.get(periodf7id), existReportIds);
		Set<Long> source2Right = TemplateUtil.getRightTplIdByYearAndPeriod(f7IdMap.get(modelf7id),
				f7IdMap.get(yearf7id), f7IdMap.get(periodf7id), selectTemplateIdSet);
		// The template set is rebuilt from the templates that already have reports plus the
		// selection mapped to the chosen year and period.
		selectTemplateIdSet.clear();
		selectTemplateIdSet.addAll(existReportIds);
		selectTemplateIdSet.addAll(source2Right);
		// A copy is passed so the distribution lookup cannot change the template set used below.
		Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<>(selectTemplateIdSet),
				orgrange);
		distributeMap = delNoOrgMember(distributeMap, orgrange);
		if (distributeMap.isEmpty()) {
			return;
		}
		boolean isFromReportWeave = !(isFromReportQuery());
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(selectTemplateIdSet,
				isFromReportWeave);
		for (TemplateModel templateModel : templateModelList) {
			long templateId = templateModel.getId();
			Set<Long> entityIdSet = distributeMap.get(Long.valueOf(templateId));
			if ((entityIdSet != null) && (!entityIdSet.isEmpty())) {
				for (Long entityId : entityIdSet) {

					// Only organizations present in the cached tree get rows. Members beyond the
					// loaded pages are left out until they are loaded.
					if (!orgIds.contains(entityId)) {
						continue;
					}
					boolean fromCompiling = (!this.isCsl()) && (!isFromReportQuery());
					// getReportList removes each matched report from reportColls. Whatever is left
					// afterwards is reports without a distribution row.
					getReportList(f7IdMap, entityId, Long.valueOf(templateId), reportColls, reportList);
				}
			}
		}
		// selectEntityIdSet is always empty here. On the organization tab every leftover report is
		// therefore skipped, and on the template tab leftovers of selected templates get their own
		// rows.
		getDeleteDistributionReportList(f7IdMap, selectTemplateIdSet, selectEntityIdSet, reportColls, reportList);
		change2OriginalEntity(reportList);
		// The rows are saved before setCheckBoxNum. Its status filtering changes only the
		// in-memory list used for the counts, not the saved rows.
		SqlBatchUtils.pagingSave(reportList, "eb_reportlistentity");
		this.setCheckBoxNum((List) reportList);
	}

	/**
	 * Brings stored report statuses in line with approval bills. Bill status A maps to weaving, C
	 * to auditing, E to audit passed, and B to committed or auditing depending on the workflow.
	 * Reports found in no bill and not already unwoven or weaving go back to weaving.
	 */
	private void updateReportStatus(DynamicObjectCollection reportColls, Set<Long> selectTemplateIdSet) {

		Map<Long, DynamicObject> reports = new HashMap<>(16);
		Map<Long, String> hisStatusMap = new HashMap<>(16);
		reportColls.forEach(e -> {
			reports.put(e.getLong("id"), e);
			hisStatusMap.put(e.getLong("id"), e.getString("reportstatus"));
		});

		DynamicObjectCollection load = QueryServiceHelper.query("bcm_eb_approvebill", "id, billstatus, entryentity.taskprocessjson",
				new QFilter[] { new QFilter("entryentity.tempid", "in", selectTemplateIdSet) });

		Map<Long, String> statusMap = new HashMap<>(16);
		if ((load != null) && (load.size() != 0)) {
			// Only bills in status B are sent to the workflow lookup. The other statuses map
			// directly.
			Set<String> idSet = load.stream().filter(x -> "B".equals(x.getString("billstatus"))).map(x -> x.getString("id")).collect(Collectors.toSet());
			Map<Long, String> statusByWorkFlow = getStatusByWorkFlow(idSet);

			for (DynamicObject dynamicObject : load) {
				Long id = dynamicObject.getLong("id");
				String reportId = dynamicObject.getString("entryentity.taskprocessjson");
				String reportStatus = null;
				String billStatus = dynamicObject.getString("billstatus");
				switch (billStatus) {
				case "A": {
					reportStatus = ReportStatusEnum.WEAVING.status();
					break;
				}
				case "B": {// 提交
					reportStatus = statusByWorkFlow.get(id);
					break;
				}
				case "C": {
					reportStatus = ReportStatusEnum.AUDITING.status();
					break;
				}
				case "E": {
					reportStatus = ReportStatusEnum.AUDITPASS.status();
					break;
				}
				default:
					break;
				}
				if (StringUtil.isEmptyString(reportStatus) || StringUtil.isEmptyString(reportId)) {
					continue;
				}

				// taskprocessjson holds the byte-serialized report ids a bill covers. When several
				// bills cover one report, the first bill read decides its status.
				Set<Long> reportIds = (Set<Long>) ObjectSerialUtil.deSerializedBytes(reportId);
				reportIds = IDUtils.toLongs(reportIds);
				String finalReportStatus = reportStatus;
				reportIds.forEach(e -> {
					if (!statusMap.containsKey(e)) {
						statusMap.put(e, finalReportStatus);
					}
				});
			}
		}
		List<DynamicObject> saveReports = new ArrayList<>(16);
		List<Long> commitedReports = new ArrayList<>(16);
		List<Long> auditingReports = new ArrayList<>(16);
		List<Long> auditpassReports = new ArrayList<>(16);

		DynamicObject[] reportDyn = BusinessDataServiceHelper.load(
				reports.keySet().toArray(new Long[0]),
				(IDataEntityType) ORM.create().getDataEntityType("eb_reportentity"));
		for (DynamicObject report : reportDyn) {
			Long id = report.getLong("id");
			String status = statusMap.get(id);

			if (StringUtil.isEmptyString(status)) {
				// 没有审批状态时，状态既不是未编制也不是编制中的报表改为编制中
				String status_report = report.getString("reportstatus");
				if ((ReportStatusEnum.UNWEAVE.status().equals(status_report))
						|| (ReportStatusEnum.WEAVING.status().equals(status_report)))
					continue;
				report.set("reportstatus", ReportStatusEnum.WEAVING.status());
				reports.get(id).set("reportstatus", ReportStatusEnum.WEAVING.status());
				saveReports.add(report);
				continue;
			} else if (hisStatusMap.get(id) != null && hisStatusMap.get(id).equals(status)) {
				continue;
			}

			reports.get(id).set("reportstatus", status);
			report.set("reportstatus", status);

			// Committed, auditing and audit-passed reports are updated with direct SQL. Any other
			// status goes through the normal entity save.
			if (status.equals(ReportStatusEnum.COMMITTED.status())) {
				commitedReports.add(id);
			} else if (status.equals(ReportStatusEnum.AUDITING.status())) {
				auditingReports.add(id);
			} else if (status.equals(ReportStatusEnum.AUDITPASS.status())) {
				auditpassReports.add(id);
			} else
				saveReports.add(report);
		}

		if (saveReports.size() != 0) {
			SaveServiceHelper.save(saveReports.toArray(new DynamicObject[0]));

		}

		if (commitedReports.size() != 0) {
			this.updateReportStatusAndUpdateModifyInfo(commitedReports, ReportStatusEnum.COMMITTED);
		}
		if (auditingReports.size() > 0) {
			this.updateReportStatusNotUpdateModifier(auditingReports, ReportStatusEnum.AUDITING.status());
		}
		if (auditpassReports.size() > 0) {
			this.updateReportStatusNotUpdateModifier(auditpassReports, ReportStatusEnum.AUDITPASS.status());
		}
	}

	/**
	 * Writes the status, the current user as modifier and the current time to each listed report.
	 * The ids are joined into the IN list, so for example ids 1 and 2 give "fid in ( 1,2 )".
	 */
	private void updateReportStatusAndUpdateModifyInfo(List<Long> saveReports, ReportStatusEnum weaving) {
		DB.execute(DBRoute.of("epm"),
				"update t_eb_report set freportstatus = ? ,fmodifierid= ? ,fmodifytime =? where fid in ( "
						+ saveReports.stream().map(e -> e + "").collect(Collectors.joining(",")) + " )",
				new Object[] { weaving.status(), UserUtils.getUserId(), TimeServiceHelper.now() });
	}

	/**
	 * Same direct update, but only the status column changes, so the modifier and modify time are
	 * kept.
	 */
	private void updateReportStatusNotUpdateModifier(List<Long> auditpassReports, String status) {
		DB.execute(DBRoute.of("epm"),
				"update t_eb_report set freportstatus = ? where fid in ( "
						+ auditpassReports.stream().map(e -> e + "").collect(Collectors.joining(",")) + " )",
				new Object[] { status });
	}

	/**
	 * Keys come back as Longs to match the bill ids used in updateReportStatus. If the workflow
	 * service returns no map at all, every bill counts as committed.
	 */
	private Map<Long, String> getStatusByWorkFlow(Set<String> idSet) {
		Map<Long, String> result = new HashMap<>(idSet.size());

		// 没有流程状态的视为已提交，否则为审批中
		Map<String, List<BizProcessStatus>> processStatus = WorkflowServiceHelper.getBizProcessStatus(idSet.toArray(new String[0]));

		for (String idStr : idSet) {
			if (processStatus != null) {
				List<BizProcessStatus> bizProcessStatuses = processStatus.get(idStr);
				if (CollectionUtils.isEmpty(bizProcessStatuses)) {
					result.put(IDUtils.toLong(idStr), ReportStatusEnum.COMMITTED.status());
				} else {
					result.put(IDUtils.toLong(idStr), ReportStatusEnum.AUDITING.status());
				}
			} else {
				result.put(IDUtils.toLong(idStr), ReportStatusEnum.COMMITTED.status());
			}
		}
		return result;
	}

	private void change2OriginalEntity(List<DynamicObject> reportList) {
		if (reportList == null || reportList.isEmpty()) {
			return;
		}
		// Builds a reverse map from base member id to original organization id for the current
		// scope, and picks, for each row, the entity field name its type defines.
		Set<Long> originalOrgIds = getOrgRange();
		Map<Long, Long> mapIds = getEntityBaseMemberIds(originalOrgIds);
		Map<Long, Long> base2OrginalMap = new HashMap<>();
		mapIds.entrySet().forEach(e -> base2OrginalMap.put(e.getValue(), e.getKey()));
		for (DynamicObject r : reportList) {
			String field = r.getDataEntityType().getProperties().containsKey("entity")
					? "entity"
					: "entity.id";
			boolean z = r.get(field) instanceof DynamicObject;
		}
	}

	/**
	 * Protected so subclasses can narrow the report types. Rows with an empty report type count as
	 * normal.
	 */
	protected QFilter getReportTypeFilter() {
		return new QFilter("reporttype", "=", ReportType.NORMAL.index)
				.or(new QFilter("reporttype", "=", ""));
	}

	/**
	 * Post-order walk of the cached organization tree that adds every real node id to orgIds.
	 * Load-more pseudo-nodes are skipped, and shared-storage nodes go into orgIds only, not into
	 * the second set.
	 */
	private void getPermOrg(TreeNode orgroot, Set<Long> orgIds, Set<Long> orgIdsWithoutShareNode) {
		if ((orgroot.getChildren() != null) && (orgroot.getChildren().size() > 0)) {
			for (TreeNode treeNode : orgroot.getChildren()) {
				getPermOrg(treeNode, orgIds, orgIdsWithoutShareNode);
			}
		}
		if (orgroot.getId().contains(TreeBuilder.LOADMORE)) {
			return;
		}
		orgIds.add(Long.valueOf(orgroot.getId()));
		if (!(StorageTypeEnum.SHARE.getOIndex().equals(orgroot.getType()))) {
			orgIdsWithoutShareNode.add(Long.valueOf(orgroot.getId()));
		}
	}

	/**
	 * Sets the counts from the full list first, then drops rows whose status box is not ticked,
	 * then caches the ticked statuses.
	 */
	private void setCheckBoxNum(List<DynamicObject> reportList) {
		this.setReportStatusCheckboxCount(reportList);
		this.removeNotInCheckboxs(reportList);
		this.cacheCheckBox();
	}

	private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet,
			Set<Long> orgRangeBsaeMembers) {
		return TemplateRangeService.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet,
				orgRangeBsaeMembers);
	}

	/**
	 * Caches the statuses whose boxes are ticked, as JSON under reportstatus.
	 */
	private void cacheCheckBox() {
		List<String> boxstatus = new ArrayList<>();
		for (ReportStatusEnum rse : ReportStatusEnum.values()) {
			if (((Boolean) this.getModel().getValue("box_" + rse.number())).booleanValue()) {
				boxstatus.add(rse.status());
			}
		}
		this.getPageCache().put("reportstatus", SerializationUtils.toJsonString(boxstatus));
	}

	/**
	 * Statuses are compared in upper case because getCheckboxStatus upper-cases them. A null list
	 * is left alone.
	 */
	private void removeNotInCheckboxs(List<DynamicObject> reportList) {
		List<String> statusCheckbox = getCheckboxStatus();
		if (reportList != null)
			reportList.removeIf(obj -> !statusCheckbox.contains(obj.getString("reportstatus").toUpperCase()));
	}

	/**
	 * With box_all ticked, every status is returned whatever the single boxes say. With no box
	 * ticked, the list is empty, and the bill list's status filter then matches nothing.
	 */
	private List<String> getCheckboxStatus() {
		List<String> statusCheckbox = new ArrayList<>();
		if (((Boolean) this.getModel().getValue("box_all")).booleanValue()) {
			for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
				statusCheckbox.add(reportStatusEnum.status().toUpperCase());
			}
			return statusCheckbox;
		} else {
			for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
				if (((Boolean) this.getModel().getValue("box_" + reportStatusEnum.number())).booleanValue()) {
					statusCheckbox.add(reportStatusEnum.status().toUpperCase());
				}
			}
		}
		return statusCheckbox;
	}

	/**
	 * Every status starts at zero, so statuses absent from the rows still show zero. For example,
	 * two weaving rows and one committed row set those labels to 2 and 1 and lab_all to 3. A null
	 * list leaves the labels unchanged.
	 */
	private void setReportStatusCheckboxCount(List<DynamicObject> reportList) {
		Map<ReportStatusEnum, Integer> statusCountMap = new HashMap<>(16);
		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
			statusCountMap.put(reportStatusEnum, Integer.valueOf(0));
		}
		if (reportList != null) {
			for (DynamicObject dynamicObject : reportList) {
				ReportStatusEnum key = ReportStatusEnum.getStatusEnumBy(dynamicObject.getString("reportstatus"));
				statusCountMap.put(key, (statusCountMap.get(key)) + 1);

			}
			this.setStatusCountLabel(statusCountMap);
			this.setCount("lab_all", reportList.size());
		}
	}

	private void setStatusCountLabel(Map<ReportStatusEnum, Integer> statusCountMap) {
		for (Map.Entry<ReportStatusEnum, Integer> entry : statusCountMap.entrySet()) {
			this.setCount("lab_" + entry.getKey().number(), (entry.getValue()).intValue());
		}
	}

	private void setCount(String labelName, int count) {
		Label lab = this.getControl(labelName);
		// The count is shown inside full-width parentheses, for example "（2）".
		lab.setText("（" + count + "）");
	}

	/**
	 * Adds one temporary row for a template and organization pair. Dimension ids are copied from
	 * the map. If a report for the pair exists, its id, status, modifier and time are copied.
	 * Otherwise the row is unwoven with no report.
	 */
	private void getReportList(HashMap<String, Long> F7idMap, Long entityId, Long templateid,
			DynamicObjectCollection reportColls, List<DynamicObject> reportList) {
		F7idMap = getF7id(F7idMap);
		if (F7idMap == null) {
			return;
		}
		boolean hasReport = false;
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("eb_reportlistentity");
		reportListObject.set("groupid", this.gainGroupId());
		reportListObject.set("model", F7idMap.get("modelf7id"));
		reportListObject.set("scene", F7idMap.get("scenariof7id"));
		reportListObject.set("fyear", F7idMap.get("yearf7id"));
		reportListObject.set("period", F7idMap.get("periodf7id"));
		reportListObject.set("currency", F7idMap.get("currencyf7id"));
		if (AppUtil.isEb(this.getView().getFormShowParameter().getAppId())) {
			reportListObject.set("version", F7idMap.get("versionf7id"));
		}

		Iterator<DynamicObject> iterator = reportColls.iterator();
		DynamicObject reportObject;
		while (iterator.hasNext()) {
			reportObject = iterator.next();

			// templateid is unboxed for the comparison, so values are compared, not objects.
			if ((templateid == reportObject.getLong("template"))
					&& (entityId.equals(reportObject.getLong("entity")))) {
				hasReport = true;
				reportListObject.set("report", reportObject.getLong("id"));
				reportListObject.set("entity", reportObject.getLong("entity"));
				reportListObject.set("reportstatus", reportObject.getString("reportstatus"));
				reportListObject.set("modifier", reportObject.getLong("modifier"));
				reportListObject.set("modifytime", reportObject.get("modifytime"));
				// The matched report is removed, so it cannot match another pair and the leftovers
				// stay available for getDeleteDistributionReportList.
				iterator.remove();
				break;
			}
		}

		if (!hasReport) {
			reportListObject.set("report", null);
			reportListObject.set("entity", entityId);
			reportListObject.set("reportstatus", ReportStatusEnum.UNWEAVE.status());
			reportListObject.set("template", templateid);
		} else {
			reportListObject.set("template", templateid);
		}
		reportList.add(reportListObject);
	}

	/**
	 * Adds a row for each leftover report that passes the tab check. On the template tab, reports
	 * of unselected templates are skipped. On the organization tab, reports whose entity is not in
	 * the given set are skipped.
	 */
	private void getDeleteDistributionReportList(HashMap<String, Long> F7idMap, Set<Long> selecttemplateidList,
			Set<Long> selectentityidSet, DynamicObjectCollection reportColls, List<DynamicObject> reportList) {
		String currentTab = this.getPageCache().get("tabSelected");
		for (DynamicObject reportObject : reportColls) {
			if ((tabpageap_template.equals(currentTab))
					&& (!(selecttemplateidList.contains(reportObject.get("template"))))
					|| ((tabpageap_entity.equals(currentTab))
							&& (!(selectentityidSet.contains(Long.valueOf(reportObject.getLong("entity"))))))) {
				continue;
			}
			DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("eb_reportlistentity");
			reportListObject.set("groupid", this.gainGroupId());

			reportListObject.set("template", reportObject.getLong("template"));
			F7idMap = getF7id(F7idMap);
			if (F7idMap != null) {
				reportListObject.set("model", F7idMap.get("modelf7id"));
				reportListObject.set("scene", F7idMap.get("scenariof7id"));
				reportListObject.set("fyear", F7idMap.get("yearf7id"));
				reportListObject.set("period", F7idMap.get("periodf7id"));
				reportListObject.set("currency", F7idMap.get("currencyf7id"));
			}
			reportListObject.set("report", Long.valueOf(reportObject.getLong("id")));
			reportListObject.set("entity", Long.valueOf(reportObject.getLong("entity")));
			reportListObject.set("reportstatus", reportObject.getString("reportstatus"));
			reportListObject.set("modifier", Long.valueOf(reportObject.getLong("modifier")));
			reportListObject.set("modifytime", reportObject.get("modifytime"));
			reportList.add(reportListObject);
		}
	}

	private void doRefreshBillList(QFilter filter) {
		BillList billList = (BillList) this.getView().getControl(billlistap);
		billList.getCurrentListAllRowCollection();
		billList.clearSelection();
		// Clears the cached selected keys along with the on-screen selection, so actions taken
		// after the refresh do not act on stale rows.
		this.getPageCache().put("PKS", null);
		List<String> checkBoxStatus = getCheckboxStatus();
		// The base filter is extended with the status filter, and in approve mode also with the
		// template and organization ids passed as custom parameters.
		filter.and(new QFilter("reportstatus", "in", checkBoxStatus));
		if (isFromApprove()) {
			filter.and(new QFilter("template.id", "in", (Set<?>) SerializationUtils
					.fromJsonString(this.getView().getFormShowParameter().getCustomParam("approveTempids").toString(), Set.class)));
			filter.and(new QFilter("entity.id", "in", (Set<?>) SerializationUtils
					.fromJsonString(this.getView().getFormShowParameter().getCustomParam("approveEntryOrgids").toString(), Set.class)));
		}
		billList.setFilter(filter);
		billList.setOrderBy("entity.longnumber,template.number,template.templatecatalog.longnumber, template.createtime");
		billList.refresh();
		updateStatusStyle(billList);
	}

	private boolean isSelectEntityTab() {
		return tabpageap_entity.equals(this.getPageCache().get("tabSelected"));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The temporary rows are deleted before the base class closes the page, so no rows stay
		// behind for this group.
		doDeleteReportList();
		super.beforeClosed(e);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) this.getView().getControl(billlistap);
		// The selected keys are cached before the action runs, because getSelectTemplates reads
		// them from the page cache.
		Object[] PKS = billList.getSelectedRows().getPrimaryKeyValues();
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));

		if (!"baritemap_exit".equals(itemKey)) {
			// Every action except exit requires a model. checkmodel throws otherwise.
			checkmodel();
		}
		String currentTab;
		switch (itemKey) {
		case btn_refresh:
			// Refresh drops the cached distribution and rebuilds the hidden tab cache, the visible
			// tree and the list, in that order.
			this.getPageCache().remove("distributemap");
			currentTab = this.getPageCache().get("tabSelected");
			refreshCommonDim();
			refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? tabpageap_entity : currentTab);
			this.refreshTree(null);
			refreshBillList(getF7id(null));

			break;

		case "commitall":
			batchCommitConfirm(itemKey);
			break;
		case "export_data":
			batchExportData();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the export form in a new main tab. It passes the dimension ids, the cached
	 * organization tab info, whether export is by organization, the selected organization node and
	 * the JSON field maps of the selected rows. Nothing opens when no row is selected.
	 */
	private void batchExportData() {
		String currentTab = this.getPageCache().get("tabSelected");
		String orgIdstr = this.getPageCache().get(TABINFO_ORG);
		DynamicObject[] arr = getSelectTemplates(true);
		if ((arr == null) || (ArrayUtils.isEmpty(arr))) {
			return;
		}
		List<Map<String, Object>> templateInfos = getTemplateInfos(arr);

		DynamicObject versionDynamicObject = (DynamicObject) this.getModel().getValue(version);

		DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model);
		DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue(scenario);
		DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue(year);
		DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue(period);
		DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue(currency);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_exportdata_bg");
		formShowParameter.addCustPlugin("kd.epm.eb.budget.formplugin.report.export.BgExportDataPlugin");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("model", Long.valueOf(modelDynamicObject.getLong("id")));
		formShowParameter.setCustomParam("scene", Long.valueOf(scenarioDynamicObject.getLong("id")));
		formShowParameter.setCustomParam("fyear", Long.valueOf(fyearDynamicObject.getLong("id")));
		formShowParameter.setCustomParam("period", Long.valueOf(periodDynamicObject.getLong("id")));
		formShowParameter.setCustomParam("version", Long.valueOf(versionDynamicObject.getLong("id")));
		formShowParameter.setCustomParam("currency", Long.valueOf(currencyDynamicObject.getLong("id")));
		formShowParameter.setCustomParam("org", orgIdstr);
		formShowParameter.setCustomParam("exportByOrg", Boolean.valueOf(isSelectEntityTab()));
		String selectedNodeId = this.getPageCache().get("entityselectedNodeId");
		formShowParameter.setCustomParam("selectedNodeId", selectedNodeId);
		formShowParameter.setCustomParam("template", SerializationUtils.toJsonString(templateInfos));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Caches the selection, organization tab info and model id for the commit command. If any
	 * selected row has no report yet, a confirm is shown first, worded for one row or for several.
	 * Otherwise the command runs at once.
	 */
	private void batchCommitConfirm(String itemKey) {
		DynamicObject[] arr = getSelectTemplates(true);
		if ((arr == null) || (ArrayUtils.isEmpty(arr))) {
			return;
		}

		this.getPageCache().put("selectTemplates", SerializationUtils.toJsonString(Arrays.asList(arr)));
		this.getPageCache().put("orgId", this.getPageCache().get(TABINFO_ORG));
		this.getPageCache().put(modelCacheKey, String.valueOf(getModelId()));
		if (existUnWeaveReport(arr)) {
			String tip = null;
			if (arr.length == 1) {
				tip = ResManager.loadKDString("该报表未编制，请确认是否提交？", "ReportListPlugin_36", "epm-eb-budget", new Object[0]);
			} else {
				tip = ResManager.loadKDString("存在报表未编制，请确认是否提交？", "ReportListPlugin_37", "epm-eb-budget", new Object[0]);
			}
			this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("submitConfirm", this));
		} else {
			new CommitCommand(itemKey, this).execute();
		}
	}

	/**
	 * A row without a report has report.id 0. One such row is enough to ask for confirmation.
	 */
	private boolean existUnWeaveReport(DynamicObject[] arr) {
		for (DynamicObject dynamicObject : arr) {
			long reportId = dynamicObject.getLong("report.id");

			if (reportId == 0L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the number of the current model as read from epm_model.
	 */
	public String getMoreModelNumber() {
		QFBuilder qfBuilder = new QFBuilder();
		String qfilter = "name,number";
		qfBuilder.add(new QFilter("id", "=", getModelId()));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
		return dynamicObject.getString("number");
	}

	private void refreshCommonDim() {
	}

	/**
	 * Opens the selected rows in report process tabs, one tab per group from sortTemplates. The
	 * scope combo value is cached first. A null selection does nothing.
	 */
	private void openMultTabReportProcessPage(DynamicObject[] templates) {
		if (templates == null)
			return;
		List<DynamicObject> finList = new ArrayList<>(16);
		for (DynamicObject template : templates) {
			finList.add(template);
		}
		this.getPageCache().put("combofield", (String) this.getValue("combofield"));
		TreeMultimap<Long, DynamicObject> sortMap = sortTemplates(finList);
		if (sortMap != null)
			sortMap.keySet().forEach(e -> handleOpenFinTemplate((Collection) sortMap.get(e)));
	}

	private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {
		if (templates.isEmpty()) {
			return null;
		}
		// On the organization tab, rows are grouped by entity and ordered by template number. On
		// the template tab, rows are grouped by template and ordered by entity id compared as
		// strings, so "10" sorts before "9".
		Comparator<DynamicObject> cp = isSelectEntityTab()
				? ((d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number")))
				: ((d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id")));

		// TreeMultimap keeps values in a sorted set, so two rows in one group that compare equal,
		// such as the same template number under one entity, keep only one entry.
		TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);

		templates.forEach(e -> {
			if (isSelectEntityTab())
				multiMap.put(Long.valueOf(e.getLong("entity.id")), e);
			else
				multiMap.put(Long.valueOf(e.getLong("template.id")), e);
		});

		return multiMap;
	}

	/**
	 * The postman comes from the first row and collects a key pair and the list row id from every
	 * row in the group. An open tab with the same page id is activated and given the postman
	 * through plugins implementing IIncreaseReportTab. Otherwise a new process tab is opened.
	 */
	private void handleOpenFinTemplate(Collection<DynamicObject> templates) {

		AbstractReportPostman postman = null;
		for (DynamicObject template : templates) {
			if (postman == null) {
				postman = ReportPostmanFactory.getReportPostman(isSelectEntityTab(), template);
			}

			if (postman.isSortByEntity()) {
				postman.addPair(template.get("template.id"), template.get("report.id"));
			} else {
				postman.addPair(template.get("entity.id"), template.get("report.id"));
			}
			postman.addReportListId(Long.valueOf(template.getLong("id")));
		}

		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		if (postman != null) {
			// The page id built from the sort key, this page and the dimension numbers decides
			// whether a tab for this group is already open.
			String menuPageID = this.getMenuPageId(postman);
			String mutexisolation = menuPageID;
			FormShowParameter formShowParameter = new FormShowParameter();
			String entity_cache = this.getPageCache().get(cache_treeorg);
			formShowParameter.setCustomParam(cache_treeorg, entity_cache);
			if ((mainPageView != null) && (mainPageView.getView(menuPageID) != null)) {
				IFormView childFormView = mainPageView.getView(menuPageID);
				childFormView.activate();

				FormShowParameter showParameter = childFormView.getFormShowParameter();
				showParameter.setCustomParam(cache_treeorg, entity_cache);
				FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
				AbstractReportPostman pm = postman;
				pluginProxy.getPlugIns().forEach(e -> {
					if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
						IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
					}
				});
				this.getView().sendFormAction(childFormView);
			} else {
				String selectedNodeId = this.getPageCache().get("entityselectedNodeId");
				formShowParameter.setCustomParam("ruleentity", selectedNodeId);
				formShowParameter.setCustomParam("isonlyquery", String.valueOf(isFromReportQuery()));
				formShowParameter.setCustomParam("isselectentitytab", Boolean.valueOf(isSelectEntityTab()));
				formShowParameter.setPageId(menuPageID);
				if (isFromReportQuery()) {
					formShowParameter.setFormId("eb_cslreportprocess");
					String moduleName = ResManager.loadKDString("报表查询", "ReportListPlugin_20", "epm-eb-budget", new Object[0]);
					String caption = getOpenFormCaption(postman);
					formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
				} else {
					formShowParameter.setFormId("eb_cslreportprocess");
					String moduleName = ResManager.loadKDString("报表编制", "ReportListPlugin_21", "epm-eb-budget", new Object[0]);
					String caption = getOpenFormCaption(postman);
					formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
					formShowParameter.setCustomParam("processtype", "rpt");
					formShowParameter.setCustomParam("menutype", "report");

					// In weave mode, tabs share the mutex isolation key eb_reportlist. In query
					// mode the page id is used as the key.
					mutexisolation = "eb_reportlist";
				}
				formShowParameter.setCustomParam("mutexisolation", mutexisolation);
				formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
				formShowParameter.setCustomParam("listPageID", getView().getPageId());
				formShowParameter.setCustomParam("groupId", getPageCache().get("groupId"));
				formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
				formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "quit_process"));

				// Without both a parent and a main view, the form opens inside the current form.
				// Otherwise it opens through the parent view, and the action is sent to the
				// parent.
				if ((parentView == null) || (mainPageView == null)) {
					formShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
					this.getView().showForm(formShowParameter);
				} else {
					formShowParameter.setParentPageId(parentView.getPageId());
					formShowParameter.setParentFormId(parentView.getEntityId());
					parentView.showForm(formShowParameter);
					this.getView().sendFormAction(parentView);
				}
			}
		}
	}

	private String surgeCaption(String moduleName, String caption, AbstractReportPostman postman) {
		// Joins module name and caption with " : ". postman is not used.
		return moduleName + " : " + caption;
	}

	private String getOpenFormCaption(AbstractReportPostman pm) {
		// Reads the name of the entity the postman sorts by. The year and period version filter
		// runs on a separate collection, and the returned name is the one read from the query.
		DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number",
				new QFilter[] { new QFilter("id", "=", pm.getSortViewPK()) });
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		DynamicObjectCollection dys = new DynamicObjectCollection();
		dys.add(entity);
		if ((year != null) && (period != null)) {
			EntityVersioningUtil.filterVersionOrgTree(dys, getModelId(), year.getString("number"),
					(Long) period.getLong("id"));
		}

		return entity.getString("name");
	}

	private String getMenuPageId(AbstractReportPostman pm) {
		// For example, organization tab, entity 101, this page's id and dimension numbers A-B-C-D
		// give "Prefix_Ent_101" + page id + "A-B-C-D".
		return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null))
				+ this.getView().getPageId() + isolationByPageFilterInfo(pm);
	}

	private String isolationByPageFilterInfo(AbstractReportPostman pm) {
		// 按过滤维度成员编码隔离页面
		String modelNum = ((DynamicObject) this.getModel().getValue(model)).getString("number");
		// Joins the numbers of the postman's scenario, year, period and currency members with '-',
		// adding version in the EB app, so the same report under different dimensions opens in
		// separate tabs.
		List<String> otherDim = Lists.newArrayList(
				new String[] { MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
						MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
						MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
						MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber() });

		if (AppUtil.isEb(this.getView().getFormShowParameter().getAppId())) {

			otherDim.add(MemberReader.findMemberById(modelNum, "epm_versionmembertree", (Long) pm.getVersionPK()).getNumber());
		}

		return Joiner.on('-').join(otherDim);
	}

	private String getMenuPagePrefix() {
		return isSelectEntityTab() ? PREFIX_ENT : PREFIX_TEMPLATE;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object data = evt.getReturnData();

		switch (actionId) {
		case "DIM_FORM_CLOSE":
			// DIM_FORM_CLOSE shows a success tip when the form returned true, and always rebuilds
			// the list.
			if (data != null && ((Boolean) data).booleanValue()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("提交单据成功", "ReportListPlugin_32", "epm-eb-budget", new Object[0]));
			}

			this.refreshBillList(getF7id(null));
			break;
		case "quit_process":
			if ((data == null)) {
				return;
			}
			// The process tab returns a map from list row id to changed field values.
			Map<Long, Map<String, Object>> refleshRecords = (Map) data;
			Set<Long> ids = Sets.newHashSetWithExpectedSize(refleshRecords.size());
			for (Long e : refleshRecords.keySet()) {
				ids.add(e);
			}

			if (ids.isEmpty()) {
				return;
			}

			try {
				// An id of 0 from the set's iterator requests a full rebuild. Other ids patch the
				// listed rows in place and rebind without regenerating the table.
				if (0L == ids.iterator().next().longValue()) {
					this.refreshList();
				} else {
					// 数据回写单据列表
					Map<Object, DynamicObject> reportlists = BusinessDataServiceHelper.loadFromCache(ids.toArray(),
							"eb_reportlistentity");
					reportlists.entrySet()
							.forEach(e -> refleshRecords.get(e.getKey()).entrySet().forEach(r -> e.getValue().set(r.getKey(), r.getValue())));

					// A fresh object is created only to get the list entity's type for the direct
					// write.
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportlistentity");

					BusinessDataWriter.save(dynamicObject.getDataEntityType(), reportlists.values().toArray());
					this.doRefreshBillList(new QFilter("groupid", "=", this.gainGroupId()));
				}

			} catch (Exception e2) {
				// Any failure while patching falls back to a full rebuild of the list.
				this.refreshList();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 选中的列表行
	 */
	private DynamicObject[] getSelectTemplates(boolean isCanNoSelect) {
		// Reads the cached keys and reloads those list rows with the selector fields. With nothing
		// selected it returns null, and shows a tip only when asked to.
		if (this.getPageCache().get("PKS") != null) {

			Object[] PKS = (Object[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));
			if ((PKS != null) && (PKS.length != 0)) {
				QFilter filter = new QFilter("id", "in", PKS);
				BillList billList = (BillList) this.getView().getControl(billlistap);
				return QueryServiceHelper
						.query(billList.getEntityType().getName(), getSelector(), new QFilter[] { filter }).toArray(new DynamicObject[0]);
			}
		}
		if (isCanNoSelect) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_13", "epm-eb-budget", new Object[0]));
		}
		return null;
	}

	/**
	 * Builds one field map per row from the template field list. A row whose report id is 0 gets a
	 * freshly generated id in its map, and the row itself keeps 0.
	 */
	private List<Map<String, Object>> getTemplateInfos(DynamicObject[] arr) {
		String selectFields = getSelectorTemplateFields();
		String[] split = selectFields.split(",");
		List<Map<String, Object>> result = new LinkedList<>();
		for (DynamicObject dynamicObject : arr) {
			Map<String, Object> map = new HashMap<>(split.length);
			for (String fileStr : split) {
				if ("report.id".equals(fileStr) && IDUtils.toLong(dynamicObject.get(fileStr)).longValue() == 0L) {
					map.put(fileStr, Long.valueOf(GlobalIdUtil.genGlobalLongId()));
				} else {
					map.put(fileStr, dynamicObject.get(fileStr));
				}
			}
			result.add(map);
		}
		return result;
	}

	private String getSelector() {
		// Fields loaded for each selected row. Version is added only in the EB app, where
		// getFilter and getF7id also use it.
		String selectFiled = "id,template.id,template.number,template.name,report.id,report.template.number,model.number,model.id,reportstatus,model.reporttype,entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,template.isfintemplate,scene.id,fyear.id,period.id,currency.id,currency.number,checkresult,template.rptspreadjson,template.rptdata";
		if (AppUtil.isEb(this.getView().getFormShowParameter().getAppId()))
			selectFiled = selectFiled + ",version.id";
		return selectFiled;
	}

	private String getSelectorTemplateFields() {
		// Same as getSelector but without the status, check result and template spread fields. Its
		// entries become the keys of each exported template map.
		String selectFiled = "id,template.id,template.number,template.name,report.id,report.template.number,model.number,model.id,entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,template.isfintemplate,scene.id,fyear.id,period.id,currency.id,currency.number";
		if (AppUtil.isEb(this.getView().getFormShowParameter().getAppId()))
			selectFiled = selectFiled + ",version.id";
		return selectFiled;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		this.openMultTabReportProcessPage(getSelectTemplates(true));
		// The default link handling is cancelled, so the report process tab opened above is the
		// only result of the click.
		args.setCancel(true);
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		this.openMultTabReportProcessPage(getSelectTemplates(true));
		evt.setCancel(true);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		Object[] PKS = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		// Each row click caches the selected keys, so toolbar actions and opening see the latest
		// selection.
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
	}

	@Override
	public void refreshList() {
		// Rebuilds the whole list for the current dimensions. Other forms call it through
		// IRefreshList.
		this.refreshBillList(getF7id(null));
	}

	private void checkmodel() {
		long modelId = getModelId();
		if (modelId == 0L) {
			// Throws a business exception, so the calling event stops at the point of the check.
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ReportListPlugin_28", "epm-eb-budget", new Object[0]));
		}
	}

	/**
	 * Organization search queries the first TREE_LOAD_SIZE members whose name or number contains
	 * the text and shows them as a flat list under the root. Template search scans the cached
	 * template model by name. Both cache the match ids and start the focus at 0.
	 */
	private void searchMember(String text, boolean isentity) {
		List<String> list = new ArrayList<>(10);
		if (isentity) {
			String base64String = this.getPageCache().get(CACHE_WHOLE_TREE);
			if (base64String == null) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_29", "epm-eb-budget", new Object[0]));
				return;
			}
			TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(base64String);

			DynamicObjectCollection objectCollection = getOrgDynamicObjectCollection(getModelId(),
					new QFilter("name", "like", "%" + text + "%").or("number", "like", "%" + text + "%"), 0,
					TREE_LOAD_SIZE);
			if ((objectCollection == null) || (objectCollection.size() == 0)) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_29", "epm-eb-budget", new Object[0]));
				return;
			}
			// The root's children are dropped so that the tree shows only the matches, and the
			// search tree replaces the cached whole tree.
			root.setChildren(null);
			String showType = this.getPageCache().get("showorgtype");
			TreeNode treeNode = TreeBuilder.getAddPageOrgCslTree(objectCollection, root, showType);
			TreeView treeView = this.getControl(treeview_entity);
			treeView.updateNode(treeNode);
			treeView.expand(treeNode.getId());
			for (TreeNode treeNode1 : treeNode.getChildren()) {
				list.add(treeNode1.getId());
			}
			if (list.size() > 0) {
				this.getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
				this.getPageCache().put(LFOCUS, "0");
			}
			// The text is kept so that load-more keeps paging search results instead of plain
			// children.
			this.getPageCache().put(SEARCH_TEXT_CACHE, text);
			this.getPageCache().put(CACHE_WHOLE_TREE, SerializationUtils.serializeToBase64(treeNode));

		} else {
			TreeView treeView = this.getControl(treeview_template);
			TreeModel<? extends AbstractTreeNode<Object>> treeModel = (TreeModel<? extends AbstractTreeNode<Object>>) TreeModel.toTreeModel(this.getPageCache(), cache_treetemplate);
			ITreeNode root = treeModel.getRoot();
			// Matches are template tree nodes under the root whose names contain the text,
			// ignoring case.
			List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), p -> p.getName().toLowerCase().contains(text.toLowerCase()));
			for (AbstractTreeNode<Object> node : lists) {
				list.add(node.getId());
			}
			if (list.size() > 0) {
				if (isentity) {
					this.getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
					this.getPageCache().put(LFOCUS, "0");
				} else {
					this.getPageCache().put(ROWRLIST, SerializationUtils.toJsonString(list));
					this.getPageCache().put(RFOCUS, "0");
				}

				// The first match is focused, clicked and has its ancestors expanded, just as the
				// next and previous buttons do in click.
				String focusnode = list.get(0);
				ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();

				String parentId = (parent == null) ? null : parent.getId();
				treeView.focusNode(new TreeNode(parentId, focusnode, ""));
				treeView.treeNodeClick(parentId, focusnode);
				while (parentId != null) {
					String temp = parentId;
					treeView.expand(temp);
					if (treeModel.searchByNodeId(temp).getParent() == null) {
						return;
					}
					parentId = treeModel.searchByNodeId(temp).getParent().getId();
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_29", "epm-eb-budget", new Object[0]));
			}
		}
	}

	public void doEbScenChange(Object modelId) {
		// Sets the model's default scenario as an initialization write. If no default exists, the
		// field keeps its value.
		DynamicObject scen = DimensionServiceHelper.getEbDefaultScenMember(modelId, null, ModelUtil.queryApp(this.getView()));
		if (scen != null) {
			this.getModel().beginInit();
			this.getModel().setValue(scenario, Long.valueOf(scen.getLong("id")));
			this.getModel().endInit();
		}
	}

	/**
	 * Keeps, for each template, only the organizations in the scope. For example, {t1: [a, b, c]}
	 * with scope [a, c] gives {t1: [a, c]}. Templates with a null or empty set are dropped, and a
	 * set that becomes empty after the filter is kept. The sets passed in are changed in place.
	 */
	private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
		Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();

		distributeMap.forEach((p, v) -> {
			if (v != null && v.size() != 0) {
				v.retainAll(orgRangeBaseMember);
				distributeMapTemp.put(p, v);
			}
		});
		return distributeMapTemp;
	}

	private Set<Long> getOrgRangeBaseMember() {
		return QueryMemberDetailsHelper.change2BaseMember(getOrgRange());
	}

	/**
	 * "me" gives only the selected organization. The all-levels option asks for RangeEnum.VALUE_50
	 * below it, and any other value, including an empty combo, asks for VALUE_30.
	 */
	private Set<Long> getOrgRange() {
		Set<Long> orgRange = new HashSet<>();
		String scope_cache = (String) this.getValue("combofield");
		// 用户当前的组织节点
		TabInfo orgTabInfo = this.getTabInfo(TABINFO_ORG);
		if (StringUtil.equals("me", scope_cache)) {
			orgRange.add(orgTabInfo.id);
			return orgRange;
		}
		return QueryMemberDetailsHelper.queryMemberIdsByRange("epm_entitymembertree", orgTabInfo.id,
				allsubordinate.equals(scope_cache) ? RangeEnum.VALUE_50.getValue() : RangeEnum.VALUE_30.getValue(),
				String.valueOf(getModelId()), DetailTypeEnum.MEMBERPERM);
	}

	/**
	 * When nothing is cached, returns a TabInfo with id 0, the default category name and root
	 * selected.
	 */
	public TabInfo getTabInfo(String tabKey) {
		String tabCache = this.getPageCache().get(tabKey);
		if (StringUtils.isNotEmpty(tabCache)) {
			return SerializationUtils.fromJsonString(tabCache, TabInfo.class);
		}
		return new TabInfo();
	}

	private void treeNodeClickCache(String selectedNodeId, String treeviewId) {
		if (treeview_template.equals(treeviewId)) {
			TreeModel<AbstractTreeNode<Object>> tempTreeModel = (TreeModel<AbstractTreeNode<Object>>) TreeModel.toTreeModel(this.getPageCache(), cache_treetemplate);
			AbstractTreeNode<Object> tempNode = tempTreeModel.searchByNodeId(selectedNodeId);
			// A template node counts as a selection below the root. A catalog node is stored as a
			// root selection.
			boolean isSelectRoot = ((TemplateTreeNode) tempNode).isIstemplate();
			this.getPageCache().put(TABINFO_TEMP, SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectedNodeId), tempNode.getName(), !isSelectRoot)));
		} else {
			TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_WHOLE_TREE));
			// The organization node is looked up in the cached whole tree. A parent id of null or
			// "0" marks the root.
			TreeNode orgNode = root.getTreeNode(selectedNodeId, 20);
			boolean isSelectRoot = (orgNode.getParentid() == null) || ("0".equals(orgNode.getParentid()));
			this.getPageCache().put(TABINFO_ORG, SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectedNodeId), orgNode.getText(), isSelectRoot)));
		}
	}

	/**
	 * Builds and caches the tree of the tab not being shown, plus its tab info, without touching
	 * that tab's view.
	 */
	private void refreshNoSelectedTabTreeCache(String currentTab) {
		AbstractTreeNode root = StringUtils.equals(currentTab, tabpageap_entity)
				? buildTreeCache(tabpageap_template)
				: buildTreeCache(tabpageap_entity);
		if (root != null) {
			cacheTabInfo(root, StringUtils.equals(currentTab, tabpageap_entity) ? tabpageap_template : tabpageap_entity);
		}
	}

	/**
	 * Loads the rows of one tab, builds its node tree and caches the TreeModel under the tab's
	 * cache key. With no rows it clears the tree, shows a permission tip and returns null. With no
	 * model it throws.
	 */
	private AbstractTreeNode<Object> buildTreeCache(String currentTab) {
		long modelId = getModelId();
		if (modelId == 0L) {
			throw new KDBizException(ResManager.loadKDString("请先选择体系", "ReportListPlugin_30", "epm-eb-budget", new Object[0]));
		}
		DynamicObjectCollection rootNodecollection = getTreeListORM(currentTab, getModelId());
		if ((rootNodecollection == null) || (rootNodecollection.size() == 0)) {
			String treeId = this.getPageCache().get(treeview_id_cache);
			TreeView tree = this.getControl(StringUtil.isEmptyString(treeId) ? treeview_entity : treeId);
			tree.deleteAllNodes();
			this.getView().showTipNotification(ResManager.loadKDString("缺少组织维度权限，请配置后重试。", "ReportListPlugin_11", "epm-eb-budget", new Object[0]));
			return null;
		}
		// Placeholder root for the template tree. The organization branch replaces it with the
		// built organization root.
		AbstractTreeNode<Object> root = new TemplateTreeNode("root",
				ResManager.loadKDString("全部", "ReportListPlugin_31", "epm-eb-budget", new Object[0]));
		String showType = this.getPageCache().get(showtmptype_cache);
		if (StringUtils.equals("tabpageap_template", currentTab)) {
			QFilter qFilter = new QFilter("model", "=", getModelId());

			if (isFromApprove()) {
				qFilter.and(new QFilter("id", "in", this.getView().getFormShowParameter().getCustomParam("approveTempids")));
			}

			// 报表查询时不按用途过滤模板
			QFilter usageFilter = new QFilter("usage", "=", "1");
			// The usage filter is dropped in report-query mode, so query shows templates of every
			// usage.
			if (queryreport.equals(this.getFormCustomParam("used"))) {
				usageFilter = null;
			}
			if (usageFilter != null) {
				qFilter.and(usageFilter);
			}
			// The filter is passed as a supplier, and TreeBuilder calls it for the template query.
			root = TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) root, () -> {
				return new QFilter[] { qFilter };
			}, showType, null);

			root = (TemplateTreeNode) TreeBuilder.setOpen(root);
		} else {
			showType = this.getPageCache().get(showorgtype_cache);
			root = TreeBuilder.getOrgCslTree(rootNodecollection, showType, this.isCsl());
			// Members without read permission are removed before the tree is cached, so the client
			// never sees them.
			root = checkMemberPerm(root);
			root = (OrgTreeNode) TreeBuilder.setOpen(root);
		}
		cacheTabInfo(root, currentTab);
		// The root is marked open, so the tree shows its first level when displayed.
		root.SetIsOpened(true);
		TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
		treemodel.ache2page(this.getPageCache(), StringUtils.equals(tabpageap_template, currentTab) ? cache_treetemplate : cache_treeorg);
		return root;
	}

	/**
	 * Finds the node to select for the tab and caches its id and name under that tab's TabInfo
	 * key. It runs before the tree is shown, so tab info exists for the list build.
	 */
	private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
		TreeNode treeNode = findCacheNode(root, cacheTab, null);
		String cacheTabinfo = StringUtils.equals(tabpageap_template, cacheTab) ? TABINFO_TEMP : TABINFO_ORG;
		TabInfo tabInfo = this.getTabInfo(cacheTab);
		tabInfo.id = Long.parseLong(treeNode.getId());
		tabInfo.name = treeNode.getText();
		this.getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
	}

	/**
	 * Rebuilds the organization tree without members lacking permission. All descendants are
	 * collected in pre-order and detached. Each permitted node is then reattached to its parent,
	 * or to the new root when the parent lacks permission. For example, root to A (no permission)
	 * to B places B directly under root.
	 */
	@SuppressWarnings({ "unchecked" })
	private OrgTreeNode checkMemberPerm(AbstractTreeNode root) {
		Set<Long> noPermMembIds = getMemberPerm();
		// The root itself is never dropped, even when the permission set contains it.
		noPermMembIds.remove(Long.valueOf(root.getId()));
		Map<String, OrgTreeNode> allNode = new HashMap<>();
		OrgTreeNode orgRoot = (OrgTreeNode) root;
		String id = orgRoot.getId();
		String name = orgRoot.getName();
		String number = orgRoot.getNumber();
		String storagetype = orgRoot.getStoragetype();
		String finalname = orgRoot.getFinalname();
		OrgTreeNode newRoot = new OrgTreeNode(id, name, number, storagetype, finalname);
		allNode.put(newRoot.getId(), newRoot);

		List<OrgTreeNode> allChilden = new ArrayList<>();
		List<OrgTreeNode> children = root.getChildren();
		if ((children != null) && (children.size() > 0)) {
			for (OrgTreeNode child : children) {
				child.setName(child.getFinalname());
				allChilden.add(child);
				changeMap(child, allChilden);
			}
		}
		if (allChilden.size() > 0) {
			for (OrgTreeNode orgTreeNode : allChilden) {
				orgTreeNode.removeAll();
				String nodeId = orgTreeNode.getId();
				// Load-more nodes are always kept. Pre-order guarantees that a permitted parent is
				// already in allNode when its children come up.
				if ((nodeId.contains(TreeBuilder.LOADMORE)) || (!noPermMembIds.contains(Long.valueOf(nodeId)))) {
					String parentId = orgTreeNode.getParent().getId();
					OrgTreeNode parent;
					if (noPermMembIds.contains(Long.valueOf(parentId))) {
						parent = newRoot;
					} else {
						parent = allNode.get(parentId);
					}
					orgTreeNode.setParent(parent);
					parent.addChild(orgTreeNode);
					// Display names fall back to the final name whenever a node gets a child.
					parent.setName(parent.getFinalname());
					allNode.put(orgTreeNode.getId(), orgTreeNode);
				}
			}
		}

		return newRoot;
	}

	/**
	 * The returned set is treated as members without read permission. A null result means no
	 * restriction, so isroot is cached as true and the set is empty. Each member is cached as
	 * NOPERM in permMap.
	 */
	private Set<Long> getMemberPerm() {
		Set<Long> noPermMembId = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), 0L, DataPermTypeEnum.READ, false);

		if (noPermMembId == null) {
			noPermMembId = new HashSet<>(16);
			this.getPlugin().getPageCache().put("isroot", "true");
		}

		Map<String, Integer> perm = new HashMap<>();
		for (Long mmembId : noPermMembId) {
			perm.put(String.valueOf(mmembId), Integer.valueOf(PermEnum.NOPERM.getValue()));
		}
		this.permMap = perm;
		this.getPageCache().put("permMap", SerializationUtils.toJsonString(permMap));
		return noPermMembId;
	}

	/**
	 * Adds every descendant of the node to the list in pre-order, parents before their children.
	 * checkMemberPerm depends on that order.
	 */
	private void changeMap(OrgTreeNode node, List<OrgTreeNode> allChilden) {
		List<ITreeNode<Object>> children = node.getChildren();
		if ((children != null) && (children.size() > 0)) {
			for (ITreeNode<Object> child : children) {
				allChilden.add((OrgTreeNode) child);
				changeMap((OrgTreeNode) child, allChilden);
			}
		}
	}

	/**
	 * Selection info per tab, serialized as JSON into the page cache under TABINFO_ORG or
	 * TABINFO_TEMP. The default constructor gives id 0, the default category name and root
	 * selected.
	 */
	static class TabInfo implements Serializable {

		private static final long serialVersionUID = 1L;
		@JsonProperty
		private long id;

		public long getId() {
			return this.id;
		}

		public void setId(long id) {
			this.id = id;
		}

		@JsonProperty
		private String name;

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@JsonProperty
		private boolean isSelcectRoot = true;

		public boolean isSelcectRoot() {
			return this.isSelcectRoot;
		}

		public void setSelcectRoot(boolean selcectRoot) {
			this.isSelcectRoot = selcectRoot;
		}

		TabInfo() {
			this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "epm-eb-budget", new Object[0]);
		}

		TabInfo(long id, String name, boolean isSelcectRoot) {
			this.id = id;
			this.name = name;
			this.isSelcectRoot = isSelcectRoot;
		}
	}
}
