/*
 * Maintains the template distribution records of a budget model. Users check templates in a
 * catalog tree and pick organization members into an entry grid, then either distribute each
 * checked template to each selected member or revoke selected records. The model id arrives as a
 * form custom parameter and is cached by afterCreateNewData; the later queries read it back, so
 * afterBindData, which builds the tree, relies on that earlier step. Tree checks, grid clicks,
 * member picks and deletions all lead to refreshBillList, which rebuilds the bill list filters
 * from the current tree and grid selection. The page cache also holds the serialized tree, the
 * search position, preselected template ids and the ids of templates whose viewpoint uses the
 * Entity dimension; distribution and revocation skip those templates.
 */
package kd.epm.eb.budget.formplugin.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.budget.formplugin.util.FormUtils;
import kd.epm.eb.budget.formplugin.util.ReportListUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.util.BCMTreeUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.enums.TemplateCatalogTypeEnum;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;

/**
 * @Description 预算模型-模板分配界面，维护模板分配记录
 */
public class DistributionPlugin extends AbstractBaseFormPlugin implements SetFilterListener// 创建模板分配
{
	// 组织分录
	public final static String selectOrg_entityID = "dentity";

	// 模板目录树
	public final static String temCatalog_treeID = "temcatalogtree";

	/**
	 * Page cache key for the serialized template tree. setTempalteDate2View writes it and
	 * searchTemplate reads it, so a search only works once the tree has been built.
	 */
	private static final String ROOT_NODE = "rootNode";
	/**
	 * Page cache key for the serialized search result. searchNext reads it so the up and down
	 * buttons can continue from the last position.
	 */
	private static final String CACHE_SEARCH = "cache_search";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		this.addListeners();
	}

	/**
	 * Checking or unchecking a tree node changes the template filter, so the bill list is
	 * refreshed right away.
	 */
	private final TreeNodeCheckListener treeNodeCheckListener = new TreeNodeCheckListener() {
		@Override
		public void treeNodeCheck(TreeNodeCheckEvent evt) {
			refreshBillList();
		}
	};

	@Override
	public void setFilter(SetFilterEvent evt) {
		// Called when the bill list queries its data. It adds one combined condition built from
		// the same tree and grid selection that refreshBillList uses.
		Control source = (Control) evt.getSource();
		String viewid = (String) source.getModel().getValue("viewcombo");
		BillList billList = (BillList) source.getView().getControl("billlistap");
		List<QFilter> filters = evt.getQFilters();
		// View "20" points the list at the distribution entity form before any filters are added.
		if (viewid.equals("20")) {
			FormUtils.setBillFormId4FormBill(billList, "eb_distributionentity");
		}
		QFilter filter1 = getTemQueryFilter(temCatalog_treeID, "template");// 合并模板树过滤条件
		QFilter filter2 = getOrgQueryFilter(selectOrg_entityID, "oid", "entity");// 合并维度过滤条件
		// With no template checked, the always-false "1 != 1" condition keeps the list empty,
		// whatever organizations are selected. A template alone filters by template, and both
		// together are joined with AND.
		if (filter1 == null && filter2 == null) {
			filters.add(new QFilter("1", "!=", 1));
		} else if (filter1 == null) {
			filters.add(new QFilter("1", "!=", 1));
		} else if (filter2 == null) {
			filters.add(filter1);
		} else {
			filters.add(filter1.and(filter2));
		}
	}

	private void addListeners() {
		this.addClickListeners(new String[] {// 添加按钮事件监听
				"selectorg", // 选择组织
				"deleteorg", // 删除组织
				"deletedistribution", // 反分配记录
				"details", // 详细信息
				"imageup", // 上一个搜索结果
				"imagedown", // 下一个搜索结果
		});

		this.addItemClickListeners(new String[] {
				"toolbarap" });
		// The grid, tree and bill list listeners all lead back to refreshBillList, so every change
		// of selection re-queries the records.
		EntryGrid orgeg = this.getControl(selectOrg_entityID);
		BillList billList = this.getView().getControl("billlistap");
		billList.addSetFilterListener(this);
		TreeView tree = this.getControl(temCatalog_treeID);
		if (tree != null) {
			tree.addTreeNodeCheckListener(this.treeNodeCheckListener);
		}
		orgeg.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {

				RowClickEventListener.super.entryRowClick(evt);
				refreshBillList();
			}
		});

		// Reorders the list columns so that the column chosen in viewcombo comes first. The swaps
		// run only when that column is not already first.
		billList.addCreateListColumnsListener(new CreateListColumnsListener() {
			public void createListColumns(BeforeCreateListColumnsArgs args) {
				List<IListColumn> listCol = args.getListColumns();
				String viewid = (String) getModel().getValue("viewcombo");
				// 改变排序
				if (viewid != null && !viewid.equals(listCol.get(0).getListFieldKey())) {
					// Starting from columns [A,B,C], swapping 0,1 gives [B,A,C] and swapping 0,2
					// then gives [C,A,B], so the third column leads.
					if (viewid.equals("username")) {
						Collections.swap(listCol, 0, 1);
						Collections.swap(listCol, 0, 2);
					} else if (viewid.equals("membername")) {
						// From [A,B,C], swapping 0,1 gives [B,A,C] and swapping 1,2 then gives
						// [B,C,A], so the second column leads and the first moves to the end.
						Collections.swap(listCol, 0, 1);
						Collections.swap(listCol, 1, 2);
					}
				}

			}
		});

		// 搜索框事件
		Search se = this.getControl("searchap");
		se.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent evt) {
				String text = evt.getText();
				// Empty input shows a tip and does not search. Other text is trimmed before
				// searching.
				if (text == null || "".equals(text))
					DistributionPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				else {

					searchTemplate(text.trim());
				}
			}
		});
	}

	/**
	 * Searches the cached template tree by node text, checks the node returned by result.next(1)
	 * and refreshes the list. It then caches the result so searchNext can step through the
	 * remaining hits.
	 */
	private void searchTemplate(String search) {
		TreeView tree = this.getControl(temCatalog_treeID);
		String rootNodeCache = this.getPageCache().get(ROOT_NODE);
		if (rootNodeCache != null) {
			TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);

			List<TreeNode> hitNode = new ArrayList<>();
			root.getTreeNodeListByText(hitNode, search, 999);
			SearchResult result = null;
			if (hitNode.size() > 0) {
				result = new SearchResult(hitNode);
				TreeNode next = result.next(1);
				tree.checkNode(next);
				refreshBillList();
			} else {
				this.getView()
						.showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索", "DistributionPlugin_0", "epm-eb-budget", new Object[0]));
			}
			// When nothing matched, null is stored under the search key instead of a result.
			this.getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Only the distribute toolbar item is handled here. Other items fall through to the base
		// class.
		switch (key) {
		case "btn_distribute": {
			this.distributeMember();
			break;
		}

		default: {
			break;
		}
		}
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lower-cased before matching, so these cases must stay in lower case.
		switch (c.getKey().toLowerCase()) {
		case "selectorg": { // 选择组织按钮
			this.showSelectOrgView();
			break;
		}

		case "deleteorg": { // 删除组织按钮
			this.deleteOrgMember();
			break;
		}
		case "deletedistribution": { // 反分配按钮
			this.deleteDistribution();
			break;
		}
		case "details": { // 查看详细信息
			this.showDetailsView();
			break;
		}
		case "imageup": {
			this.searchNext(-1);
			break;
		}
		case "imagedown": {
			this.searchNext(1);
			break;
		}

		default: {
			break;
		}
		}
	}

	/**
	 * Steps the cached search result by i (+1 for down, -1 for up). A null node means there is no
	 * further hit in that direction, and the tip names which end was reached.
	 */
	private void searchNext(int i) {
		IPageCache pageCache = this.getPageCache();
		String searchResultCache = pageCache.get(CACHE_SEARCH);
		if (searchResultCache != null) {
			SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
			TreeNode next = result.next(i);

			TreeView tree = this.getControl(temCatalog_treeID);
			if (next == null) {
				if (i > 0) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DistributionPlugin_1", "epm-eb-budget", new Object[0]));
				} else {
					this.getView()
							.showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DistributionPlugin_2", "epm-eb-budget", new Object[0]));
				}
			} else {
				// The node is checked and then clicked, so the tree both selects it and moves to
				// it. The result is cached again only after a successful step, which keeps the
				// stored position in sync.
				tree.checkNode(next);
				tree.treeNodeClick(next.getParentid(), next.getId());
				pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
			}
		} else
			this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "DistributionPlugin_3", "epm-eb-budget", new Object[0]));
	}

	// 查看模板分配详情
	private void showDetailsView() {
		// Opens the details form for the selected records, or for all rows currently in the list
		// when none are selected. The ids are passed as JSON together with the model id.
		BillList billlist = this.getControl("billlistap");

		FormShowParameter param = new FormShowParameter();
		param.setFormId("eb_distribution_details");
		param.setCaption(
				ResManager.loadKDString("模板分配详情", "DistributionPlugin_4", "epm-eb-budget", new Object[]{}));
		Object[] ids = null;
		if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
			ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
		} else {
			ids = billlist.getSelectedRows().getPrimaryKeyValues();
		}
		param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
		param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	// 反分配
	private void deleteDistribution() {
		// Only asks for confirmation here. The revocation itself runs in confirmCallBack under the
		// callback id "delete_comfirm".
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list.size() < 1) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "DistributionPlugin_5", "epm-eb-budget", new Object[0]));
			return;
		}
		this.getView().showConfirm(ResManager.loadKDString("确认是否反分配？", "DistributionPlugin_6", "epm-eb-budget", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));

	}

	// 新增模板分配
	private void distributeMember() {
		// Collects the templates to distribute without filtering, so ids preselected through the
		// "rows" parameter are used when nothing is checked in the tree.
		List<String> temlist = this.getTemSelectedAndResultList(temCatalog_treeID, false);
		List<DynamicObject> orglist = this.getOrgSelectedAndResultList(selectOrg_entityID);
		if (temlist.size() < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的模板。", "DistributionPlugin_7", "epm-eb-budget", new Object[0]));
			return;
		}
		if (orglist.size() < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "DistributionPlugin_8", "epm-eb-budget", new Object[0]));
			return;
		}

		// removeOrgMenberTemplate removes templates from temlist in place. If every chosen
		// template was removed, nothing is saved and no message is shown.
		String msg = this.removeOrgMenberTemplate(temlist);
		if (temlist.size() < 1) {
			return;
		}

		String modelid = this.getPageCache().get("KEY_MODEL_ID");

		// 合并结果
		this.saveDistributeRecord(this.mergeResult(orglist, temlist, modelid), msg);

	}

	/**
	 * 剔除组织维度在视点维上的模板，返回跳过提示
	 */
	private String removeOrgMenberTemplate(List<String> tlist) {
		// The list cached under "orgids" holds ids of templates whose viewpoint dimensions include
		// Entity. It is filled by setTempalteDate2View.
		String oo = this.getPageCache().get("orgids");
		List<String> temids;
		if (!StringUtils.isEmpty(oo)) {
			temids = SerializationUtils.fromJsonString(oo, List.class);
			// removeAll is true only if at least one selected template was in that list. Only then
			// is the skip message returned, otherwise the result is an empty string.
			if (tlist.removeAll(temids)) {
				String msg = ResManager.loadResFormat("已跳过组织维度名称（%1）在视点维的报表模板", "DistributionPlugin_9", "epm-eb-budget",
						new Object[]{this.getEntityName().getString("name")});
				return msg;
			}
		}
		return "";
	}

	/**
	 * Reads the display name of the model's Entity dimension, which the skip messages use.
	 */
	private DynamicObject getEntityName() {
		QFilter filter1 = new QFilter("model", "=", Convert.toLong(this.getPageCache().get("KEY_MODEL_ID")));
		QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
		QFilter[] filters = { filter1, filter2 };
		return QueryServiceHelper.queryOne("epm_dimension", "name", filters);
	}

	/**
	 * 获取树形控件中的选择节点和已保存的节点
	 *
	 * @param entityid 树形控件id
	 */
	private List<String> getTemSelectedAndResultList(String entityid, Boolean isFilter) {

		// With isFilter true (building list filters) only the tree's checked nodes count. With
		// false (distributing) and nothing checked, the preselected ids cached under "templeteids"
		// are used once and then removed from the cache.
		TreeView tree = this.getControl(entityid);
		List<String> tids = tree.getTreeState().getSelectedNodeId();
		if (!isFilter && tids.isEmpty()) {
			String cache = this.getPageCache().get("templeteids");
			tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>();
			this.getPageCache().remove("templeteids");
		}

		DynamicObjectCollection doc = this.getTemplatecatalogList();
		List<String> clist = new LinkedList<>();
		for (DynamicObject dd : doc) {
			clist.add(dd.getString("id"));
		}
		// Blank ids and catalog ids are removed, so only template ids remain. For example, a
		// checked catalog with two checked templates under it yields just the two template ids.
		tids.removeIf(e -> StringUtils.isEmpty(e));
		// 排除目录节点，只保留模板节点
		tids.removeAll(clist);
		return tids;
	}

	/**
	 * 获取分录中选中的组织
	 *
	 * @param entityid
	 * @return
	 */
	private List<DynamicObject> getOrgSelectedAndResultList(String entityid) {
		// Returns the entry rows whose indexes are selected in the grid, in entry order rather
		// than selection order. With no selection it returns an empty list.
		EntryGrid eg = this.getControl(entityid);
		int[] rows = eg.getSelectRows();
		if (rows == null || rows.length < 1) {
			return new ArrayList<>(10);
		}
		Set<Integer> collect = Arrays.stream(rows).boxed().collect(Collectors.toSet());
		List<DynamicObject> list = Lists.newArrayListWithExpectedSize(rows.length);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityid);
		for (int i = 0; i < entryEntity.size(); i++) {
			if (collect.contains(i)) {
				list.add(entryEntity.get(i));
			}
		}
		return list;
	}

	/**
	 * 保存分配记录
	 *
	 * @param dlist 新的分配记录
	 */
	private void saveDistributeRecord(List<DynamicObject> dlist, String msg) {
		// Loads every existing distribution record of the model so duplicates can be removed
		// before saving.
		String modelid = this.getPageCache().get("KEY_MODEL_ID");
		QFilter filter = new QFilter("model", "=", Convert.toLong(modelid));
		QFilter[] filters = { filter };
		String selectFields = "id,entity,template,memrangdecombo,definedpropertyvalue ";

		DynamicObjectCollection oldoc = QueryServiceHelper.query("eb_distributionentity", selectFields,
				filters);
		int index = 0;
		// For each existing record, at most one matching new record is removed, and the inner loop
		// stops after the removal. For example, an existing record (template 5, range 10, entity
		// 7) removes a new record with the same three values.
		for (DynamicObject tem : oldoc) {
			index = 0;
			for (DynamicObject dd : dlist) {
				Object entityid = dd.get("entity");// 判断是维度还是自定义分类，分别为entity和definedpropertyvalue
				// When the new record has no entity, the comparison uses the custom classification
				// value instead.
				String cloname = !ObjectUtils.isEmpty(entityid) ? "entity" : "definedpropertyvalue";
				if (
				tem.getLong("template") == dd.getLong("template")// 模板id相同
						&& tem.get("memrangdecombo").equals(dd.get("memrangdecombo"))// 分配范围相同
						&& tem.getLong(cloname) == dd.getLong(cloname)// 维度/自定义分类相同
				) {
					dlist.remove(index);
					break;
				}
				index++;
			}
		}

		// If every new record already exists, the method returns without saving, notifying or
		// refreshing.
		if (dlist.size() < 1) {
			return;
		}

		// The save, the operation log and the cache eviction all run in one transaction. Any
		// exception marks it for rollback and is rethrown.
		try (TXHandle tx = TX.required("eb_actionsave")) {
			try {
				DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
				Object[] oo = SaveServiceHelper.save(newdoc);
				List<AppLogInfo> appLogInfos = dlist.stream()
						.map(obj -> {
							// Each log line records the template id, the member name held in
							// textname, and the range of the saved record.
							String opDescriotion = ResManager.loadResFormat("模板： %1 分配给: %2 范围为: %3", "DistributionPlugin_12", "epm-eb-budget", new Object[]{obj.getString("template"), obj.getString("textname"), obj.getString("memrangdecombo")});
							return OperationLogUtil.buildLogInfo(ResManager.loadKDString("分配", "DistributionPlugin_11", "epm-eb-budget", new Object[0]), opDescriotion, getBizAppId(), getBizEntityNumber());
						}).collect(Collectors.toList());
				this.writeBatchLog(appLogInfos);
				if (oo.length > 0) {
					this.getView().showSuccessNotification(ResManager.loadResFormat("分配成功。%1", "DistributionPlugin_15", "epm-eb-budget", new Object[]{msg}));
				}

				// Clears the model's cached template dispense data so later reads see the new
				// records.
				AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelid));
			} catch (KDBizException e2) {
				tx.markRollback();
				throw e2;
			} catch (Throwable e2) {
				tx.markRollback();
				throw e2;
			}
		}

		// The list is refreshed only after a successful save, because any failure above is
		// rethrown.
		refreshBillList();
	}

	/**
	 * <h1>保存用户操作日志</h1>
	 *
	 * @param appLogInfos 存放日志信息的集合
	 */
	public void writeBatchLog(List<AppLogInfo> appLogInfos) {
		OperationLogUtil.log(appLogInfos);
	}

	/**
	 * 业务实体编码
	 *
	 * @return
	 */
	@Override
	public String getBizEntityNumber() {
		return "eb_distributionentity";
	}

	/**
	 * 刷新分配记录
	 */
	private void refreshBillList() {
		// Rebuilds the list filters from the current tree and grid state, then refreshes and
		// clears the row selection. Any rows the user had selected are no longer selected
		// afterwards.
		BillList billlist = this.getControl("billlistap");
		billlist.getFilterParameter().getQFilters().clear();
		QFilter filter1 = this.getTemQueryFilter(temCatalog_treeID, "template");// 合并模板树过滤条件
		if (filter1 != null) {
			// The filters of the previous refresh are cleared first, so only the current
			// selection applies.
			billlist.getFilterParameter().getQFilters().add(filter1);
		}
		// When organizations are selected, an organization condition is added next to the template
		// condition.
		QFilter filter2 = this.getOrgQueryFilter(selectOrg_entityID, "oid", "entity");// 合并维度过滤条件
		if (filter2 != null) {
			billlist.getFilterParameter().getQFilters().add(filter2);
		}
		billlist.refresh();
		billlist.clearSelection();
	}

	/**
	 * 模板树形控件过滤条件
	 *
	 * @param entityid   树形控件id
	 * @param columnname 列名
	 * @return
	 */
	private QFilter getTemQueryFilter(String entityid, String columnname) {
		// Returns null when no template is checked, which setFilter treats as "show nothing".
		List<String> rows = this.getTemSelectedAndResultList(entityid, true);
		List<Long> longs = IDUtils.toLongs(rows);

		QFilter filter = null;

		if (rows.size() > 0) {
			filter = new QFilter(columnname, "in", longs.toArray());
		}
		return filter;
	}

	/**
	 * 组织维度过滤条件
	 *
	 * @param entityid   组织分录id
	 * @param columnname 列名
	 * @return
	 */
	private QFilter getOrgQueryFilter(String entityid, String idname, String columnname) {
		// Builds an "entity in" filter from the selected grid rows. For members whose tree entry
		// has copyfrom set, the id of that source member is used, which matches how mergeResult
		// stores the entity.
		List<DynamicObject> orglist = this.getOrgSelectedAndResultList(entityid);
		List<Long> mrows = new LinkedList<>();
		List<Long> lrows = new LinkedList<>();

		Long[] orgids = new Long[orglist.size()];

		for (int i = 0; i < orglist.size(); i++) {
			orgids[i] = (orglist.get(i).getLong("oid"));
		}

		// The member rows are loaded in one batch by their oid values and looked up per row below.
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgids,
				"epm_entitymembertree");
		for (DynamicObject org : orglist) {
			DynamicObject nowOrg = orgs.get(org.getLong(idname));
			if (nowOrg.get("copyfrom") != null) {
				mrows.add(Long.valueOf(nowOrg.getDynamicObject("copyfrom").getLong("id")));
			} else {
				mrows.add(Long.valueOf(org.getString(idname)));
			}
		}

		QFilter filter = null;

		// Returns null when no organization row is selected.
		if (mrows.size() > 0) {
			filter = new QFilter(columnname, "in", mrows.toArray());
		}
		if (lrows.size() > 0) {
			QFilter filter2 = new QFilter("definedpropertyvalue", "in", lrows.toArray());
			filter = (filter == null ? filter2 : filter.or(filter2));
		}
		return filter;
	}

	/**
	 * 合并分配结果
	 *
	 * @param orglist 组织记录集合
	 * @param temlist 模板记录集合
	 * @param modelid 模型id
	 * @return 分配结果集合
	 */
	private List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<String> temlist, String modelid) {

		// Creates one new record for each template and each selected organization, with templates
		// in the outer loop. For example, 2 templates and 3 organizations give 6 records.
		Long[] orgids = new Long[orglist.size()];

		for (int i = 0; i < orglist.size(); i++) {
			orgids[i] = (orglist.get(i).getLong("oid"));

		}

		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgids,
				"epm_entitymembertree");
		List<DynamicObject> dlist = new ArrayList<>();
		for (String tem : temlist) {
			for (DynamicObject org : orglist) {
				DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("eb_distributionentity");

				DynamicObject nowOrg = orgs.get(org.getLong("oid"));
				// A copied member is stored under the id of its copyfrom source. Otherwise the
				// grid row's oid is used.
				if (nowOrg.get("copyfrom") != null) {
					distribute.set("entity", nowOrg.getDynamicObject("copyfrom").get("id"));
				} else {
					distribute.set("entity", org.get("oid"));
				}
				// The range comes from the grid row's rangevalue, and textname keeps the member
				// name for the operation log.
				distribute.set("memrangdecombo", org.get("rangevalue"));
				distribute.set("template", tem);
				distribute.set("model", modelid);
				distribute.set("textname", org.get("entity"));
				dlist.add(distribute);
			}

		}
		return dlist;
	}

	/**
	 * 弹出组织维度选择框
	 */
	private void showSelectOrgView() {

		// Opens a multi-select member picker on the model's Entity dimension with the default
		// range, reloading earlier selections. closedCallBack handles its return under
		// "selectmember".
		Long modelId = this.getModelId();
		MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId,
				NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), DynamicObjectCollection.class.getName());
		f8Param.setRangeType(F7RangeTypeEnum.DEFAULT);
		CustomF7utils.loadCacheSelectedData(this.getView(), f8Param);
		NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, "selectmember"));
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);
		// Stores the model id from the form parameter in the page cache, where later methods read
		// it. It also sets the bill list's base filter to this model.
		String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		this.getPageCache().put("KEY_MODEL_ID", modelid);
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter("model", "=", Convert.toLong(modelid));
		fp.setFilter(filter);

		BillList billList = this.getControl("billlistap");
		billList.setFilterParameter(fp);
	}

	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);
		// Builds the template tree from the cached model id, hides the viewcombo field and shows
		// the records for the current selection.
		this.setTempalteDate2View(this.getPageCache().get("KEY_MODEL_ID"));
		this.getView().setVisible(Boolean.FALSE, "viewcombo");
		this.refreshBillList();

	}

	/**
	 * 设置模板数据
	 *
	 * @param modelid 模型id
	 */
	private void setTempalteDate2View(String modelid) {
		// Builds the tree from the model's catalogs and templates, caches it for searching, and
		// expands all nodes. It checks the templates whose numbers were passed in the "rows"
		// parameter, and greys out and records the templates whose viewpoint uses Entity.
		TreeNode root=null;
		DynamicObjectCollection temlist = this.getTemplateColls(modelid);
		root = ReportListUtil.getTemplateTree(this.mergeTemplatecatalogList(modelid), temlist, new ArrayList<>(), "0", new TreeNode());

		this.getPageCache().put(ROOT_NODE,ObjectSerialUtil.toByteSerialized(root));
		TreeView tree = this.getControl(temCatalog_treeID);

		BCMTreeUtils.spreadAllNode(root);
		List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");
		List<String> orgIds = new ArrayList<>();
		List<TreeNode> selNodes =new ArrayList<>();
		// Templates whose number is in "rows" are collected and checked together after the tree is
		// added. Their ids are also cached under "templeteids".
		for (DynamicObject dd : temlist) {
			if ((rows != null) && (rows.contains(dd.getString("number")))) {
				TreeNode node = root.getTreeNode(dd.getString("id"), 10);
				selNodes.add(node);
			}
			// 视点维包含组织维度的模板置灰并记录
			for (DynamicObject dim : this.getTemplateDimension(dd.getLong("id"))) {
				if (!"Entity".equals(dim.getString("mnumber"))) {
					TreeNode node = root.getTreeNode(dd.getString("id"), 10);
					if(node!=null) {
						node.setColor("#333333");
					}
				}else {
					TreeNode node = root.getTreeNode(dd.getString("id"), 10);
					if(node!=null) {
						node.setColor("#999999");
					}
					orgIds.add(dd.getString("id"));
				}
			}
		}
		// The root is added first and the nodes are checked afterwards. The "orgids" list is
		// cached even when it is empty.
		tree.addNode(root);
		if (selNodes.size() > 0) {
			tree.checkNodes(selNodes);
			this.getPageCache().put("templeteids",SerializationUtils.toJsonString(selNodes.stream().map(selNode->selNode.getId()).collect(Collectors.toList())));
		}
		this.getPageCache().put("orgids",SerializationUtils.toJsonString(orgIds));

	}

	/**
	 * 获取模板
	 *
	 * @param modelid 模型id
	 * @return
	 */
	private DynamicObjectCollection getTemplateColls(String modelid) {
		// Loads the model's templates of every type except MSN, ordered by number and then version
		// number. When the "tpks" parameter is present, the id values from it are added as a
		// further condition.
		QFilter filter = new QFilter("model", "=", Convert.toLong(modelid));
		filter.and("templatetype", "!=", String.valueOf(TemplateTypeEnum.MSN.getType()));
		Object pks = this.getView().getFormShowParameter().getCustomParam("tpks");
		if (pks != null) {
			QFilter filter11 = new QFilter("id", "in", Convert.toLong(pks));
			filter.and(filter11);
		}
		QFilter[] filters = { filter };

		String selectFields = "id,name,templatecatalog,number,group";
		DynamicObjectCollection queryResult = QueryServiceHelper.query("eb_templateentity_bg", selectFields, filters,
				"number asc,versionnumber asc");
		return queryResult;
	}

	// 获取模板视点维度
	private DynamicObjectCollection getTemplateDimension(Long temId) {
		// Returns one row per viewpoint entry of the template, with that dimension's number as
		// mnumber.
		QFilter filter = new QFilter("id", "=", temId);
		QFilter[] filters = { filter };
		String selectFields = "viewpointmembentry.viewdimension.number as mnumber";
		return QueryServiceHelper.query("eb_templateentity_bg", selectFields, filters);
	}

	/**
	 * 获取模板目录
	 *
	 * @param modelid 模型id
	 * @return
	 */
	private List<Map<String, String>> mergeTemplatecatalogList(String modelid) {
		// Turns the catalog rows into id, name and parentid maps, which ReportListUtil uses to
		// build the tree.
		DynamicObjectCollection doc = this.getTemplatecatalogList();
		List<Map<String, String>> clist = new ArrayList<>();
		for (DynamicObject dd : doc) {
			Map<String, String> map = new HashMap<>();
			map.put("id", dd.getString("id"));
			map.put("name", dd.getString("name"));
			map.put("parentid", dd.getString("parent"));
			clist.add(map);
		}
		return clist;
	}

	/**
	 * 获取模板目录
	 *
	 * @return
	 */
	private DynamicObjectCollection getTemplatecatalogList() {
		// Loads the model's catalogs, leaving out the WPCATALOG type, ordered by longnumber. It
		// serves both the tree build and the removal of catalog ids from selections.
		QFilter filter = new QFilter("model", "=", Convert.toLong(this.getPageCache().get("KEY_MODEL_ID")));
		QFilter typeFilter = new QFilter("catalogtype", "!=", TemplateCatalogTypeEnum.WPCATALOG.getType());
		QFilter[] filters = { filter, typeFilter };
		String selectFields = "id,parent,name";
		String orderBys = "longnumber";
		return QueryServiceHelper.query("eb_templatecatalog_bg", selectFields, filters, orderBys);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "viewcombo": {
			refreshBillList();
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * 合并选择的组织结构
	 *
	 * @param olddoc 原组织和pid
	 * @param newdoc 选择的组织和pid
	 */
	private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
		// Appends a grid row for each picked member unless a row with the same id and range
		// already exists. It then selects the new rows together with the rows selected before.
		IDataModel model = this.getModel();
		boolean isexist = false;
		Set<Integer> list = new HashSet<>(16);
		EntryGrid eg = this.getControl(selectOrg_entityID);
		int[] rows = eg.getSelectRows();
		for (DynamicObject newone : newdoc) {
			isexist = false;
			for (DynamicObject oldone : olddoc) {
				// A member picked with a different range than an existing row counts as new and
				// gets its own row.
				if (newone.getString("id").equals(oldone.get("oid"))
						&& (newone.get("scope").equals(oldone.get("rangevalue")))) {
					isexist = true;
					break;
				}
			}
			if (!isexist) {
				int index = model.createNewEntryRow(selectOrg_entityID);
				model.setValue("entity", newone.get("name"), index);
				model.setValue("rangevalue", newone.get("scope"), index);
				model.setValue("oid", newone.get("id"), index);
				model.setValue("pid", newone.get("pid"), index);
				list.add(index);
			}
		}

		// The previous selection is merged into the same set, so the earlier selection stays
		// selected. For example, if rows 0 and 2 were selected and rows 5 and 6 were added, rows
		// 0, 2, 5 and 6 end up selected.
		for (int t : rows) {
			list.add(t);
		}
		if (list.size() == 0) {
			return;
		}

		rows = new int[list.size()];
		int index = 0;
		for (Integer row : list) {
			rows[index++] = row;
		}

		// The focused row is the first element read from the set, which the HashSet's order
		// decides.
		eg.selectRows(rows, rows[0]);
	}

	/**
	 * 删除组织行
	 */
	private void deleteOrgMember() {
		// Deletes the selected grid rows and refreshes the list, because the organization filter
		// depends on those rows.
		EntryGrid eg = this.getControl(selectOrg_entityID);
		int[] row = eg.getEntryState().getSelectedRows();
		if (row.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "DistributionPlugin_17", "epm-eb-budget", new Object[0]));
			return;
		}
		this.getModel().deleteEntryRows(selectOrg_entityID, row);
		this.refreshBillList();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		super.closedCallBack(e);
		String actionId = e.getActionId();

		// The current grid rows are read before the switch, so new picks are compared with what
		// the grid held before this call.
		DynamicObjectCollection olddoc = this.getModel().getEntryEntity(selectOrg_entityID);
		switch (actionId) {
		case "selectmember": {// 组织成员选择框返回
			if (e.getReturnData() != null) {
				DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
				this.selectOrgMember(olddoc, newdoc);
				this.refreshBillList();
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {

		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		switch (callBackId) {
		case "delete_comfirm": {
			// Runs only when the user confirms the revocation. It reloads the selected records,
			// including the template and range data the deletions need.
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				BillList billlist = this.getControl("billlistap");
				ListSelectedRowCollection listrows = billlist.getSelectedRows();
				String selectFields = "id,template,template.name,entity,memrangdecombo,definedpropertyvalue,definedpropertyvalue.id,definedpropertyvalue.number";
				Object[] rows = listrows.getPrimaryKeyValues();
				QFilter filter = new QFilter("id", "in", rows);
				DynamicObjectCollection doc = QueryServiceHelper.query("eb_distributionentity", selectFields,
						new QFilter[] {filter});

				List<Long> idlist = new ArrayList<>();
				Set<Long> removeTempidList = new HashSet<>();
				Set<Long> removeOrgidList = new HashSet<>();
				QFilter removeacct = null;
				List<String> temids = new ArrayList<>();
				String oo = this.getPageCache().get("orgids");
				if (!StringUtils.isEmpty(oo)) {
					temids = SerializationUtils.fromJsonString(oo, List.class);
				}
				String orgmsg = "";
				Set<Long> oids;
				for (DynamicObject d : doc) {
					Long tid = d.getLong("template");
					// Records whose template is in the "orgids" list are skipped. The skip message
					// is built only once however many records are skipped.
					if (temids.contains(tid.toString())) {
						if (StringUtils.isEmpty(orgmsg)) {
							orgmsg = ResManager.loadResFormat("已跳过%1在隐藏维的报表模板", "DistributionPlugin_18", "epm-eb-budget",
									new Object[]{this.getEntityName().getString("name")});
						}
						continue;
					}
					Long oid = d.getLong("entity");
					oids = new HashSet<>();
					// A non-zero entity is expanded through its range into member ids. A zero
					// entity keeps an empty set, so its condition matches no org.
					if (0L != oid) {
						oids = QueryMemberDetailsHelper.queryMemberIdsByRange("epm_entitymembertree",
								oid, d.getInt("memrangdecombo"), this.getPageCache().get("KEY_MODEL_ID"),
								DetailTypeEnum.TEMPLATEDIS);
					}
					idlist.add(d.getLong("id"));
					removeTempidList.add(tid);
					removeOrgidList.add(oid);
					if (removeacct == null) {
						// Gathers a condition for each revoked record, built from its template and
						// the member ids covered by its range. The condition deletes the matching
						// integration rows.
						removeacct = new QFilter("template", "=", tid).and("org", "in", oids);
					} else {
						removeacct.or(new QFilter("template", "=", tid).and("org", "in", oids));
					}

				}

				if (idlist.size() > 0) {
					// The distribution records, the integration rows and the page selections are
					// deleted in one transaction. Any exception rolls it back and is rethrown.
					try (TXHandle tx = TX.required("bcm_actionDelete")) {
						try {
							BusinessDataServiceHelper.delete(
									EntityMetadataCache.getDataEntityType("eb_distributionentity"),
									idlist.toArray());
							DeleteServiceHelper.delete("eb_intergration_entity", new QFilter[] { removeacct });
							this.deletePageSelcetRecord(removeOrgidList, removeTempidList);// 连带删除页面选择记录
						} catch (KDBizException e2) {
							tx.markRollback();
							throw e2;
						} catch (Throwable e2) {
							tx.markRollback();
							throw e2;
						}
					}

				}
				// The cache eviction, the refresh and the success message run even when every
				// selected record was skipped.
				AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(this.getPageCache().get("KEY_MODEL_ID")));

				this.refreshBillList();
				this.getView().showSuccessNotification(ResManager.loadResFormat("反分配完成。%1", "DistributionPlugin_20", "epm-eb-budget",
						new Object[]{orgmsg}));
			}
			break;
		}
		default: {
			break;
		}
		}

	}

	/**
	 * 查找同组各版本模板上相同的分配记录，并入待删除集合
	 */
	private DynamicObjectCollection findAllVersionNeedDelete(DynamicObjectCollection doc) {

		// Collects a key for each given record, made of entity, range and custom value, keyed by
		// template. It then adds to doc every record on any version of the same template group
		// whose key matches a given record's key.
		Set<Long> templateIds = Sets.newHashSet();
		Multimap<Long, String> id2CommonInfo = ArrayListMultimap.create();
		doc.forEach(d -> {
			long templateId = d.getLong("template");
			templateIds.add(templateId);
			// 组合 维度+粒度+自定义维度值
			StringBuilder sBuild = new StringBuilder();
			sBuild.append(d.getLong("entity"));
			sBuild.append(d.getLong("memrangdecombo"));
			sBuild.append(d.getLong("definedpropertyvalue"));

			id2CommonInfo.put(templateId, sBuild.toString());
		});
		Map<Long, Long> group2Id = Maps.newHashMap();
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
				"kd.fi.bcm.formplugin.template.DistributionPlugin.findAllVersionNeedDelete(DynamicObjectCollection)",
				"eb_templateentity_bg", "id, group", new QFilter("id", "in", templateIds).toArray(), null)) {
			queryDataSet.forEach(q -> {
				Long groupId = q.getLong("group");
				Long id = q.getLong("id");
				// Each group maps to one of the given templates. If several given templates share
				// a group, the last one read is kept.
				group2Id.put(groupId, id);
			});
		}
		Map<Long, Long> tpl2Origin = Maps.newHashMap();
		try (DataSet templateDs = QueryServiceHelper.queryDataSet(
				"kd.fi.bcm.formplugin.template.DistributionPlugin.findAllVersionNeedDelete(DynamicObjectCollection)",
				"eb_templateentity_bg", "id, group", new QFilter("group", "in", group2Id.keySet()).toArray(), null)) {
			templateDs.forEach(ds -> {
				Long groupId = ds.getLong("group");
				// Maps every template in those groups to the given template of its group, so the
				// keys below are looked up under that template.
				tpl2Origin.put(ds.getLong("id"), group2Id.get(groupId));
			});
		}
		String selectFields = "id,template,template.name,entity,memrangdecombo,definedpropertyvalue,definedpropertyvalue.id,definedpropertyvalue.number";
		DynamicObjectCollection distributeRecord = QueryServiceHelper.query("eb_distributionentity", selectFields,
				new QFilter("template", "in", tpl2Origin.keySet()).toArray(), null);

		distributeRecord.forEach(d -> {
			Long templateId = d.getLong("template");
			// 组合 维度+粒度+自定义维度值
			StringBuilder sBuild = new StringBuilder();
			sBuild.append(d.getLong("entity"));
			sBuild.append(d.getLong("memrangdecombo"));
			sBuild.append(d.getLong("definedpropertyvalue"));
			if (id2CommonInfo.get(tpl2Origin.get(templateId)).contains(sBuild.toString())) {
				doc.add(d);
			}
		});
		return doc;
	}

	/**
	 * 删除对应的页面选择记录
	 *
	 * @param idlist           组织ID
	 * @param removeTempidList 模板ID
	 */
	private void deletePageSelcetRecord(Set<Long> idlist, Set<Long> removeTempidList) {
		// Deletes page selection rows whose template is in one set and whose org is in the other.
		// This matches any combination of the two sets, not only the pairs that were revoked.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("template", "in", removeTempidList);
		qfBuilder.add("org", "in", idlist);
		DynamicObject[] dys = BusinessDataServiceHelper.load("eb_pageselect", "id", qfBuilder.toArray());
		if (dys.length > 0) {
            Object[] ids = new Object[dys.length];
            for (int i = 0; i < dys.length; i++) {
                ids[i] = dys[i].getLong("id");
            }
            // The entity type is taken from the first loaded row, and all the collected ids are
            // deleted in one call.
            BusinessDataServiceHelper.delete(dys[0].getDataEntityType(), ids);
        }
	}

}
