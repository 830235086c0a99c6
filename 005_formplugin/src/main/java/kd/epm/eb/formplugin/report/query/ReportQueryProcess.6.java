package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.utils.ReportHelper;

public class ReportQueryProcess extends AbstractFormPlugin implements IOperationLog,EBPermission, TreeNodeClickListener,HyperLinkClickListener, SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {

	private TabManager tabManager = null;

	/**
	 * 增加的字段属性值
	 */
	private List<IDimension> allDims = new ArrayList<>(16);

	private boolean checkErrorDisplayed = true;

	/**
	 * 删除报表目录的回调
	 */
	private void delRptCatalogConfirmCallBack(MessageBoxClosedEvent mbce) {
		if(mbce.getResult().equals(MessageBoxResult.Yes)){
			TreeView tree = (TreeView)this.getControl("treeviewap");
			TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
			// A node must have focus, and its id must parse as a long.
			ITreeNode<?> currenttreenode=treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));
			List<Long> childids=treemodel.seekChildrenByGivenNodeIds(currenttreenode.getId(), true);
			if(childids.size()>0){
				List<String> childidstrs = childids.stream().map(id->id.toString()).collect(Collectors.toList());
				String idstrings = String.format("(%s)",String.join(",", childidstrs));
				StringBuilder sql_eb = new StringBuilder();
				// Reports in any of these catalogs are moved to the focused node's parent before
				// the catalogs are deleted, so no report row is left pointing at a deleted
				// catalog. Keep the update ahead of the delete.
				sql_eb.append("update t_eb_reportquery set freportcatalogid = ").append(currenttreenode.getParent().getId())
				.append(" where freportcatalogid in ").append(idstrings);
				DB.execute(DBRoute.of("epm"),sql_eb.toString());
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_reportcatalog"), childids.toArray());
			}

			refreshTree(null);
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportQueryProcess_28", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 报表取消关注回调
	 */
	private void uninterestConfirmCallBack(MessageBoxClosedEvent mbce) {
		if (mbce.getResult().equals(MessageBoxResult.Yes)) {// 点击取消关注
			String curNodeCacheName = getCurNodeCacheName();
			// The report id comes from the current-node cache of the active tab.
			Long nodeid = IDUtils.toLong(getCache(curNodeCacheName));
			DeleteServiceHelper.delete("eb_reportquery", new QFilter[] { new QFilter("id", "=", nodeid) });// 从报表查询表中删除该报表
			// 清理报表参数配置数据--常用口径方案
			ReportQueryHelper.deleleUserQuerySchemeDy(getUserId(), getModelId(), nodeid, true);// 删除用户对应配置信息
			this.getView().showTipNotification(ResManager.loadKDString("删除成功！", "ReportQueryProcess_79", "epm-eb-formplugin", new Object[0]));
			clearCache(curNodeCacheName);
			removeReportTab(nodeid);
			clickRefresh();
		}
	}

	private void removeReportTab(Long key) {
		// A null or 0 key has no tab to close.
		if (key == null || key == 0L) {
			return;
		}
		// 删除关注报表页签
		String tabKey = getCache("cache_tab");// 之前选中的页签缓存
		TabManager tabManager = getTabManager(tabKey);

		// The server-side tab state and the client tab are closed with the same string key.
		tabManager.releaseTabByKey(String.valueOf(key));
		getView().executeClientCommand("closeTab", new Object[] { String.valueOf(key) });// 发起客户端自身删除指标

		// After closing, the first remaining tab becomes the selected tab and the current node.
		// With no tabs left, the left panel is shown again.
		TabInfo firstTabInfo = tabManager.getFirstTabInfo();// 第一个页签
		if (firstTabInfo != null) {
			// 指定业务单元页签下面存在其他关注报表页签
			// 激活第一个报表页签
			tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
			String curNodeCacheName = getCurNodeCacheName();
			setCache(curNodeCacheName,firstTabInfo.getTabKey());
		}
		else {
			switchShowLeftPanel(true);
		}
		// The tab manager is written back to the cache; otherwise the changes are lost.
		cacheTabManager(tabKey);// 回写更新后的tabManager
	}

	/**
	 * 体系列表控件回调
	 */
	private void modelCallBack(ClosedCallBackEvent evt) {
		if (evt.getReturnData() instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			if (returnData.size() > 0) {
				// Only the first selected row is used.
				Long model = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
				setModelLabel(returnData.get(0).getName());
				this.getModel().setValue("model", model);
				this.setCache("KEY_MODEL_ID", model.toString());

				// Every per-model cache is dropped for all three tabs, so trees, current nodes and
				// tab managers are rebuilt for the new model.
				this.clearCache("cache_f7key_dim_map");
				this.clearCache("cache_dimcontent_visiable");
				this.clearCache("cache_alldims");
				List<String> tabKeys = Arrays.asList("tab_rptquery", "tab_dimset", "tab_myinterest");
				for (String tabKey : tabKeys) {
					clearCache(getTreeNodeCacheName(tabKey));
					clearCache(getCurNodeCacheName(tabKey));
					clearCache(getCurTabManagerCacheName(tabKey));
				}
				clickRefresh();

				saveUserSelectModel(model);
				//切换模型时显示和隐藏长名称
				ReportHelper.setLongNameNumDisVisible(getModelId(),this.getView());
			}
		}
	}

	private void saveUserSelectModel(Long modelId) {
		if (IDUtils.isNull(modelId)) {
			return;
		}
		//保存用户当前选择模型到用户ID，ControlName和缓存
		UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
	}
	/**
	 * 新增报表目录回调
	 */
	private void reportCatalogCallBack(ClosedCallBackEvent evt) {
		// Only the first returned id is focused. The parent id stays null when the node is not
		// found or has no parent.
		List<Long> ids = evt.getReturnData() == null ? null : (ArrayList) evt.getReturnData();
		if (ids != null && ids.size() > 0) {
			TreeModel treeModel = refreshTree(null);
			Long nodeid = ids.get(0);
			ITreeNode<?> currentnode = treeModel == null ? null : treeModel.searchByNodeId(nodeid);
			String parentid = currentnode != null && currentnode.getParent() != null ? currentnode.getParent().getId().toString() : null;
			TreeView treeview = (TreeView)this.getControl("treeviewap");
			//定位
			treeview.focusNode(new TreeNode(parentid, String.valueOf(nodeid), null));
		}
	}

	private void setVisiAndDropByTab(String tabKey) {
		//根据页签状态设置操作区域是否显示
		setOpPanelVisiable(tabKey);

	}

	private void setOpPanelVisiable(String tabKey) {
		IFormView view = this.getView();
		if (tabKey.equalsIgnoreCase("tab_myinterest")) {
			view.setVisible(true, new String[] { "panel_treebtn" });
		} else {
			view.setVisible(false, new String[] { "panel_treebtn" });
		}
	}

	/**
	 * @param tabKey  当前页签,isList 是否主页面
	 */
	private void setBtnVisiable(String tabKey,Boolean isList) {
		IFormView view = this.getView();

		// The list page takes precedence over tabKey. Tab keys other than tab_myinterest and
		// tab_dimset change nothing.
		if (isList) {// 我的关注主页面显示特定列表工具栏按钮
			view.setVisible(false, new String[] { "btn_interest", "btn_share", "btn_sharerecord", "btn_baseinfo", "btn_dataunit", "btn_hideemptyrow", "btn_attachement", "exportdata", "show_dimname","metricdisplay","btn_querysetting", "btn_close", "btn_exit1", "btn_expendrow", "btn_shrinkrow", "btn_schemesaveas", "selectscheme" });
			view.setVisible(true, new String[] { "btn_exit" });
		}
		else if (tabKey.equalsIgnoreCase("tab_myinterest")) {

			view.setVisible(true, new String[] { "btn_baseinfo", "btn_interest", "btn_uninterest", "btn_hideemptyrow", "btn_dataunit", "btn_share", "btn_sharerecord", "btn_saveasinterest", "exportdata", "show_dimname","metricdisplay", "btn_close", "btn_exit1","btn_expendrow","btn_shrinkrow" });
			view.setEnable(true, new String[] { "btn_uninterest" });
			view.setVisible(false, new String[] { "btn_attachement", "btn_querysetting","btn_exit","btn_schemesaveas", "selectscheme" });
		}
		else if (tabKey.equalsIgnoreCase("tab_dimset")) {//参数设置
			if(isFromTargetCusReport()){
				view.setVisible(true, new String[] {"btn_hideemptyrow", "btn_dataunit","exportdata", "show_dimname","metricdisplay", "btn_schemesaveas", "selectscheme", "btn_close", "btn_exit1","btn_expendrow","btn_shrinkrow"});
				view.setEnable(true, new String[] {"btn_schemesaveas", "selectscheme"});
				view.setVisible(false, new String[] {"btn_interest", "btn_baseinfo", "btn_uninterest", "btn_share", "btn_sharerecord", "btn_saveasinterest", "btn_attachement","btn_querysetting","btn_exit"});
			}else{
				view.setVisible(true, new String[] {"btn_interest", "btn_hideemptyrow", "btn_dataunit","exportdata", "show_dimname","metricdisplay", "btn_close", "btn_exit1","btn_expendrow","btn_shrinkrow","btn_share"});
				view.setEnable(true, new String[] {"btn_interest","btn_close"});
				view.setVisible(false, new String[] {"btn_baseinfo", "btn_uninterest", "btn_sharerecord", "btn_saveasinterest", "btn_attachement","btn_querysetting","btn_exit"});
			}
		}
	}

	/**
	 * 页面缓存数据
	 */
	private void setCache(String cacheKey, String cacheValue) {
		this.getPageCache().put(cacheKey, cacheValue);
	}

	/**
	 * 获取缓存数据
	 */
	private String getCache(String cacheKey) {
		return this.getPageCache().get(cacheKey);
	}

	/**
	 * 清理缓存
	 */
	private void clearCache(String cacheKey) {
		this.getPageCache().remove(cacheKey);
	}

	private void setAllDims(Boolean forceRefresh) {
		// With no model, allDims keeps its previous value.
		if (getModelId() == 0L) {
			return;
		}
		// The list is rebuilt from the model when forced or when nothing is cached. Otherwise it
		// is read back from the serialized cache. Either way the field is replaced.
		if (forceRefresh || getCache("cache_alldims") == null) {
			List<Dimension> dims = getModelCacheHelper().getDimensionList();
			allDims = new ArrayList<>(16);
			dims.forEach(d -> {
				IDimension dim = new DefaultDimension();
				dim.setId(d.getId());
				dim.setNumber(d.getNumber());
				dim.setName(d.getName());
				dim.setDSeq(d.getSeq());
				dim.setMemberModel(d.getMemberModel());
				dim.setFieldMapped(d.getFieldMapped());
				allDims.add(dim);
			});
			this.setCache("cache_alldims", ObjectSerialUtil.toByteSerialized(allDims));
		} else {
			allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(getCache("cache_alldims"));
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// The form works on a clone, so changes made to the entity type apply to the copy and
			// not the original. The checked exception is rethrown unchecked.
			e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException je) {
			throw new RuntimeException(je);
		}
	}


	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		if (ReportQueryHelper.checkControlKey(ctrlKey)) {
			// Only keys whose last underscore segment is "row" or "col" get a TextEdit, e.g.
			// ebf7_account_row. Keys ending in _id or having no underscore are left to the default
			// handling.
			if (ctrlKey.endsWith("_id")) {// ebf7_m_id的情况，跳过
				return;
			}
			int lastPos = ctrlKey.lastIndexOf("_");
			if (lastPos > -1) {
				String suffix = ctrlKey.substring(lastPos + 1);
				if (!(suffix.equals("row") || suffix.equals("col"))) {
					return;
				}
			} else {
				return;
			}
			TextEdit edit = new TextEdit();//生成编辑控件
			edit.setKey(ctrlKey);
			edit.setModel(getModel());
			edit.setView(getView());
			Boolean droppable = this.getDraggable();
			edit.setDraggable(droppable);
			edit.setDroppable(droppable);
			edit.addClickListener(this);
			e.setControl(edit);
		}
	}

	private void setBaseF7Mapping(Map<String,Map<String,String>> allDimMap) {
		// Maps each control's key prefix to the full control key. If two controls share a prefix,
		// the later one overwrites the earlier.
		Map<String,String> allDimCtrlMap = new LinkedHashMap<>(16);//维度基础F7控件名称与对应控件名称
		Set<String> f7CtrlSet = allDimMap.keySet();
		for (String f7Ctrl : f7CtrlSet) {
			String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(f7Ctrl);
			allDimCtrlMap.put(baseF7Key, f7Ctrl);
		}

		this.setCache("f7_basemapping_cache", SerializationUtils.toJsonString(allDimCtrlMap));
	}


	Boolean getDraggable() {
		Boolean droppable = false;
		String tab = getCache("cache_tab");
		// Dragging and dropping are enabled only on the tab_dimset tab.
		if (!StringUtils.isEmpty(tab) && tab.equalsIgnoreCase("tab_dimset")) {
			droppable = true;
		}
		return droppable;
	}
	/**
	 * 默认开启体系校验
	 */
	public boolean isCheckModel() {
		return true;
	}

	/**
	 * 获取数据集的维度集合，科目固化添加，维度按照数据集顺序
	 * @return
	 */
	private List<String> getBizModelDims(){
		List<String> dimsList = new ArrayList<>(16);
		String dimFields;

		if(getCache("cache_BizModel_dims") != null){//数据集包含维度信息缓存
			dimsList =SerializationUtils.fromJsonString(this.getCache("cache_BizModel_dims"),List.class);

		} else if(!StringUtils.isEmpty(getCache("dataset"))) {
			// The cached dataset value must parse as a long.
			QFilter dimFilter = new QFilter("id","=",Long.parseLong(this.getCache("dataset")));
			dimFields = "entryentity.datasetdim.id as dimid,entryentity.datasetdim.number as dimnum," +
							"entryentity.datasetdim.name as dimname,entryentity.datasetdim.dseq as dseq";
			DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query(
					"eb_dataset", dimFields,
					new QFilter[] { dimFilter });
			// The dimension list is cached only when the dataset query returns rows. An empty
			// result is queried again on the next call.
			if(dataSetDimDys !=null && dataSetDimDys.size()>0) {
				for(DynamicObject dataSetDimDy : dataSetDimDys) {
					dimsList.add(dataSetDimDy.getString("dimnum"));
				}

				// The account dimension is always included, even when the dataset does not list
				// it.
				if(!dimsList.contains(SysDimensionEnum.Account.getNumber())) {//科目维度固化添加到维度
					dimsList.add(SysDimensionEnum.Account.getNumber());
				}
				String dimsStr = SerializationUtils.toJsonString(dimsList);
				this.setCache("cache_BizModel_dims", dimsStr);
			}
		}
		return dimsList;
	}

	/**
	 * 获取对应模型的所有模型F7字段
	 * @return
	 */
	private Map<String, String> getAllF7Map(Boolean isCheckBizmodel) {
		Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
		// The map is cached as serialized bytes. It must be cleared when the model changes, or
		// keys from the old model are reused.
		if (getCache("cache_f7key_dim_map") != null) {
			f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getCache("cache_f7key_dim_map"));
		} else {

			List<String> bizModelDims = new ArrayList<>(16);
			if (isCheckBizmodel) {
				bizModelDims = getBizModelDims();
			}

			// Called only for its side effects: it resolves and caches the model id, or shows the
			// missing-model notice once. The return value is not used.
			getModelId();
			AtomicInteger userdefined_index = new AtomicInteger(1);
			Map<Long, Dimension> dimensionMap = getModelCacheHelper().getDimensions();
			for (Dimension dimension : dimensionMap.values()) {
				String dimnumber = dimension.getNumber();
				// An empty list means no dataset filter, so every model dimension is kept.
				if(bizModelDims.size() >0 && !bizModelDims.contains(dimnumber)) {//数据集数据控制
					continue;
				}
				String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
				boolean isuserdefined = false;
				if ("epm_userdefinedmembertree".equals(memberTreemodel)) {
					isuserdefined = true;
				}
				//设置模型中所有的F7字段
				String f7key = "ebf7_" + dimnumber.toLowerCase();
				if (isuserdefined) {
					f7key = "ebf7_customize" + userdefined_index.get();
					userdefined_index.incrementAndGet();
				}
				f7KeyMap.put(f7key, dimnumber);
			}
			this.setCache("cache_f7key_dim_map", ObjectSerialUtil.toByteSerialized(f7KeyMap));
		}
		return f7KeyMap;
	}

	/**
	 * 根据维度编号构建行/列控件名称
	 * @return
	 */
	String getControlKeyByDimNum(String dimNum,String suffix) {
		String key = "";
		Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
		if (getCache("cache_f7key_dim_map") != null) {
			f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getCache("cache_f7key_dim_map"));
		} else {
			f7KeyMap = this.getAllF7Map(true);
		}
		//寻找维度对应的模型F7字段
		if(f7KeyMap.size()>0) {
			for (Map.Entry<String, String> f7Key:f7KeyMap.entrySet()) {
				// Matching ignores case, and the last match wins. For dimNum "Account" and suffix
				// "row" the result is "ebf7_account_row". It stays "" when no dimension matches.
				if(dimNum.equalsIgnoreCase(f7Key.getValue())) {
					key = f7Key.getKey()+ "_" + suffix;
				}
			}
		}
		return key;
	}

	/**
	 * 添加报表查询时处理
	 */
	private void handleTab2DataSet(TreeNode curNode){
		
		String tabKey = getCache("cache_tab");// 当前选中的页签
		TabManager tabManager = getTabManager(tabKey);
		//处理报表页签
		String reportTabKey = curNode.getId();
		// An existing tab for this node id is reused, so a node never gets two tabs.
		TabInfo tabInfo = tabManager.searchTab(reportTabKey);
		if (tabInfo == null) {
			tabInfo = new TabInfo(reportTabKey, curNode.getText());
			tabManager.addTabInfo(tabInfo);
		}

		tabManager.setSelectTabInfo(reportTabKey);
		Tab reporttab = (Tab)this.getControl("reporttab");
		reporttab.activeTab(reportTabKey);// 激活页签
		refreReportTab(tabManager);
		cacheTabManager(tabKey);// 回写更新后的tabManager
	}


	/**
	 * 根据缓存状态设置维度面板显隐
	 */
	private void setShowDimPanel() {
		// This toggles the panel. A cached "0" (hidden) shows it and stores "1". Any other value,
		// including no value, hides it and stores "0".
		boolean isShow = "0".equals(this.getCache("cache_dimcontent_visiable")); // 当该缓存存在且值为0才弹出
		setShowDimPanel(isShow);
		if (isShow == true) { // 如果设置维度面板显示，浮动面板设计器被弹出，则隐藏
			// The floating designer buttons are hidden only while a designer page with the cached
			// page id exists.
			IFormView view = getView().getView(getCache("floatDesignerPageId"));
			if (view != null) {
				this.getView().setVisible(false, new String[] { "designer_float", "designer_switchlist" });
			}
		}
	}

	/**
	 * 设置维度面板显隐
	 */
	private void setShowDimPanel(Boolean isShow) {
		if (isShow == false) {
			this.getView().setVisible(false, new String[] { "eb_dimcontentpanel" });// 维度面板
			this.setCache("cache_dimcontent_visiable", "0");
		} else {
			this.getView().setVisible(true, new String[] { "eb_dimcontentpanel" });
			this.setCache("cache_dimcontent_visiable", "1");
		}
	}
	/**
	 * 获取模型ID
	 */
	public Long getModelId(){
		// 模型id
		Long modelId = IDUtils.toLong(this.getCache("KEY_MODEL_ID"));
		// The model id is looked up in this order: the page cache, the "modelid" show parameter,
		// then the user's saved selection. A found id is written back to the page cache.
		if(IDUtils.isNull(modelId))
		{
			//第一次
			modelId = IDUtils.toLong( this.getView().getFormShowParameter().getCustomParam("modelid") );
			if(IDUtils.isNull(modelId))
			{
				//获取用户保存的选择数据
				modelId= UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
			}
			//第一次也找不到，报错
			if(IDUtils.isNull(modelId))
			{
				// The missing-model notice is shown at most once while the flag stays false.
				// alertWarn can set it again.
				if(checkErrorDisplayed){
					this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "ReportQueryProcess_0", "epm-eb-formplugin", new Object[0]));
					checkErrorDisplayed = false;
				}
			}
			else
			{
				this.setCache("KEY_MODEL_ID", modelId.toString());
			}
		}
		// 0 stands for "no model". Callers such as setAllDims stop on it.
		return modelId == null? 0L : modelId;// 如果modelId为null,返回0从而不让往下执行
	}

	/**
	 * Sets whether the missing-model notice may show, then resolves the model id.
	 */
	private Long alertWarn(boolean isAlert) {
		checkErrorDisplayed = isAlert;
		return getModelId();
	}

	/**
	 * 获取当前操作基准节点id
	 */
	public String getCurrentNodeId(){
		TreeView treeView = (TreeView)this.getControl("treeviewap");
        String nodeId = treeView.getTreeState().getFocusNodeId();
		// Falls back to the cached current node and then to "0", so the result is never null or
		// empty.
		if(nodeId == null){
			String curNodeCacheName = getCurNodeCacheName();
			nodeId = getCache(curNodeCacheName);
		}

		if(StringUtils.isEmpty(nodeId)){
			nodeId="0";
		}
		return nodeId;
	}

	public void setTab(boolean isAccountTab){
		Tab tab = (Tab)this.getControl("tabap");
		if (isAccountTab) {
			if(!"accounttab".equals(tab.getCurrentTab())){
				tab.activeTab("accounttab");
			}
		}
	}

}
