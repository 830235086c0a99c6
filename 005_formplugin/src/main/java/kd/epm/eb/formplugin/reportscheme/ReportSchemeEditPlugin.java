/*
 * Backs the report scheme edit form. The user picks a business range and an organisation view,
 * then checks templates in a template tree and organisations in an organisation tree or an
 * organisation-property tree. Allocating turns every checked template–organisation pair into an
 * assignment record, and the records are saved together with the scheme. Unallocating deletes the
 * selected list rows, but only after checking the report state of each row. The page cache holds
 * the model id, the business range id and the search and template-type caches of the three trees.
 * Every tree check re-filters the bill list through getqFilter, which reads the current tree
 * selections.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeEditHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

public class ReportSchemeEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener,
		TabSelectListener,
		TreeNodeCheckListener,
		CreateListDataProviderListener,
		CreateListColumnsListener,
		IListPlugin {

	private static final String TOOLBARAP = "toolbarap";
	private static final String SAVE = "btn_save";
	private static final String ASSIGN = "btn_assign";
	private static final String ALLOCATE = "btn_allocate";
	private static final String UNALLOCATE = "btn_unallocate";

	private static final String BIZRANGE = "bizrange";
	private static final String VIEWRANGE = "orgview";
	private static final String NUMBER = "number";
	private static final String APPLYSCOPE = "applyscope";

	private static final String MODEL = "model";

	private static final String SHOWWAY = "showway";// 反分配信息显示方式

	private static final String ALLOCATEENTITY = "allocateentity";
	private static final String BILLLISTAP = "billlistap";

	private static final String SHOWWAY_TEMP = "1";// 按模板

	private static final String SHOWWAY_ORG = "2";// 按组织

	private static final String TEMPSHOWTYPE = "tempshowtype";
	public static final String TYPE_NAME = "2";// 名称
	public static final String TYPE_NAMEANDNUMBER = "3";// 名称和编码
	public static final String TYPE_NUMBER = "1";// 编码

	private static final String ORGSHOWTYPE = "orgshowtype";

	private static final String ORGRANGETYPE = "orgrangetype";

	public static final String TEMPLATETREE = "templatetree";
	private static final String TEMPLATETREE_CACHE = "templatetree_cache";

	public static final String TEMPLATECACHEIDS = "cacheTmpIds";
	public static final String TEMPLATE_CHECKEDIDS_CACHE = "cache_selected_template";
	public static final int MAX_LEVEL = 20;
	private static final String TEMPSEARCHAP = "tempsearchap";
	private static final String TEMPBEFORE = "tempbefore";
	private static final String TEMPNEXT = "tempnext";

	private static final String ORG_TREE = "orgtree";
	private static final String ORG_TREE_CACHE = "orgtreecache";
	private static final String ORGSEARCHAP = "orgsearchap";
	private static final String ORGBEFORE = "orgbefore";
	private static final String ORGNEXT = "orgnext";

	private static final String PROP_TREE = "proptree";
	private static final String PROP_TREE_CACHE = "proptreecache";
	private static final String PROPSEARCHAP = "propsearchap";
	private static final String PROPBEFORE = "propbefore";
	private static final String PROPNEXT = "propnext";

	private static final String ASSIGN_CLOSECALLBACK="assigncloseback";

	/**
	 * Page-cache key for a serialized map from template id to template type.
	 * ReportSchemeEditHelper fills it while building the template tree, and getTemplateType reads
	 * it.
	 */
	private static final String TEMPLATE_TYPE_CHACH = "template_type_chach";

	private static final String BTN_TEMPLATESORT = "btn_templatesort";

	/**
	 * Filled from the TEMPLATE_TYPE_CHACH page-cache entry on first use. Once it is non-empty it
	 * is reused without reading the cache again, so it does not pick up a later rebuild of the
	 * template tree.
	 */
	private Map<String, String> templateTypeMap;

	@Override
	public void initialize() {
		// Registers this plugin on the bill list, so that createListDataProvider and
		// createListColumns run when the list builds its data and its columns.
		BillList billList = this.getControl(BILLLISTAP);
		billList.addCreateListDataProviderListener(this);
		billList.addCreateListColumnsListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		BillList billList = this.getControl(BILLLISTAP);
		if (billList != null) {
			// Sets the list model's return limit to one million rows for the assignment list.
			billList.getListModel().setMaxReturnData(1000000);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Wires the toolbar, the six search-navigation buttons, tab switching, the two F7 fields,
		// the search boxes, the tree check events and the list filter. The search boxes and trees
		// share one set of page-cache keys.
		super.registerListener(e);
		// 注册item点击事件
		this.addItemClickListeners(TOOLBARAP);
		// 注册点击事件
		this.addClickListeners(TEMPBEFORE, TEMPNEXT, ORGBEFORE, ORGNEXT, PROPBEFORE, PROPNEXT);
		// 注册页签切换事件
		Tab tabap = this.getView().getControl("tabap");
		tabap.addTabSelectListener(this);
		// 注册f7选择事件
		BasedataEdit bizRange = (BasedataEdit) this.getControl(BIZRANGE);
		bizRange.addBeforeF7SelectListener(this);
		BasedataEdit viewRange = (BasedataEdit) this.getControl(VIEWRANGE);
		viewRange.addBeforeF7SelectListener(this);

		// 搜索监听
		Search search = this.getView().getControl("tempsearchap");
		// Each search box lower-cases and trims the typed text, then searches its own tree against
		// that tree's cache key. Empty text only shows a hint. The three listeners differ only in
		// the tree and cache key they pass.
		search.addEnterListener(event -> {
			if (event.getText() != null && !"".equals(event.getText())) {
				// 执行搜索刷新树
				TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
						new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TEMPLATETREE_CACHE));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin"));
			}
		});
		Search orgSearch = this.getView().getControl("orgsearchap");
		orgSearch.addEnterListener(event -> {
			if (event.getText() != null && !"".equals(event.getText())) {
				TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
						new TreeSearchUtil.TreeSearchParam(ORG_TREE, ORG_TREE_CACHE));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin"));
			}
		});
		Search propSearch = this.getView().getControl("propsearchap");
		propSearch.addEnterListener(event -> {
			if (event.getText() != null && !"".equals(event.getText())) {
				TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
						new TreeSearchUtil.TreeSearchParam(PROP_TREE, PROP_TREE_CACHE));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin"));
			}
		});

		// 注册树节点勾选监听事件
		TreeView treeView = this.getControl(TEMPLATETREE);
		treeView.addTreeNodeCheckListener(this);

		TreeView orgTreeView = this.getControl(ORG_TREE);
		orgTreeView.addTreeNodeCheckListener(this);

		TreeView propTreeView = this.getControl(PROP_TREE);
		propTreeView.addTreeNodeCheckListener(this);

		// 注册setFilter事件监听
		BillList billList = this.getControl(BILLLISTAP);
		// Runs whenever the list builds its query. The list's own filters on templatenumber or
		// templatename are rewritten, and then the scheme/template/organisation filter from
		// getqFilter is appended.
		billList.addSetFilterListener(new SetFilterListener() {
			@Override
			public void setFilter(SetFilterEvent setFilterEvent) {
				// 获取设置过滤条件
				QFilter qFilter1 = getqFilter();

				//查询条件中，模板编码、名称走view字段，其他正常
				if(CollectionUtils.isNotEmpty(setFilterEvent.getQFilters())) {
					// The filters are copied before the live list is cleared. The loop then reads
					// the copy and writes the rewritten filters back into the emptied list.
					List<QFilter> qFilters = new ArrayList<>(setFilterEvent.getQFilters());
					setFilterEvent.getQFilters().clear();
					for (QFilter qFilter : qFilters) {
						if (qFilter.getProperty().equals("templatenumber")) {
							// A record references its template through template or through
							// applytemplate, depending on templatetype. A number or name search
							// therefore has to match either column, so the two conditions are
							// joined with OR.
							setFilterEvent.getQFilters().add(new QFilter("template.number", qFilter.getCP(), qFilter.getValue()).or(new QFilter("applytemplate.number", qFilter.getCP(), qFilter.getValue())));
						} else if (qFilter.getProperty().equals("templatename")) {
							setFilterEvent.getQFilters().add(new QFilter("template.name", qFilter.getCP(), qFilter.getValue()).or(new QFilter("applytemplate.name", qFilter.getCP(), qFilter.getValue())));
						} else {
							setFilterEvent.getQFilters().add(qFilter);
						}
					}
				}
				// 过滤条件追加
				setFilterEvent.getQFilters().add(qFilter1);

				setFilterEvent.setOrderBy("allocatetime desc");
			}
		});
	}

	/**
	 * A new scheme only needs the model id from the show parameters. There is nothing saved yet to
	 * load into the trees.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 初始化创建态数据
		initModelData();
	}

	/**
	 * For an existing scheme, the display defaults are set first: show records by template, show
	 * template and organisation names, and use the range VALUE_10. The trees are built only after
	 * that, in setInitData.
	 */
	@Override
	public void afterLoadData(EventObject e)
	{
		// 反写显示设置默认值：按模板
		getModel().setValue(SHOWWAY, SHOWWAY_TEMP);
		// 模板树显示设置默认值：名称
		getModel().setValue(TEMPSHOWTYPE, TYPE_NAME);

		// 组织树显示设置默认值：名称
		getModel().setValue(ORGSHOWTYPE, TYPE_NAME);

		// This range type is also the default that allocate uses for organisations picked from the
		// organisation tree.
		getModel().setValue(ORGRANGETYPE,RangeEnum.VALUE_10.getValue());

		// 初始化加载数据: 组织树,模板树等
		setInitData();
	}

	/**
	 * 加载页面默认数据
	 */
	private void setInitData() {
		// 初始化体系数据
		if(initModelData())
		{
			return;
		}
		// 刷新树节点,反写树选中
		this.refreshAllEntry(false);
	}

	/**
	 * 初始化体系数据
	 * @return true 失败
	 */
	private boolean initModelData() {
		// The model id arrives as the custom parameter "model". It is cached under MODEL because
		// getModelId reads the page cache before it reads the field.
		String model = (String) this.getView().getFormShowParameter().getCustomParam("model");
		if(StringUtils.isEmpty(model))
		{
			this.getView().showErrorNotification(
					ResManager.loadKDString("体系为空。", "ReportSchemeEditPlugin_0",
							"epm-eb-formplugin"));
			return true;
		}
		// 获取到的体系数据存到缓存中
		this.getPageCache().put(MODEL, model);
		getModel().setValue(MODEL,model);
		return false;
	}

	/**
	 * 刷新树
	 * @param isNeedDelete true 删除已分配信息
	 */
	private void refreshAllEntry(boolean isNeedDelete) {
		// 刷新模板树
		this.refreshTemplateTree();
		this.refrehsOrgTree();
		this.refreshAllocateEntry(isNeedDelete);
	}

	/**
	 * 刷新组织树
	 */
	private void refrehsOrgTree() {
		// Both the organisation tree and the property tree, and their search caches, are cleared
		// first. When no organisation view resolves, or it resolves to 0, the two trees stay
		// empty.
		TreeView treeView = this.getControl(ORG_TREE);
		treeView.deleteAllNodes();
		this.getPageCache().remove(ORG_TREE_CACHE);

		// 清空树及删除节点
		TreeView propTreeView = this.getControl(PROP_TREE);
		propTreeView.deleteAllNodes();
		this.getPageCache().remove(PROP_TREE_CACHE);

		Long orgView = this.getOrgView();
		if(orgView!=null && orgView!=0L)
		{
			// The organisation display type (number, name, or both) is used for the property tree
			// as well.
			ShowTypeEnum showTypeByValue = ShowTypeEnum.getShowTypeByValue((String)this.getModel().getValue(ORGSHOWTYPE));
			// 刷新组织树
			ReportSchemeEditHelper.refreshOrgTree(showTypeByValue, this.getModelId(),
					this.getControl(ORG_TREE), this.getPageCache(), ORG_TREE_CACHE, orgView);

			// 刷新组织属性树
			ReportSchemeEditHelper.refreshOrgPropTree(showTypeByValue, this.getModelId(),
					this.getControl(PROP_TREE), this.getPageCache(), PROP_TREE_CACHE, orgView);
		}
	}

	/**
	 * 刷新模板树
	 */
	private void refreshTemplateTree() {
		// 清空树结构
		TreeView treeView = this.getControl(TEMPLATETREE);
		// The helper refills the cleared tree for the current business range and model. It also
		// writes the search cache and the template-type cache that allocate reads later.
		treeView.deleteAllNodes();

		// 构建模板树结构
		List<TreeNode> selectTreeNodeList = new ArrayList<>(16);
		ShowTypeEnum showTypeByValue = ShowTypeEnum.getShowTypeByValue((String)this.getModel().getValue(TEMPSHOWTYPE));

		ReportSchemeEditHelper.getAllNode(showTypeByValue, selectTreeNodeList, this.getPageCache(), TEMPLATETREE_CACHE,
				this.getBizRangeId(), this.getModelId(), treeView, TEMPLATE_TYPE_CHACH);
	}

	/**
	 * Reads the page cache first. On a miss it reads the model field and caches that id as a
	 * string. It returns 0 when neither is set, and Long.parseLong fails on a cached value that is
	 * not numeric.
	 */
	@Override
	public Long getModelId() {
		// 从缓存中获取体系ID
		String modelid = this.getPageCache().get(MODEL);
		if(StringUtils.isEmpty(modelid))
		{
			// 从字段中获取体系ID
			DynamicObject value = (DynamicObject) this.getModel().getValue(MODEL);
			if(value==null)
			{
				return 0L;
			}
			modelid = value.getString("id");
			this.getPageCache().put(MODEL, modelid);
		}
		return Long.parseLong(modelid);
	}

	/**
	 * Uses the same cache-then-field lookup as getModelId. propertyChanged stores null under
	 * BIZRANGE when the range is cleared, so the next call falls back to the field.
	 */
	private long getBizRangeId() {
		// 从缓存中获取业务范围ID
		String bizRangeId = this.getPageCache().get(BIZRANGE);
		if(StringUtils.isEmpty(bizRangeId))
		{
			// 从字段中获取业务范围ID
			DynamicObject value = (DynamicObject) this.getModel().getValue(BIZRANGE);
			if(value==null)
			{
				return 0L;
			}
			bizRangeId = value.getString("id");
			this.getPageCache().put(BIZRANGE, bizRangeId);
		}
		return Long.parseLong(bizRangeId);
	}

	/**
	 * Uses the view chosen in the form when there is one. Otherwise it asks
	 * BusinessModelServiceHelper for the Entity-dimension view of the current business range and
	 * model.
	 */
	private Long getOrgView()
	{
		DynamicObject value = (DynamicObject) this.getModel().getValue(VIEWRANGE);
		if(value!=null)
		{
			return value.getLong("id");
		}

		return BusinessModelServiceHelper.getInstance().getViewId(this.getBizRangeId(),
				SysDimensionEnum.Entity.getNumber(), this.getModelId());
	}

	/**
	 * Narrows the F7 lists. Business ranges are limited to the current model. Organisation views
	 * are limited to the model and to the range's Entity view or the views whose parent is that
	 * view.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if(BIZRANGE.equals(key))// 业务范围选择
		{
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = new ArrayList<>(16);
			qFilterList.add(new QFilter("model","=",this.getModelId()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
		}else if(VIEWRANGE.equals(key)) // 组织视图选择
		{
			Map<String, Long> viewsByBusModel = this.getIModelCacheHelper()
					.getViewsByBusModelIncludeBase(this.getBizRangeId());
			Long baseEntityId=null;
			if(MapUtils.isNotEmpty(viewsByBusModel)){
				// The Entity view id is taken from the "Entity" key of the range's view map. It
				// stays null when the map is empty.
				baseEntityId = viewsByBusModel.get("Entity");
			}

			// 添加过滤条件
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = new ArrayList<>(16);
			qFilterList.add(new QFilter("model","=",this.getModelId()));

			qFilterList.add(new QFilter("parent", "in", baseEntityId).or("id", "=", baseEntityId));

			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String oper = evt.getItemKey();
		if(ALLOCATE.equals(oper))// 分配
		{
			allocate();
		}else if(UNALLOCATE.equals(oper)) // 反分配
		{
			// Unallocate. Rows are sorted by templatetype. Budget-template rows ("0") go into
			// needUnAllocate as (template id, org id, range). Apply-template rows ("1") go into
			// aplist as (template id, org number, range string). Both kinds become
			// TemplateEntityDto entries that feed the result dialog.
			List<Triple<Long,Long,Integer>> needUnAllocate = new ArrayList<>(10);
			List<TemplateEntityDto> needUnAllocateDtos = new ArrayList<>(10);
			List<Triple<Long,String,String>> aplist = new ArrayList<>(10);

			Map<Long, String> templateInfoMap = new HashMap<>(16);
			Map<Long, String> orgInfoMap = new HashMap<>(16);
			// Maps each range value to its display name, which is appended to the organisation
			// name in the per-row result messages.
			Map<Integer, String> orgRangeNames = new HashMap<>(16);
			for (RangeEnum rangeEnum : RangeEnum.values()) {
				orgRangeNames.put(rangeEnum.getValue(), rangeEnum.getName());
			}


			BillList billList = this.getControl(BILLLISTAP);
			ListSelectedRowCollection rows_temp = billList.getSelectedRows();

			// 记录一下选中的个数
			int selectedRowCount = rows_temp.size();

			if(rows_temp.size()==0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配的数据。", "ReportSchemeEditPlugin_13", "epm-eb-formplugin"));
				return;
			}

			Map<TemplateEntityDto,Long> templateEntityDtoIdMap = new HashMap<>(rows_temp.size());
			List<Long> needUnAllocateRecordId = new ArrayList<>(rows_temp.size());
			for(int i=0;i<rows_temp.size();i++)
			{
				Long id = IDUtils.toLong(rows_temp.get(i).getPrimaryKeyValue());
				needUnAllocateRecordId.add(id);
			}
			// 分离出AP报告
			QFilter qFilter = new QFilter("scheme","=",this.getModel().getValue("id"));
			qFilter.and("id","in",needUnAllocateRecordId);

			DynamicObjectCollection result = QueryServiceHelper.query("eb_templateorg", "id,template.id,template.name,template.number,templatetype,org.id,org.number,org.name,orgrange,applytemplate.id,applytemplate.name,applytemplate.number", qFilter.toArray());

			for (DynamicObject dynamicObject : result) {
				String templatetype = dynamicObject.getString("templatetype");
				Long templateId = dynamicObject.getLong("template.id");
				String templateNumber = dynamicObject.getString("template.number");
				String templateName = dynamicObject.getString("template.name");

				// Apply-template records keep their template in applytemplate. The id, number and
				// name are read from there, so messages and triples refer to the right template.
				if ("1".equals(templatetype)) {
					templateId = dynamicObject.getLong("applytemplate.id");
					templateNumber = dynamicObject.getString("applytemplate.number");
					templateName = dynamicObject.getString("applytemplate.name");
				}
				// Keyed by template id and holding "number_name" for the messages. putIfAbsent
				// keeps the first text seen for an id.
				templateInfoMap.putIfAbsent(templateId, templateNumber+"_"+templateName);

				String orgnumber = dynamicObject.getString("org.number");
				// A row without an organisation number stops the whole unallocate before anything
				// is checked or deleted.
				if (StringUtils.isEmpty(orgnumber)) {
					this.getView().showTipNotification(ResManager.loadKDString("反分配失败，所选行中有缺失信息，请联系管理员处理。", "ReportSchemeEditPlugin_36", "epm-eb-formplugin"));
					return;
				}

				String orgName = dynamicObject.getString("org.name");
				Long orgId = dynamicObject.getLong("org.id");
				orgInfoMap.putIfAbsent(orgId,orgName);

				String rangeStr = dynamicObject.getString("orgrange");
				// orgrange must parse as an integer. A non-numeric value throws
				// NumberFormatException here.
				Triple<Long,Long,Integer> triple = MutableTriple.of(templateId,orgId,Integer.parseInt(rangeStr));
				// The apply-template triple carries the organisation number and the range as
				// strings, because checkApReportStatus matches on a "templateId_orgNumber_range"
				// key.
				Triple<Long,String,String> triple1 = MutableTriple.of(templateId, orgnumber, rangeStr);
				long id = dynamicObject.getLong("id");
				if("0".equals(templatetype))
				{
					needUnAllocate.add(triple);
					TemplateEntityDto templateEntityDto = new TemplateEntityDto(triple.getLeft(),
							triple.getMiddle(), triple.getRight());
					needUnAllocateDtos.add(templateEntityDto);
					// The map from DTO to record id lets the partial-success branch turn the DTOs
					// that pass back into record ids for deletion.
					templateEntityDtoIdMap.put(templateEntityDto,id);
				}else if("1".equals(templatetype)){
					aplist.add(triple1);
					TemplateEntityDto templateEntityDto = new TemplateEntityDto(triple.getLeft(),
							triple.getMiddle(), triple.getRight());
					needUnAllocateDtos.add(templateEntityDto);
					templateEntityDtoIdMap.put(templateEntityDto,id);
				}
			}

			//检查报告状态
			Set<TemplateEntityDto> templateEntityDtosWithData = null;
			// The blocked set is built from two checks: budget rows whose reports have approval
			// bills, and apply rows that already have a report.
			if(needUnAllocate.size()>0)
			{
				templateEntityDtosWithData = this.checkReportStatus(needUnAllocate);
			}

			// 检查AP报告的状态
			if(aplist.size() > 0 )
			{
				Set<TemplateEntityDto> apListCheckResult = this.checkApReportStatus(aplist);
				if(apListCheckResult!=null)
				{
					if(templateEntityDtosWithData==null)
					{
						templateEntityDtosWithData = apListCheckResult;
					}else
					{
						templateEntityDtosWithData.addAll(apListCheckResult);
					}
				}
			}

			// When any row is blocked, every DTO gets a message. Blocked DTOs are reported as
			// failures and the others as successes, and only the ids that passed go on. Example:
			// three rows selected, one blocked, gives a dialog with one failure and two successes,
			// and two ids remain.
			if(templateEntityDtosWithData != null && templateEntityDtosWithData.size()>0)
			{
				List<Long> validIds = new ArrayList<>(16);

				// 部分成功，部分失败
				OperationResult operationResult = new OperationResult();
				Map<Object,String> billNos = new HashMap<>(16);
				String title = ResManager.loadKDString("反分配结果", "ReportSchemeEditPlugin_29", "epm-eb-formplugin");
				String failed = ResManager.loadKDString("失败", "ReportSchemeEditPlugin_31", "epm-eb-formplugin");
				for(int i=0;i<needUnAllocateDtos.size();i++)
				{
					TemplateEntityDto dto = needUnAllocateDtos.get(i);
					String msg = ResManager.loadResFormat("模板“%1”反分配编制组织“%2”", "ReportSchemeEditPlugin_30", "epm-eb-formplugin", templateInfoMap.get(dto.getTemplateId()), orgInfoMap.get(dto.getEntityId())
							+ orgRangeNames.get(dto.getEntityRange()));

					billNos.put(i,msg);
					if(templateEntityDtosWithData.contains(dto))
					{
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
						operateErrorInfo.setTitle(title);
						operateErrorInfo.setLevel(ErrorLevel.Error);
						operateErrorInfo.setMessage(msg + failed);
						operationResult.addErrorInfo(operateErrorInfo);
					}else
					{
						// The success key is the loop index i, the same key under which the
						// message was put into billNos.
						operationResult.addSuccessPkId(i);
						validIds.add(templateEntityDtoIdMap.get(dto));
					}
				}
				operationResult.setBillNos(billNos);
				operationResult.setBillCount(rows_temp.size());
				this.getView().showOperationResult(operationResult);
				needUnAllocateRecordId.clear();
				needUnAllocateRecordId.addAll(validIds);
			}

			// A scheme must keep at least one record. Example: with 4 records in the scheme,
			// removing all 4 is refused, while removing 3 goes ahead.
			if(needUnAllocateRecordId.size()>0){
				// 存在允许反分配的记录
				Long id = (Long) this.getModel().getValue("id");
				DynamicObjectCollection query = QueryServiceHelper.query("eb_templateorg", "id", new QFilter[] {new QFilter("scheme", "=", id)});
				if (needUnAllocateRecordId.size() >= query.size()) {
					this.getView().showTipNotification(ResManager.loadKDString("编制方案至少包含一条已分配的记录",
							"ReportSchemeEditPlugin_3", "epm-eb-formplugin"));
					return;
				}


				// Rebuilds the (template id, org id, range) triples only for the ids that passed.
				// Each one is found in the earlier query result by record id, with the template
				// column chosen by templatetype.
				List<Long> needDeleteRecordIds = new ArrayList<>(16);
				List<Triple<Long,Long,Integer>> needUnAllocateRecords = new ArrayList<>(10);
				for(Long recordId : needUnAllocateRecordId)
				{
					needDeleteRecordIds.add(recordId);
					Optional<DynamicObject> record = result.stream().filter(x -> recordId.equals(x.getLong("id"))).findFirst();
					if(record.isPresent())
					{
						DynamicObject dynamicObject = record.get();
						String templatetype = dynamicObject.getString("templatetype");
						Long templateId = "0".equals(templatetype)?dynamicObject.getLong("template.id"):dynamicObject.getLong("applytemplate.id");
						Long orgId = dynamicObject.getLong("org.id");
						String range = dynamicObject.getString("orgrange");
						Triple<Long,Long,Integer> triple = MutableTriple.of(templateId,orgId,Integer.parseInt(range));
						needUnAllocateRecords.add(triple);
					}
				}

				if(needDeleteRecordIds.size()>0){
					// deleteReportProcessWhenunallocate deletes reports only when needUnAllocate,
					// the budget-template rows, is non-empty. The triples it deletes are the
					// allowed ones built just above, and these can include apply-template rows.
					deleteReportProcessWhenunallocate(needUnAllocate,needUnAllocateRecords);
				}
				// The records are deleted after their reports, and the list is refreshed without
				// deleting anything else.
				ReportSchemeService.getInstance().deleteRecordById(needDeleteRecordIds);
				this.refreshAllocateEntry(false);

				if(rows_temp.size()==selectedRowCount){
					// 提示信息
					this.getView().showSuccessNotification(
							ResManager.loadKDString("反分配成功。", "ReportSchemeEditPlugin_35", "epm-eb-formplugin"));
				}
			}
		}else if(SAVE.equals(oper)) // 保存
		{
			// Save checks the number and name, then requires at least one assignment record for
			// the scheme. It passes no allocation list, so the saved scheme carries no new
			// records.
			Long id = (Long) this.getModel().getValue("id");
			// 检查编码、名称是否重复
			if (!checkNumberAndName()) {
				return;
			}

			// exists is true when at least one record references this scheme, so the check fails
			// only for a scheme that has no records.
			boolean isEmptyScheme = QueryServiceHelper.exists("eb_templateorg", new QFilter[] {new QFilter("scheme", "=", id)});
			if (!isEmptyScheme) {
				this.getView().showTipNotification(
						ResManager.loadKDString("编制方案至少包含一条已分配的记录", "ReportSchemeEditPlugin_3", "epm-eb-formplugin"));
				return;
			}
			save(oper, null, null);
		}else if(ASSIGN.equals(oper))// 下达任务
		{
			assignScheme();
		}else if (BTN_TEMPLATESORT.equals(oper)) {

			// Checks the sort-button permission first. Sorting is then allowed only when the
			// scheme already has a budget template assigned.
			checkPerm();
			if (!ReportSchemeTemplateSortService.getInstance()
					.schemeHasAssignBudgetTemplate(IDUtils.toLong(getModel().getValue("id")))) {
				final String info = ResManager.loadKDString("请先分配预算模板后再进行排序。", "", "epm-eb-formplugin");
				getView().showTipNotification(info);
				return;
			}
			openTemplateSortDialog();
		}
	}

	public void checkPerm() {
		checkPerm(BTN_TEMPLATESORT);
	}

	/**
	 * The permission form id depends on the application that owns the model. New-style EB models
	 * use the EB list form, and the others use the standard list form.
	 */
	public void checkPerm(String button) {
		String formId = "eb_rptschemelist";
		if (ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(getAppId())) {
			formId = "eb_ebrptschemelist_nbg";
		}
		checkPerm(button, formId);

	}

	/**
	 * Calls EPMPermissionService.checkPermission with the model, the current user, the
	 * application's metadata id, the form id and the button key.
	 */
	public void checkPerm(String button, String formId) {

		final String appid = getAppId();
		DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission",
				new Object[]{getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId,
						button});

	}


	/**
	 * 获取当前体系所属应用编码
	 */
	public String getAppId() {
		// The application number comes from whether the model is a new EB model. getAppId and
		// checkPerm both rely on it.
		if (NewEbAppUtil.isNewEbModel(getModelId())) {
			return ApplicationTypeEnum.EB.getAppnum();
		} else {
			return ApplicationTypeEnum.BGMD.getAppnum();
		}
	}
	/**
	 * 打开方案模板排序表单
	 */
	private void openTemplateSortDialog() {
		// Opens the template-sort form as a modal and passes the scheme id, the scheme number and
		// the model id. No close callback is registered.
		FormShowParameter formShowParameter = new FormShowParameter();

		formShowParameter.setFormId("eb_rptscheme_templatesort");
		formShowParameter.setCaption(ResManager.loadKDString("模板排序", "",
				"epm-eb-formplugin"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		formShowParameter.setCustomParam("schemeId", this.getModel().getValue("id"));
		formShowParameter.setCustomParam("schemeNumber", this.getModel().getValue("number"));
		formShowParameter.setCustomParam("modelId", this.getModelId());

		getView().showForm(formShowParameter);

	}

	/**
	 * 反分配时删除已存在的报表
	 */
	private void deleteReportProcessWhenunallocate(List<Triple<Long, Long, Integer>> needUnAllocate, List<Triple<Long, Long, Integer>> needUnAllocateRecords) {
		Long id = (Long) getModel().getValue("id");
		DynamicObjectCollection schemeAssignRecords = ReportSchemeAssignService.getInstance()
				.queryRecordByScheme(Collections.singletonList(id));
		if(CollectionUtils.isNotEmpty(schemeAssignRecords))
		{
			List<Triple<Long,Long,Long>> pdvTripleList = new ArrayList<>(10);
			for(DynamicObject dynamicObject : schemeAssignRecords)
			{
				Triple<Long, Long, Long> triple = MutableTriple.of(dynamicObject.getLong("year"),dynamicObject.getLong("datatype"), dynamicObject.getLong("version"));
				pdvTripleList.add(triple);
			}

			if(needUnAllocate.size()!=0)
			{
				deleteReportProcess(pdvTripleList,needUnAllocateRecords);
			}
		}
	}

	/**
	 * 下达任务
	 */
	private void assignScheme(){
		// 从页面获取编制方案主键
		Long id = (Long) this.getModel().getValue("id");
		if(IDUtils.isEmptyLong(id) || !QueryServiceHelper.exists("eb_rptscheme",id))
		{
			this.getView().showTipNotification(
					ResManager.loadKDString("请先保存当前方案。", "ReportSchemeEditPlugin_32", "epm-eb-formplugin"));
			return;
		}
		boolean isEmptyScheme = QueryServiceHelper.exists("eb_templateorg", new QFilter[] {new QFilter("scheme", "=", id)});
		if (!isEmptyScheme) {
			this.getView().showTipNotification(
					ResManager.loadKDString("所选方案已分配的模板不存在或不存在已分配记录，请将模板分配组织后再进行下达。", "ReportSchemeListPlugin_21", "epm-eb-formplugin"));
			return;
		}
		String selects = "id,name,number,bizrange,status,applyscope";

		DynamicObject scheme = QueryServiceHelper.queryOne("eb_rptscheme",selects,new QFilter("id","=",id).toArray());
		if(scheme!=null)
		{
			openAssignPage(scheme.getString("id"), scheme.getString("bizrange"),
					scheme.getString("applyscope"), scheme.getString("name"));
		}
	}

	/**
	 * 打开下达任务页面
	 */
	private void openAssignPage(String schemeId, String bizModelId, String applyScope, String showText)
	{
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_assignscheme_new");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("bizRanges", SerializationUtils.toJsonString(Collections.singletonList(bizModelId)));
		showParameter.setCustomParam("bizModelId", bizModelId);
		showParameter.setCustomParam("schemeIds", SerializationUtils.toJsonString(Collections.singletonList(schemeId)));
		showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
		showParameter.setCustomParam("showText",showText);
		showParameter.setCustomParam("applyScopes",SerializationUtils.toJsonString(Collections.singletonList(applyScope)));
		showParameter.setCloseCallBack(new CloseCallBack(this, ASSIGN_CLOSECALLBACK));
		this.getView().showForm(showParameter);
	}

	/**
	 * Return data is null when the assign page closes without assigning. Otherwise the returned
	 * text is shown and an operation-log entry is written with the scheme name.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if(ASSIGN_CLOSECALLBACK.equals(key))
		{
			if(closedCallBackEvent.getReturnData() == null)
				return;

			this.getView().showSuccessNotification((String) closedCallBackEvent.getReturnData());

			// 保存操作日志
			String opName = ResManager.loadKDString("方案下达", "ReportSchemeListPlugin_22",
					"epm-eb-formplugin");
			OrmLocaleValue name = (OrmLocaleValue)getModel().getValue("name");
			String opMsg = ResManager.loadResFormat("方案名称：%1", "ReportSchemeListPlugin_23",
					"epm-eb-formplugin", name);
			writeLog(opName, opMsg);
		}
	}

	/**
	 * 检查待分析的报告是否存在数据
	 * @param list 待分析的报告
	 * @return 存在的模板报告
	 */
	private Set<TemplateEntityDto> checkApReportStatus(List<Triple<Long,String,String>> list)
	{
		if(list.size()==0) return null;
		Long id = (Long) this.getModel().getValue("id");
		if(id==null || id==0L) return null;
		DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
		if(dynamicObjects==null || dynamicObjects.size()==0) return null;
		Set<TemplateEntityDto> result = new HashSet<>(16);
		if(ReportSchemeService.getInstance().isExistApReport(id))
		{
			DynamicObjectCollection existObj = ReportSchemeService.getInstance().queryApRecordBySchemeId(id);

			String format = "%s_%s_%s";
			// Each requested row becomes a text key. Example: template 101, org number "A01" and
			// range 10 give "101_A01_10". An existing report matches only when all three parts are
			// equal.
			Set<String> tempOrgRanges = list.stream().map(e -> String.format(format, e.getLeft(), e.getMiddle(), e.getRight())).collect(Collectors.toSet());
			for (DynamicObject dynamicObject:existObj)
			{
				Long templateId = dynamicObject.getLong("applytemplate");
				Long orgId = dynamicObject.getLong("org");
				String orgNumber = dynamicObject.getString("org.number");
				Integer orgRange = dynamicObject.getInt("orgrange");
				if(tempOrgRanges.contains(String.format(format, templateId, orgNumber, orgRange)))
				{
					// The DTO takes the organisation id from the existing record, so it is equal
					// to the DTO built in itemClick for the same row.
					result.add(new TemplateEntityDto(templateId,orgId,orgRange));
				}
			}
		}
		return result;
	}

	/**
	 * 校验报告是否存在审批单据
	 * @param needUnAllocate(模板ID,组织ID,层级范围)三元组
	 * @return 存在审批单据的模板组织
	 */
	private Set<TemplateEntityDto> checkReportStatus(List<Triple<Long,Long,Integer>> needUnAllocate)
	{
		Long id = (Long) this.getModel().getValue("id");
		if(IDUtils.isEmptyLong(id)) return null;

		DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
		if(dynamicObjects==null || dynamicObjects.size()==0) return null;

		List<Triple<Long,Long,Long>> pdvTripleList = new ArrayList<>(10);
		for(DynamicObject dynamicObject : dynamicObjects)
		{
			Triple<Long, Long, Long> triple = MutableTriple.of(dynamicObject.getLong("year"),dynamicObject.getLong("datatype"), dynamicObject.getLong("version"));
			pdvTripleList.add(triple);
		}

		ReportProcessAggService instance = ReportProcessAggService.getInstance();
		List<BaseRptProcessRequest> deleteRptProcessRequest = instance.createDeleteRptProcessRequest(this.getOrgView(),this.getModelId(),
				pdvTripleList, needUnAllocate);
		return instance.checkRequestHasApproveBill(deleteRptProcessRequest,this.getModelId(),false);
	}

	/**
	 * 保存实际操作
	 * @param key 分配/保存
	 *  @param allocateLis_temp 已分配记录
	 */
	private void save(String key, List<Map<String,String>> allocateLis_temp, Set<Long> hasReocrdId)
	{
		Long id = (Long) this.getModel().getValue("id");
		boolean isNew = false;
		if (id == null || id == 0L) {
			id = GlobalIdUtil.genGlobalLongId();
			isNew= true;
		}else {
			// 分配时先删除已编制组织
			if (ALLOCATE.equals(key)) {
				ReportSchemeService.getInstance().deleteRecordByIdTemplateIdAndOrgId(id, this.getSelectTemplate(),
						this.getSelectOrg(),hasReocrdId);
			}
		}
		// getScheme builds the scheme together with its new records, which are then saved in one
		// call.
		TebScheme scheme = this.getScheme(id,allocateLis_temp);
		ReportSchemeService.getInstance().saveScheme(scheme,isNew);
		Long bizRangeId = scheme.getBizRangeId();
		Set<Long> templateIds = scheme.getAllocateRecords().stream().map(TebTemplateAssignOrg::getTemplateId).collect(Collectors.toSet());
		// The trace id is captured on the request thread and set again inside the pool task, so
		// the rule reassignment runs under the same trace.
		String traceId = RequestContext.getOrCreate().getTraceId();
		EpmThreadPools.CommPools.execute(()->{
			RequestContext.getOrCreate().setTraceId(traceId);
			// Rule relations are reassigned asynchronously for the templates in the new records,
			// so save returns without waiting for it.
			RuleRelationService.getInstance().reassignRuleToTemplateIds(getModelId(),templateIds,bizRangeId);
		});
		// 回写主键
		this.getModel().setValue("id", id);
		// 设置不可编辑
		setFieldDisabled();
		// 提示信息
		if (ALLOCATE.equals(key)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("分配成功。", "TemplateUserPermPlugin_13", "epm-eb-formplugin"));
		} else {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "ReportSchemeEditPlugin_6", "epm-eb-formplugin"));
		}
	}

	/**
	 * 设置部分页面不可编辑
	 */
	private void setFieldDisabled() {
		// 设置编码、业务范围、组织视图不可改
		this.getView().setEnable(false, NUMBER, BIZRANGE, VIEWRANGE);
	}

	/**
	 * 构建方案实体
	 */
	private TebScheme getScheme(Long id,List<Map<String,String>> allocateLis_temp)
	{
		if(id == null)
		{
			throw new KDBizException(ResManager.loadKDString("方案不存在。", "ReportSchemeEditPlugin_8",
					"epm-eb-formplugin"));
		}
		RequestContext context = RequestContext.get();
		Long modelId = this.getModelId();
		Date now = TimeServiceHelper.now();
		TebScheme scheme = new TebScheme();
		scheme.setId(id);
		scheme.setNumber((String) this.getModel().getValue(NUMBER));
		scheme.setName(this.getModel().getValue("name").toString());
		scheme.setApplyscope(this.getModel().getValue(APPLYSCOPE).toString());
		scheme.setBizRangeId(((DynamicObject)this.getModel().getValue(BIZRANGE)).getLong("id"));
		scheme.setStatus((Boolean) this.getModel().getValue("status"));
		Object description = this.getModel().getValue("description");
		scheme.setDescription(description==null?"":description.toString());
		scheme.setCreatorId(Long.parseLong(context.getUserId()));
		scheme.setCreateTime(now);
		scheme.setModifierId(Long.parseLong(context.getUserId()));
		scheme.setModifyTime(now);

		// The sequence is the model's highest scheme sequence plus one. Example: with a maximum of
		// 7 the scheme gets 8.
		int seq = this.getMaxSeq(modelId) + 1;
		scheme.setSeq(seq);
		scheme.setModelId(modelId);
		// The business range is set a second time here. The final value comes from getBizRangeId,
		// which prefers the page cache over the field.
		scheme.setBizRangeId(this.getBizRangeId());
		scheme.setOrgViewId(this.getOrgView());
		List<TebTemplateAssignOrg> records = this.getTempAssignOrgRecord(id,allocateLis_temp);
		scheme.setAllocateRecords(records);
		return scheme;
	}

	/**
	 * Returns an empty list for null or empty input. Each map becomes one record, using the id
	 * from the map or a newly generated one.
	 */
	private List<TebTemplateAssignOrg> getTempAssignOrgRecord(Long schemeId,List<Map<String,String>> allocateLis_temp)
	{
		if(allocateLis_temp==null || allocateLis_temp.size()==0) return new ArrayList<>(16);
		List<TebTemplateAssignOrg> list = new ArrayList<>(allocateLis_temp.size());
		Long userId = UserUtils.getUserId();
		Date time = TimeServiceHelper.now();
		int seq = 1;
		for(Map<String,String> map : allocateLis_temp)
		{
			Long id = IDUtils.toLong(map.get("id"));
			if(id==null)
			{
				id = GlobalIdUtil.genGlobalLongId();
			}
			Long tempateId = IDUtils.toLong(map.get("templateId"));
			Long orgId = IDUtils.toLong(map.get("orgId"));
			String orgRange = map.get("range");
			String templateType = map.get("templatetype");
			TebTemplateAssignOrg templateAssignOrg;
			// The two constructors take the template id in different positions: budget templates
			// ("0") pass it before the organisation, apply templates ("1") pass it after the
			// sequence.
			if (templateType.equals("0")) {
				templateAssignOrg = new TebTemplateAssignOrg(id,tempateId,orgId,orgRange,userId,time,schemeId,seq, templateType);
			} else if (templateType.equals("1")) {
				templateAssignOrg = new TebTemplateAssignOrg(id,orgId,orgRange,userId,time,schemeId,seq, tempateId, templateType);
			} else {
				templateAssignOrg = null;
			}
			// Rows of any other type are skipped and do not use up a sequence number. Example:
			// types "0", "2", "1" give records with sequence 1 and 2.
			if (templateAssignOrg != null) {
				list.add(templateAssignOrg);
				// 每行序号递增
				seq++;
			}
		}
		return list;
	}

	private int getMaxSeq(Long modelId) {
		int maxSeq = ReportSchemeService.getInstance().getMaxSeq(modelId);
		return maxSeq;
	}

	/**
	 * 反分配时删除已生成的报表记录
	 */
	private void deleteReportProcess(List<Triple<Long,Long,Long>> pdvTripleList,List<Triple<Long,Long,Integer>> needUnAllocate)
	{
		Long modelId = this.getModelId();
		// 构建反分配的请求
		ReportProcessAggService instance = ReportProcessAggService.getInstance();

		List<BaseRptProcessRequest> deleteRptProcessRequests = instance.createDeleteRptProcessRequest(this.getOrgView(),this.getModelId(),
				pdvTripleList, needUnAllocate);

		instance.deleteReportProcess(deleteRptProcessRequests,modelId);
	}

	/**
	 * 获取申报模板ID、预算模板ID
	 * @param bgTempIds 预算模板ID
	 * @param applyTempIds 申报模板ID
	 */
	private void selectTemplateId(List<Long> bgTempIds,Set<Long> applyTempIds,String entryKey){
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
		for(DynamicObject dynamicObject : entryEntity){
			String tempType = dynamicObject.getString("templatetype");
			Long tempId = dynamicObject.getLong("tempid");
			if("1".equals(tempType)){
				applyTempIds.add(tempId);
			}else if("0".equals(tempType)){
				bgTempIds.add(tempId);
			}
		}
	}

	/**
	 * 检查编码和名称是否满足条件
	 */
	private boolean checkNumberAndName(){
		Long id = (Long) this.getModel().getValue("id");
		String number = (String) this.getModel().getValue(NUMBER);
		if (StringUtils.isEmpty(number)) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入编码","ReportSchemeEditPlugin_34","epm-eb-formplugin"));
			return false;
		}
		OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
		//编码不能以下划线开头
		if (!checkAllowNumStart(number)) {
			this.getView().showTipNotification(ResManager.loadKDString(
							"编码只可包含半角数字和半角字母或-，请修改后重试",
							"ReportSchemeEditPlugin_22",
							"epm-eb-formplugin"),
					5000);
			return false;
		}
		// 检查当前体系是否存在编码重复的方案
		boolean existRepeatNumber = ReportSchemeService.getInstance()
				.exist(this.getModelId(), NUMBER, number, id);
		if(existRepeatNumber) // 存在重复编码
		{
			this.getView().showTipNotification(
					ResManager.loadKDString("体系中已存在该编码的方案，请修改后重试。", "ReportSchemeEditPlugin_23",
							"epm-eb-formplugin"));
			return false;
		}

		if (StringUtils.isEmpty(name.toString())) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前语言环境名称为空,请输入名称信息。",
							"ReportSchemeEditPlugin_4", "epm-eb-formplugin"));
			return false;
		}
		// 判断是否有名称重复的
		boolean existRepeatName = ReportSchemeService.getInstance().exist(this.getModelId(), "name",
				name.toString().trim(), id);
		if(existRepeatName)
		{
			this.getView().showTipNotification(
					ResManager.loadKDString("体系中已存在该名称的方案，请修改后重试。", "ReportSchemeEditPlugin_5",
							"epm-eb-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * The number passes only when it consists entirely of ASCII letters, digits and hyphens.
	 * Example: "A-01" passes, while "A_01" and "A.01" fail.
	 */
	private boolean checkAllowNumStart(String  number) {
		Pattern pattern = Pattern.compile("^(?!_)[a-zA-Z0-9\\-]+$");
		Matcher matcher = pattern.matcher(number);
		if (!matcher.matches() || number.contains(".") || number.contains(",") || number.contains("，")) {
			return false;
		}
		return true;
	}

	/**
	 * 分配
	 */
	private void allocate() {
		// 检查编码和名称是否满足条件
		if (!this.checkNumberAndName()) {
			return;
		}

		// 从模板树获取选中的节点
		TreeView treeView = this.getControl(TEMPLATETREE);
		// 获取选中的节点
		List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
		// 非上级节点
		Map<Long, Set<Long>> orgTemplateMap = getOrgTemplateMap();
		// Only leaf templates count. Parent nodes, and the root with an empty parentid, are
		// dropped.
		selectedNodes.removeIf(e -> ((boolean)e.get("isParent") || "".equals(e.get("parentid"))));
		TreeView orgTree = this.getControl(ORG_TREE);
		List<Map<String, Object>> orgSelect = orgTree.getTreeState().getSelectedNodes();
		orgSelect.removeIf(e -> "".equals(e.get("parentid")));

		TreeView propTree = this.getControl(PROP_TREE);
		List<String> propSelect = propTree.getTreeState().getSelectedNodeId();

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

		// Each checked property value adds the organisations that carry it, with range VALUE_10.
		// An organisation is added only when it exists under the current view's numbering.
		if(CollectionUtils.isNotEmpty(propSelect))
		{
			String range = (String) this.getModel().getValue(ORGRANGETYPE);
			Set<Long> orgSelectIdSet = new HashSet<>(16);
			// Only when the form's range type is VALUE_10 are organisations already checked in the
			// tree skipped. With another range type, the same organisation can appear twice: once
			// from the tree and once from a property.
			if(range.equals(RangeEnum.VALUE_10.getValue()+"") && CollectionUtils.isNotEmpty(orgSelect))
			{
				orgSelectIdSet = orgSelect.stream().map(x -> IDUtils.toLong(x.get("id"))).collect(Collectors.toSet());
			}
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
			Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
			for(String relationId : propSelect)
			{
				List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(),IDUtils.toLong(relationId));
				if(CollectionUtils.isNotEmpty(members))
				{
					DynamicObject value = (DynamicObject) this.getModel().getValue(VIEWRANGE);
					for(Member member : members)
					{
						Member dimensionMember = dimension.getMember(value.getLong("id"), member.getNumber());
						if(dimensionMember==null) continue;
						Map<String,Object> tempMember = new HashMap<>(3);
						// 组织已选中直接占用 , 组织属性树选中的节点数据含其下级，作为能包含的基本选择，在组织树已经存下则使用
						// 组织属性树选中的节点数据不含其下级；与组织树没有关系
						// 优先级： 组织树层级节点 > 组织属性树
						if(orgSelectIdSet.contains(member.getId())) continue;
						// The id is stored as a string, like tree node ids, because the main loop
						// casts the "id" value to String.
						tempMember.put("id",member.getId()+"");
						tempMember.put("number",dimensionMember.getNumber());
						tempMember.put("range",RangeEnum.VALUE_10.getValue());
						if(CollectionUtils.isEmpty(orgSelect))
						{
							orgSelect = new ArrayList<>(16);
						}
						orgSelect.add(tempMember);
					}
				}
			}
		}

		// At least one leaf template and at least one organisation, taken from either tree, must
		// be present.
		if(CollectionUtils.isEmpty(selectedNodes) || CollectionUtils.isEmpty(orgSelect)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请检查是否已勾选模板和组织，或所选组织属性是否关联组织",
							"ReportSchemeEditPlugin_11", "epm-eb-formplugin"));
			return;
		}

		// 获取已分配的组织-模板记录
		Map<String, Long> existKeys = getExistKeys();

		// 暂存的已分配记录
		List<Map<String,String>> allocateLis_temp = new ArrayList<>(16);
		// 预计生成的数量
		int expectSize = orgSelect.size() * selectedNodes.size();
		// 预取基于时间戳的全局ID
		// 预估增加的记录ID
		long[] ids = GlobalIdUtil.genGlobalLongIds(expectSize);

		// i 实际增加的分配记录条数,j 超出上限的数目,k 无组织成员的数目
		int i = 0, j = 0, k = 0;

		Map<String, DynamicObject> templates = ReportSchemeService.getInstance().getTemplateByID(this.getModelId());
		Set<Long> hasRecordId = new HashSet<>(16);
		for(Map<String, Object> orgMap : orgSelect) {
			// A row added from a property carries its own range. Rows from the organisation tree
			// use the form's range type.
			String range = (String) this.getModel().getValue(ORGRANGETYPE);
			if(orgMap.containsKey("range"))
			{
				range = orgMap.get("range")+"";
			}
			String orgId = (String) orgMap.get("id");
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), this.getOrgView(),
					IDUtils.toLong(orgId));
			// If an organisation is missing from the view cache, the whole allocation stops before
			// anything is saved.
			if(member==null)
			{
				this.getView().showTipNotification(ResManager.loadResFormat("组织【%1】不存在，请检查组织是否已删除。", "ReportSchemeEditPlugin_37",
						"epm-eb-formplugin", orgMap.get("text")));
				return;
			}
			String orgNumber = member.getNumber();
			for (Map<String, Object> selectedNode : selectedNodes) {
				Map<String, String> map = new HashMap<>(16);
				String templateId = (String) selectedNode.get("id");
				DynamicObject templateDyn = templates.get(templateId);
				String key = orgId + "_" + templateId;
				// For a pair that is already stored, its record id is kept so that save does not
				// delete it, and no new row is made.
				if (existKeys.containsKey(key)) {
					hasRecordId.add(existKeys.get(key));
				} else {
					// 从模板树缓存中获取模板类型
					String templateType = getTemplateType(selectedNode);

					Set<Long> orgSet = new HashSet<>(16);
					// Apply templates are checked per member. The organisation is expanded by its
					// range into enabled members. With no members the pair is counted in k; if any
					// member already has ten apply templates it is counted in j.
					if ("1".equals(templateType)) {
						orgSet = getOrgs(orgNumber, Integer.parseInt(range));
						if (orgSet.size() == 0) {
							// 无组织成员
							k ++;
							continue;
						}
						boolean isOutOfLimit = isOutOfLimit(orgSet, orgTemplateMap);
						if (isOutOfLimit) {
							j ++;
							continue;
						}
					}
					map.put("templatetype", templateType);
					map.put("orgId", orgId);
					map.put("orgNumber", orgNumber);
					map.put("range", String.valueOf(range));
					map.put("templateId", templateId);
					map.put("templateName", templateDyn.getString("name"));
					map.put("templateNumber", templateDyn.getString("number"));
					map.put("id", String.valueOf(ids[i]));
					i++;
					allocateLis_temp.add(map);
					// Records the accepted template for every expanded member, so later pairs in
					// the same run count toward the ten-template limit.
					if ("1".equals(templateType)) {
						addWillAllocateRecords(orgTemplateMap, orgSet, IDUtils.toLong(templateId));
					}
				}

			}
		}

		// 分配结果提示
		if (allocateLis_temp.size() + j + k < expectSize) {

			// 存在重复的组合，重复的不保存并提示
			this.getView().showTipNotification(
					ResManager.loadKDString("重复的模板与组织组合不会添加到已分配列表。", "ReportSchemeEditPlugin_12",
							"epm-eb-formplugin"));
		}
		if (j > 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("同一个组织不能分配超过十个申报模板", "ReportSchemeEditPlugin_21",
							"epm-eb-formplugin"));
		}
		// 各组织存在无成员情况
		if (k > 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不存在任何组织成员的记录不会添加到已分配列表。", "ReportSchemeEditPlugin_27",
							"epm-eb-formplugin"));
		}

		// With no new pair nothing is saved, so the pre-save deletion in save does not run either.
		if(allocateLis_temp.size()==0) return;

		// 保存
		this.save(ALLOCATE,allocateLis_temp,hasRecordId);

		// All three trees are unchecked before the refresh, so getqFilter no longer limits the
		// list by template or organisation.
		treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
		orgTree.uncheckNodes(orgTree.getTreeState().getSelectedNodeId());
		propTree.uncheckNodes(propTree.getTreeState().getSelectedNodeId());

		// 刷新组织-模板表体
		this.refreshAllocateEntry(false);
	}

	/**
	 * 获得模板类型
	 */
	private String getTemplateType(Map<String, Object> selectedNode) {
		String templateType = null;
		if (templateTypeMap != null && templateTypeMap.size() > 0) {
			templateType = templateTypeMap.get((String) selectedNode.get("id"));
		} else {
			String treeCache = this.getPageCache().get(TEMPLATE_TYPE_CHACH);
			if (treeCache != null) {
				templateTypeMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(treeCache);
				if (templateTypeMap != null && templateTypeMap.size() > 0) {
					templateType = templateTypeMap.get((String) selectedNode.get("id"));
				}
			}
		}
		return templateType;
	}


	private void addWillAllocateRecords(Map<Long, Set<Long>> orgTemplateMap, Set<Long> orgSet, Long templateId) {
		if (orgSet != null) {
			for (Long orgId: orgSet) {
				Set<Long> set = orgTemplateMap.computeIfAbsent(orgId, k -> new HashSet<>(16));
				set.add(templateId);
				orgTemplateMap.put(orgId, set);
			}
		}
	}

	/**
	 * True when any of the organisations already has exactly ten apply templates. Example: an
	 * organisation at 9 passes and reaches 10 once the pair is accepted.
	 */
	private Boolean isOutOfLimit(Set<Long> orgIds, Map<Long, Set<Long>> orgTemplateMap) {
		for (Long orgId : orgIds) {
			if (orgTemplateMap.get(orgId) != null && orgTemplateMap.get(orgId).size() == 10) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads all apply-template records of the current scheme. Each record's organisation is
	 * expanded by its stored range into enabled members, and each member is mapped to the set of
	 * apply template ids.
	 */
	private Map<Long, Set<Long>> getOrgTemplateMap() {
		QFilter qFilter = new QFilter("scheme", "=", this.getModel().getValue("id"));
		qFilter.and("templatetype","=","1");
		DynamicObjectCollection result = QueryServiceHelper.query("eb_templateorg", "id,org.id,org.number,org.name,orgrange,applytemplate.id,applytemplate.name,applytemplate.number", qFilter.toArray());
		Map<Long, Set<Long>> map = new HashMap<>(16);
		for (DynamicObject dynamicObject : result) {
			Long templateId = dynamicObject.getLong("applytemplate.id") ;
			String orgNumber = dynamicObject.getString("org.number");
			int orgRange = dynamicObject.getInt("orgrange");
			Set<Long> orgs = getOrgs(orgNumber, orgRange);
			for (Long id : orgs) {
				Set<Long> set = map.computeIfAbsent(id, k -> new HashSet<>(16));
				set.add(templateId);
				map.put(id, set);
			}
		}
		return map;
	}

	/**
	 * Returns the ids of the enabled members found for the organisation number, view and range
	 * through the model cache. The set is empty when the cache returns none.
	 */
	private Set<Long> getOrgs(String orgNumber, int range) {
		Set<Long> set = new HashSet<>(16);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getOrgView(), orgNumber, range);
		if (members != null) {
			for (Member member : members) {
				// 只统计未禁用的组织成员
				if (!member.isDisable())
				{
					set.add(member.getId());
				}
			}
		}
		return set;
	}

	/**
	 * 获取已分配的组织模板参数
	 */
	private Map<String,Long> getExistKeys()
	{
		Map<String,Long> temp = new HashMap<>(16);
		// 查询已分配记录
		DynamicObjectCollection entryEntity = this.getHistoryReocrd(IDUtils.toLong(this.getModel().getValue("id")));
		if(entryEntity!=null && entryEntity.size()>0)
		{
			// 组织ID + '_' + 模板ID
			for(DynamicObject dynamicObject : entryEntity)
			{
				// Records without an organisation are left out, so they never count as an existing
				// pair.
				if(dynamicObject==null || IDUtils.toLong(dynamicObject.getLong("org.id"))==null) continue;
				String templatetype = dynamicObject.getString("templatetype");
				String templateId = "0".equals(templatetype)?dynamicObject.getString("template.id"):dynamicObject.getString("applytemplate.id");
				StringBuilder sb = new StringBuilder();
				sb.append(dynamicObject.getString("org.id")).append("_").append(templateId);
				temp.put(sb.toString(),dynamicObject.getLong("id"));
			}
		}
		return temp;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if(TEMPSHOWTYPE.equals(key))
		{
			// 暂存已选模板id
			TreeView treeView = this.getControl(TEMPLATETREE);
			TreeView.TreeState treeState = treeView.getTreeState();
			List<String> checkedNodeIds = treeState.getCheckedNodeIds();
			if(CollectionUtils.isNotEmpty(checkedNodeIds)) {
				// The checked template ids are stored in the page cache, base64-encoded, under
				// TEMPLATE_CHECKEDIDS_CACHE before the tree is cleared and rebuilt.
				this.getPageCache().put(TEMPLATE_CHECKEDIDS_CACHE, SerializationUtils.serializeToBase64(checkedNodeIds));
			}

			refreshTemplateTree();
		}else if(ORGSHOWTYPE.equals(key))
		{
			refrehsOrgTree();
		}else if(SHOWWAY.equals(key))
		{
			// 刷新已分配记录
			refreshAllocateEntry(false);
		}else if(BIZRANGE.equals(key))
		{
			// A new business range clears the organisation view, enables the view field, rebuilds
			// the template tree and deletes every assignment record of a saved scheme.
			DynamicObject newVal = (DynamicObject)e.getChangeSet()[0].getNewValue();

			if(newVal!=null)
			{
				// 缓存业务范围
				this.getPageCache().put(BIZRANGE,newVal.getString("id"));

				// 业务范围变更后清空组织视图
				this.getModel().setValue(VIEWRANGE,null);
				this.getView().setEnable(Boolean.TRUE, new String[] {VIEWRANGE});
				// 刷新模板树
				refreshTemplateTree();
				// 清空已分配记录
				refreshAllocateEntry(true);
			}else
			{
				// Clearing the range caches null, so getBizRangeId reads the field again. It also
				// disables the view field and empties all three trees, their caches and the list.
				this.getPageCache().put(BIZRANGE,null);
				this.getView().setEnable(Boolean.FALSE, new String[] {VIEWRANGE});
				cleanEntryAndTree();
			}

		}else if(VIEWRANGE.equals(key))
		{
			// A new view rebuilds the organisation and property trees and deletes every assignment
			// record of a saved scheme. Clearing the view runs the same clearing as the
			// business-range branch.
			DynamicObject newVal = (DynamicObject)e.getChangeSet()[0].getNewValue();
			if(newVal!=null)
			{
				this.getPageCache().put(VIEWRANGE,newVal.getString("id"));

				// 刷新组织树
				this.refrehsOrgTree();
				// 清空已分配记录
				refreshAllocateEntry(true);
			}else
			{
				this.getPageCache().put(BIZRANGE,null);
				this.getView().setEnable(Boolean.FALSE, new String[] {VIEWRANGE});
				cleanEntryAndTree();
			}

		}
	}

	/**
	 * Empties the three trees, removes their page-cache entries and the TEMPLATECACHEIDS entry,
	 * and clears the list's data.
	 */
	private void cleanEntryAndTree()
	{
		// 清除已有树
		TreeView treeView = this.getControl(TEMPLATETREE);
		treeView.deleteAllNodes();

		TreeView orgTreeView = this.getControl(ORG_TREE);
		orgTreeView.deleteAllNodes();

		TreeView propTreeView = this.getControl(PROP_TREE);
		propTreeView.deleteAllNodes();

		this.getPageCache().remove(TEMPLATETREE_CACHE);
		this.getPageCache().remove(TEMPLATECACHEIDS);
		this.getPageCache().remove(ORG_TREE_CACHE);
		this.getPageCache().remove(PROP_TREE_CACHE);

		// 清除信息表
		BillList billList = this.getView().getControl(BILLLISTAP);
		billList.clearData();
	}

	/**
	 * The six buttons step to the previous or next search hit in their tree, using that tree's
	 * cache key.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		switch (key)
		{
			case TEMPBEFORE:
				// 上一个
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						TEMPLATETREE,TEMPLATETREE_CACHE,TreeSearchUtil.SearchBtnStatus.LEFT));
				break;
			case TEMPNEXT:
				// 下一个
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						TEMPLATETREE,TEMPLATETREE_CACHE,TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;

			case ORGBEFORE:
				// 上一个
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						ORG_TREE,ORG_TREE_CACHE,TreeSearchUtil.SearchBtnStatus.LEFT));
				break;

			case ORGNEXT:
				// 下一个
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						ORG_TREE,ORG_TREE_CACHE,TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;

			case PROPBEFORE:
				// 上一个
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						PROP_TREE,PROP_TREE_CACHE,TreeSearchUtil.SearchBtnStatus.LEFT));
				break;

			case PROPNEXT:
				// 下一个
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						PROP_TREE,PROP_TREE_CACHE,TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;
		}
	}

	// 树节点勾选事件
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
		refreshAllocateEntry(false);
	}
	// 业务约束（组装的过滤条件）
	protected QFilter getqFilter() {

		Long schemeId = -1L;
		// 获取选择的方案
		Long id = (Long) this.getModel().getValue("id");
		if (IDUtils.isNotNull(id)) {
			schemeId = id;
		}
		QFilter qFilter = new QFilter("scheme", "=", schemeId);
		if (-1L == schemeId) {
			qFilter.and(new QFilter("templatetype", "=", "100"));
		}

		// 获取选择的模板
		Set<Long> templateIdset = getSelectTemplate();
		if(CollectionUtils.isNotEmpty(templateIdset)) {
			qFilter.and(new QFilter("template", "in", templateIdset).or("applytemplate", "in",templateIdset));
		}


		Set<Long> orgSelectSet = getSelectOrg();
		if(CollectionUtils.isNotEmpty(orgSelectSet)) {
			qFilter.and("org", "in", orgSelectSet);
		}

		return qFilter;
	}
	/**
	 * 刷新组织&模板信息表
	 */
	private void refreshAllocateEntry(boolean isNeedDelete) {
		log.info("refreshAllocateEntry start");
		long start = System.currentTimeMillis();

		Long id = (Long) this.getModel().getValue("id");
		if(id == null || id == 0L){
			return;
		}
		// 删除已分配信息
		if(isNeedDelete)
		{
			ReportSchemeService.getInstance().deleteRecord(id);
			return;
		}

		QFilter qFilter = getqFilter();

		// 使用setFilter实现过滤
		BillList billList = this.getView().getControl(BILLLISTAP);
		billList.setFilter(qFilter);
		// 设置排序字段
		billList.setOrderBy("allocatetime desc");
		// 清空已选中的行
		billList.setClearSelection(true);
		// 刷新页面
		billList.refresh();
	}

	/**
	 * 按已选模板、组织查询当前方案的已分配记录
	 * @param schemeId 方案ID
	 */
	private DynamicObjectCollection getHistoryReocrd(Long schemeId)
	{
		Set<Long> templateIdset = this.getSelectTemplate();

		Set<Long> orgSelectSet = this.getSelectOrg();

		DynamicObjectCollection dynamicObjectCollection = ReportSchemeService.getInstance().queryReocrdBySchemeIdTemplateIdAndOrgId(schemeId, templateIdset, orgSelectSet);

		return dynamicObjectCollection;
	}

	@NotNull
	private Set<Long> getSelectOrg() {
		TreeView orgTree = this.getControl(ORG_TREE);
		List<Map<String, Object>> orgSelect = orgTree.getTreeState().getSelectedNodes();
		orgSelect.removeIf(e -> "".equals(e.get("parentid")));
		if(CollectionUtils.isEmpty(orgTree.getTreeState().getCheckedNodeIds()))
		{
			orgSelect.clear();
		}

		TreeView propTree = this.getControl(PROP_TREE);
		List<String> propSelect = propTree.getTreeState().getSelectedNodeId();
		// The property tree's "root" node is not a property value and is removed.
		propSelect.removeIf(x -> "root".equals(x));
		Set<Long> orgSelectSet = orgSelect.stream().map(x -> IDUtils.toLong(x.get("id"))).collect(Collectors.toSet());

		if(CollectionUtils.isNotEmpty(propSelect))
		{
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
			for(String relationId : propSelect)
			{
				List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(),IDUtils.toLong(relationId));
				if(CollectionUtils.isNotEmpty(members))
				{
					DynamicObject value = (DynamicObject) this.getModel().getValue(VIEWRANGE);
					for(Member member : members)
					{
						Member dimensionMember = dimension.getMember(value.getLong("id"), member.getNumber());
						if(dimensionMember==null) continue;
						if(CollectionUtils.isEmpty(orgSelectSet))
						{
							orgSelectSet = new HashSet<>(16);
						}
						orgSelectSet.add(dimensionMember.getId());
					}
				}else
				{
					// A property value with no members adds 0. The set is then non-empty, so
					// getqFilter still applies the organisation condition.
					orgSelectSet.add(0L);
				}
			}
		}
		return orgSelectSet;
	}

	@NotNull
	private Set<Long> getSelectTemplate() {
		TreeView tempTree = this.getControl(TEMPLATETREE);
		List<Map<String, Object>> tempSelect = tempTree.getTreeState().getSelectedNodes();
		tempSelect.removeIf(e -> (boolean)e.get("isParent") || "".equals(e.get("parentid")));

		Set<Long> templateIdset = tempSelect.stream().map(x -> IDUtils.toLong(x.get("id")))
				.collect(Collectors.toSet());
		return templateIdset;
	}

	/**
	 * The range-type field is visible only on the "tabentity" tab.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		// 实体类型 ， 才显示分配类型信息
		this.getView().setVisible("tabentity".equals(tabKey), new String[] {ORGRANGETYPE});
	}

	/**
	 * Closing the form does not prompt about unsaved changes.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setCheckDataChange(false);
	}

	public String getBizCtrlRangeKey() {
		return BIZRANGE;// 业务范围字段id
	}

	/**
	 * Apply scope is fixed to "1" and hidden.
	 */
	@Override
	public void afterSetBgDefaultField() {
		super.afterSetBgDefaultField();
		// 设置适用范围默认值并隐藏
		getModel().setValue(APPLYSCOPE, "1");
		getView().setVisible(false,APPLYSCOPE);
	}

	public boolean triggerPropChange(){
		return true;
	}

	/**
	 * Wraps the list data. An unsaved scheme shows no rows. Otherwise each row gets display fields
	 * from whichever reference its templatetype uses.
	 */
	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs)
	{
		beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider()
		{
			@Override
			public DynamicObjectCollection getData(int start, int limit)
			{
				DynamicObjectCollection allRows = super.getData(start, limit);
				// 填充ID
				Long id = (Long) ReportSchemeEditPlugin.this.getModel().getValue("id");
				if(id==null || id==0L)
				{
					allRows.clear();
					return allRows;
				}else
				{
					for(DynamicObject allRow : allRows)
					{
						String templatetype = allRow.getString("templatetype");
						if("0".equals(templatetype))
						{
							// Budget-template rows take the display id, name and number from
							// template, and every other type takes them from applytemplate.
							allRow.set("tempidshow",allRow.getString("template_id"));
							DynamicObject template = allRow.getDynamicObject("template");
							if (template != null) {
								allRow.set("templatename", template.getString("name"));
								allRow.set("templatenumber", template.getString("number"));
							}
						}else
						{
							allRow.set("tempidshow",allRow.get("applytemplate_id"));
							DynamicObject applytemplate = allRow.getDynamicObject("applytemplate");
							if (applytemplate != null) {
								allRow.set("templatename", applytemplate.getString("name"));
								allRow.set("templatenumber", applytemplate.getString("number"));
							}
						}
						allRow.set("recordidshow",allRow.getString("id"));
					}
					return allRows;
				}
			}
		});
	}

	/**
	 * Reorders the columns by showway. "1" puts the template columns first, and any other value
	 * puts the organisation columns first. Keys absent from the list are skipped, and the
	 * remaining columns follow in their original order.
	 */
	@Override
	public void createListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> listColumns = args.getListColumns();
		List<IListColumn> result = new ArrayList<>(listColumns.size());
		List<String> showByTemp = Arrays.asList(
				"temp_num",// 模板编码
				"temp_name",// 模板名称
				"template.number",
				"template.name",
				"applytemplate.number",
				"applytemplate.name",
				"temp_type",// 模板类型
				"org_num",// 组织编码
				"org_name",// 组织名称
				"org_range");// 层级范围
		List<String> showByOrg = Arrays.asList(
				"org_num",// 组织编码
				"org_name",// 组织名称
				"org_range",// 层级范围
				"temp_num",// 模板编码
				"temp_name",// 模板名称
				"template.number",
				"template.name",
				"applytemplate.number",
				"applytemplate.name",
				"temp_type");// 模板类型
		String value = (String) this.getModel().getValue("showway");
		// 获取字段信息表
		BillList billList = this.getControl(BILLLISTAP);
		List<Map<String,Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
		log.info("showway:{}",value);
		// 按模板显示
		if("1".equals(value))
		{
			for(String s : showByTemp)
			{
				Optional<IListColumn> first = listColumns.stream().filter(x -> ((ListColumn) x).getKey().equals(s)).findFirst();
				if(first.isPresent()) result.add(first.get());
			}

			listColumns.removeAll(result);
			result.addAll(listColumns);
		}else
		{
			for(String s : showByOrg)
			{
				Optional<IListColumn> first = listColumns.stream().filter(x -> ((ListColumn) x).getKey().equals(s)).findFirst();
				if(first.isPresent()) result.add(first.get());
			}

			listColumns.removeAll(result);
			result.addAll(listColumns);
		}
		// 重新设置显示列
		args.setListColumns(result);

		// 通过上边的代码重新设置了显示列，也改变了其在内部的 listFieldsControlColumns 的顺序，
		// 但是上层代码会直接取内部的值，所以这里同步一下改过的值
		// 接下来就稍微托底一下，能处理的就处理
		List<Map<String,Object>> temp = new ArrayList<>(listFieldsControlColumns.size());
		// Rebuilds the list's field-control entries in the new column order with seq 1, 2, ….
		// Columns without a matching entry are left out.
		for(int i=0;i<result.size();i++)
		{
			ListColumn iListColumn = (ListColumn) result.get(i);
			Optional<Map<String, Object>> listFieldKey = listFieldsControlColumns.stream()
					.filter(x -> x.get("listFieldKey").equals(iListColumn.getKey())).findFirst();
			if(listFieldKey.isPresent())
			{
				Map<String, Object> map = listFieldKey.get();
				// 两个应该是同步的
				map.put("seq",i+1);
				temp.add(map);
			}
		}
		// 重置
		listFieldsControlColumns.clear();
		billList.setListFieldsControlColumns(temp);
	}
}
