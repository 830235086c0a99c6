/*
 * Runs a list form for dimension member mapping schemes: a tree of mapping categories for the
 * selected model sits on the left, and a bill list on the right shows the schemes filtered by
 * model and by the focused category. Tree clicks, searches and closed child forms all reload the
 * list through refrushBillList. That method stores the focused node's parent and id in the page
 * cache, and later refreshes replay that click from the cache. Categories are added, edited and
 * deleted through a modal category form. Deleting a scheme is blocked while collection or output
 * schemes reference it, and a successful delete also removes its member-quote records. Changing
 * the model rebuilds the tree and saves the user's selection.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.dataintegration.service.DataIntegrationMapService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 描述: 维度成员映射方案 <br>
 *
 */
public class DataIntegrationMapListPlugin extends AbstractListPlugin implements BeforeF7SelectListener,
		TreeNodeClickListener {

    /**
     * Control key of the category tree; it is also the page-cache key for the serialized root and
     * both keys of every tree-search parameter.
     */
    private static final String MAPCATTREE = "mapcattree";

    /**
     * Close-callback id shared by the add and edit category forms; closedCallBack rebuilds the
     * tree when it sees this id.
     */
    public static final String ACTTION_ADD_CAT = "acttion_addCat";

    public static final String ENTRYENTITY = "entryentity";

    /**
     * Toolbar key; its item clicks are registered only when the view is exactly a FormView.
     */
    public static final String TOOLBARID = "toolbarap";

	/**
	 * Key of the model field; it also serves as the model column name in the list filters.
	 */
	public static final String MODELID = "modelid";

	/**
	 * Sets the model from the user's saved selection. If a non-null "modelId" custom parameter is
	 * present, it replaces that selection, but this override is only reached after the
	 * saved-selection check passes; otherwise a tip is shown and the tree stays unbuilt.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long modelId = IDUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODELID, false));
		if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择体系。", "DataIntegrationMapListPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

        Long modelId1 = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        if (IDUtils.isNotNull(modelId1)) {
            modelId = modelId1;
        }
        this.getModel().setValue(MODELID, modelId);
		refreshTree(modelId);
	}

    /**
     * Rebuilds the whole category tree for one model. The tree search cache is cleared first, so
     * earlier search hits do not point at nodes that are no longer there. The root is serialized
     * into the page cache, the old nodes are replaced, and focus moves to the root. As a result,
     * any earlier focused category is lost until it is clicked again.
     */
    private void refreshTree(Long modelId) {
        TreeNode treeNode = DataIntegrationMapService.getInstance().getMapCatTree(modelId);
        EpmTreeUtils.spreadAllNode(treeNode);
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(MAPCATTREE, MAPCATTREE));
        cacheLeftRoot(treeNode);
        TreeView tree = (TreeView) this.getControl(MAPCATTREE);
        tree.deleteAllNodes();
        tree.addNode(treeNode);
        tree.focusNode(treeNode);
        tree.setRootVisible(Boolean.TRUE);
    }

	/**
	 * Walks the tree depth first and marks every node that has a non-empty child list as opened.
	 * Leaves and nodes with a null child list are left unchanged.
	 */
	protected void collapseChild(TreeNode leftRoot) {
		List<TreeNode> children = leftRoot.getChildren();
		if (children != null && children.size() > 0) {
			leftRoot.setIsOpened(true);
			for (TreeNode child : children) {
				collapseChild(child);
			}
		}

	}

	/**
	 * Registers the click handlers for the three category buttons and the two search arrows. The
	 * tree gets two click listeners: this plugin, and an anonymous one that reloads the bill list.
	 * Selecting a category therefore always re-filters the schemes.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        this.addClickListeners(new String[] { "btn_addcat", "btn_editcat", "btn_delcat", "searchbefore",
                "searchnext" });
        // The comparison uses equals on the exact class, so subclasses of FormView do not get the
        // toolbar item listener.
        if (this.getView().getClass().equals(FormView.class)) {
            this.addItemClickListeners(new String[] { TOOLBARID });
        }
		TreeView tview = (TreeView) this.getControl(MAPCATTREE);
		tview.addTreeNodeClickListener(this);
		tview.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
			    refrushBillList();
			}
		});
        BasedataEdit model = (BasedataEdit) this.getControl(MODELID);
        model.addBeforeF7SelectListener(this);
        Search search = (Search) this.getControl("searchap");
        // An empty search text only produces a tip. Otherwise the text is lowercased and trimmed
        // before the tree search. The list is then reloaded, because the search can move focus to
        // another category.
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    getView().showTipNotification(ResManager
                            .loadKDString("输入名称后按回车键。", "DataIntegrationMapListPlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),
                        getView(), getPageCache(),
                        new TreeSearchUtil.TreeSearchParam(MAPCATTREE, MAPCATTREE));
                refrushBillList();
            }
        });
	}

	/**
	 * Stores the root under the same key the tree search uses, so the search works on the tree
	 * that is shown.
	 */
	private void cacheLeftRoot(TreeNode rootleft) {
		this.getPageCache().put("mapcattree", SerializationUtils.toJsonString(rootleft));
	}

	/**
	 * Initial list filter: the current model plus the focused category id. When nothing is
	 * focused, the category condition compares against null.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		TreeView treeView = (TreeView) this.getControl("mapcattree");
		String catelogId = treeView.getTreeState().getFocusNodeId();
        QFilter ctIdQf = new QFilter("modelid", "=", this.getModelId());
		Long longval = StringUtils.isEmpty(catelogId) ? null : Long.valueOf(catelogId);
        ctIdQf.and(new QFilter("mapcat", "=", longval));
		e.getQFilters().add(ctIdQf);
	}

    // 左侧叶子节点变化
    private void refrushBillList() {
        Map<String, Object> focusNode = getFocusNode();
        this.getPageCache().put("parent", focusNode.get("parentid").toString());
        this.getPageCache().put("nodeid", focusNode.get("id").toString());
        BillList billList = (BillList) this.getControl("billlistap");
        QFilter ctIdQf = new QFilter(MODELID, "=", this.getModelId());
        ctIdQf.and(new QFilter("mapcat", "=", Long.valueOf(focusNode.get("id").toString())));
		billList.setFilter(ctIdQf);
        // Clearing the selection keeps rows from the previous category from staying selected,
        // which matters because btn_delete acts on the selection.
        billList.clearSelection();
        billList.refresh();
    }

	/**
	 * Routes button clicks. The search arrows move backward (LEFT) or forward (RIGHT) through the
	 * matches stored by the last tree search.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
		switch (key) {
        case "btn_addcat":
			this.showAddCatForm();
			break;
        case "btn_editcat":
            this.showEditcatForm();
			break;
        case "btn_delcat":
			this.showDelcatForm();
			break;
        case "searchbefore": {
            TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                    new TreeSearchUtil.TreeSearchParam(MAPCATTREE, MAPCATTREE, TreeSearchUtil.SearchBtnStatus.LEFT));
			break;
        }
        case "searchnext": {
            TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                    new TreeSearchUtil.TreeSearchParam(MAPCATTREE, MAPCATTREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
		}
		default:
			break;
		}
	}

	/**
	 * Deletion runs only after three checks. The root is recognised by id 0 together with the
	 * localized root caption. The category must have no child categories and no schemes. Only then
	 * does a confirm box appear, and the delete itself happens in confirmCallBack under
	 * "delete_comfirm".
	 */
	private void showDelcatForm() {
		Map<String, Object> focusNode = this.getFocusNode();
		Long id = Long.valueOf(focusNode.get("id").toString());
        // 根节点不能删除
        if (id == 0 && ResManager
                .loadKDString("维度映射分类", "DataIntegrationMapListPlugin_2", "epm-eb-formplugin", new Object[0])
                .equals(focusNode.get("text"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("根节点无法删除。", "DataIntegrationMapListPlugin_3", "epm-eb-formplugin", new Object[0]));
			return;
		}
        // cat分类下只要有子分类 则不允许删除
        QFBuilder mapcatQuery = new QFBuilder();
        mapcatQuery.add("parentid", "=", id);
        boolean existsParent = QueryServiceHelper.exists("eb_integration_mapcat", mapcatQuery.toArrays());
        if (existsParent) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先删除叶子节点。", "DataIntegrationMapListPlugin_4", "epm-eb-formplugin", new Object[0]));
			return;
		}
        // cat分类下只要有方案 则不允许删除
        QFBuilder mapQuery = new QFBuilder();
        mapQuery.add("mapcat", "=", id);
        boolean exists = QueryServiceHelper.exists("eb_integration_map", mapQuery.toArrays());
        if (exists) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先删除节点下面的数据。", "DataIntegrationMapListPlugin_5", "epm-eb-formplugin",
                            new Object[0]));
			return;
		}
        this.getView().showConfirm(
                ResManager.loadKDString("确认是否删除？", "DataIntegrationMapListPlugin_6", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
	}

	/**
	 * Opens the focused category in a modal edit form. The id is compared as the string "0"
	 * because tree-state ids are strings. The "parentid" parameter carries the node's own id here,
	 * and "sign" is set to "1". Closing the form triggers a tree rebuild through the shared
	 * category callback.
	 */
	private void showEditcatForm() {
		Map<String, Object> focusNode = this.getFocusNode();
		Object id = focusNode.get("id");
        if ("0".equals(id) && ResManager
                .loadKDString("维度映射分类", "DataIntegrationMapListPlugin_2", "epm-eb-formplugin", new Object[0])
                .equals(focusNode.get("text"))) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("根节点无法修改。", "DataIntegrationMapListPlugin_7", "epm-eb-formplugin", new Object[0]));
        } else {
			DynamicObject model = (DynamicObject) this.getModel().getValue(MODELID);
			BaseShowParameter fsp = new BaseShowParameter();
			fsp.setPkId(id);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("eb_integration_mapcat");
			fsp.setStatus(OperationStatus.EDIT);
            fsp.setCustomParam("modelid", model.getLong("id"));
            fsp.setCustomParam("parentid", id.toString());
            fsp.setCustomParam("sign", "1");
            fsp.setCloseCallBack(new CloseCallBack(this, "acttion_addCat"));
			this.getView().showForm(fsp);
		}
	}

	/**
	 * btn_close returns before getFocusNode, so the form can be closed with no category focused.
	 * Every other toolbar key needs a focused node; without one, getFocusNode throws.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
        if ("btn_close".equals(key)) {
            return;
        }
		Map<String, Object> focusNode = this.getFocusNode();

		switch (key) {
        case "btn_add":
			this.openAddDimenMap(focusNode);
			break;
        case "btn_refresh":
			this.refreshBill();
			break;
        case "btn_delete":
            BillList control = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = control.getSelectedRows();
            if (selectedRows == null || selectedRows.size() <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选中需要删除的方案。", "DataIntegrationMapListPlugin_9", "epm-eb-formplugin", new Object[]{}));
                break;
            }
            // Maps each selected primary key to its row, so reference results, which are keyed by
            // scheme id, can be shown with the row's number.
            Map<Long, ListSelectedRow> selectIds = new HashMap<>(selectedRows.size());
            for (ListSelectedRow _row : selectedRows) {
                selectIds.put((Long) _row.getPrimaryKeyValue(), _row);
            }
            // If any selected scheme is referenced, the whole delete is cancelled. For each such
            // scheme, every referencing entry's strings are joined with "-" and those entries with
            // ",". For example, with two referencing entries {"A","B"} and {"C"}, the message
            // shows "A-B,C" for that scheme number.
            Map<Long, Map<Long, String[]>> refMapIds = DataIntegrationMapService.getInstance().getMapRefId(selectIds.keySet());
            if (!refMapIds.isEmpty()) {
                List<String> mapList = new LinkedList<>();
                List<String> schemeList = new LinkedList<>();
                for (Map.Entry<Long, Map<Long, String[]>> entry : refMapIds.entrySet()) {
                    ListSelectedRow row = selectIds.get(entry.getKey());
                    if (row != null) {
                        schemeList.clear();
                        for (String[] _str : entry.getValue().values()) {
                            schemeList.add(StringUtils.join(_str, '-'));
                        }
                        mapList.add(ResManager.loadResFormat("数据集成成员映射方案(%1)被数据采集或者输出方案(%2)引用",
                                "MbgDataIntegrationMapDeleteValidator_0", "epm-eb-opplugin",
                                new Object[] {row.getNumber(), StringUtils.join(schemeList, ',')}));
                    }
                }
                getView().showTipNotification(StringUtils.join(mapList, ','));
                break;
            }
            getView().showConfirm(ResManager.loadKDString("确认删除?", "DataIntegrationMapListPlugin_8", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del_data", this));
        default:
            break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		if (MessageBoxResult.Yes != event.getResult()) {
			return;
		}
		String callBackId = event.getCallBackId();
		if ("del_data".equals(callBackId)) {
            this.deleteDimensionMap();
            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DataSetListPlugin_6", "epm-eb-formplugin", new Object[]{}));
		} else if ("delete_comfirm".equals(callBackId)) {
			Map<String, Object> focusNode = this.getFocusNode();
			Object id = focusNode.get("id");
            QFilter ctIdQf = new QFilter("modelid", "=", this.getModelId());
            ctIdQf.and(new QFilter("id", "in", Long.valueOf(id.toString())));
            DeleteServiceHelper.delete("eb_integration_mapcat", ctIdQf.toArray());
            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DataSetListPlugin_6", "epm-eb-formplugin", new Object[]{}));
            this.refreshTree(this.getModelId());
        }
	}

	/**
	 * The delete filter combines the model, the focused category and the selected ids. This means
	 * selected ids outside the focused category are not removed. The member-quote records are then
	 * deleted for all selected ids under the integration-mapping type. Finally, the cached node is
	 * clicked again and the list reloaded.
	 */
	private void deleteDimensionMap() {
		TreeView treeView= (TreeView) this.getControl("mapcattree");
		BillList billlist = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
        QFilter ctIdQf = new QFilter("modelid", "=", this.getModelId());
        ctIdQf.and(new QFilter("mapcat", "=", Convert.toLong(focusNodeId)));
        ctIdQf.and(new QFilter("id", "in", primaryKeyValues));
        DeleteServiceHelper.delete("eb_integration_map", ctIdQf.toArray());
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.Integration_Mapping.getType(), IDUtils.toLongs(primaryKeyValues)});
        this.writeLog(
                ResManager.loadKDString("删除", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]),
                ResManager.loadKDString("数据集成成员映删除成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]));
        treeView.treeNodeClick(this.getPageCache().get("parent"), this.getPageCache().get("nodeid"));
        refrushBillList();
	}

	/**
	 * Replays the click on the category stored by the last list reload, then reloads the list for
	 * the focused node.
	 */
	private void refreshBill() {
	    TreeView treeView = (TreeView) this.getControl("mapcattree");
        treeView.treeNodeClick(this.getPageCache().get("parent"), this.getPageCache().get("nodeid"));
        refrushBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (MODELID.equals(key)) {  // 体系属性值改变
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODELID);
            Long modelId = 0L;
            if (model != null) {
                modelId = model.getLong("id");
            }
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            this.refreshTree(modelId);
            this.refreshBill();
        }
    }

	/**
	 * 打开新建映射方案
	 * 
	 * @param focusNode
	 */
	private void openAddDimenMap(Map<String, Object> focusNode) {
        if (focusNode.get("id").equals("0") && focusNode.get("text").equals(ResManager
                .loadKDString("维度映射分类", "DataIntegrationMapListPlugin_2", "epm-eb-formplugin", new Object[0]))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("根节点无法新增维度映射。", "DataIntegrationMapListPlugin_10", "epm-eb-formplugin", new Object[0]));
		} else {
			Long modelid = getModelId();
			if (IDUtils.isNull(modelid)) {
                throw new KDBizException(
                        ResManager.loadKDString("请先选择体系。", "DataIntegrationMapListPlugin_0", "epm-eb-formplugin", new Object[0]));
			}
			TreeView treeView = (TreeView) this.getControl(MAPCATTREE);
			String catelogId = treeView.getTreeState().getFocusNodeId();
			if (StringUtils.isEmpty(catelogId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条维度映射分类。", "DataIntegrationMapListPlugin_11", "epm-eb-formplugin", new Object[0]));
				return;
			}
            this.getPageCache().put("treeId", focusNode.get("id").toString());
			FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_integration_map");
			formShowParameter.setShowTitle(Boolean.TRUE);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("modelid", modelid);
            formShowParameter.setCustomParam("eb_integration_mapcat", focusNode.get("id").toString());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "dimenMap"));
            formShowParameter.setCaption(ResManager.loadKDString("维度成员映射方案", "DataIntegrationMapListPlugin_12", "epm-eb-formplugin", new Object[0]));
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * A new category is allowed only when a model with id of at least 1 is selected; otherwise
	 * this throws. The focused category must also hold no schemes. Together with the delete check,
	 * this means a category holds either subcategories or schemes. The new category's parent is
	 * the focused node's id.
	 */
	private void showAddCatForm() {
		DynamicObject model = (DynamicObject) this.getModel().getValue(MODELID);
		if (model != null && model.getLong("id") >= 1) {
			Map<String, Object> focusNode = this.getFocusNode();
			String parentId = (String) focusNode.get("id");
            // 判断当前选中分类下是否有数据，如果有，则不能再新增子分类
            QFBuilder builder = new QFBuilder();
            builder.add(MODELID, "=", this.getModelId());
            builder.add("mapcat", "=", Long.valueOf(parentId));
            boolean existData = QueryServiceHelper.exists("eb_integration_map", builder.toArrays());
            if (existData) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("数据节点下不能新增分类。", "DataIntegrationMapListPlugin_13", "epm-eb-formplugin", new Object[0]));
                return;
            }

			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("eb_integration_mapcat");
			fsp.setStatus(OperationStatus.ADDNEW);
            fsp.setCustomParam("modelid", model.getLong("id"));
            fsp.setCustomParam("parentid", parentId);
            fsp.setCloseCallBack(new CloseCallBack(this, "acttion_addCat"));
            this.getView().showForm(fsp);
		} else {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择体系。", "DataIntegrationMapListPlugin_0", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 获取左边树选中的节点
	 * 
	 * @return focus node
	 */
	public Map<String, Object> getFocusNode() {
		TreeView treeView = (TreeView) this.getControl(MAPCATTREE);
		Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
		if (focusNode == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择映射分类。", "DataIntegrationMapListPlugin_14", "epm-eb-formplugin", new Object[0]));
		}
		return focusNode;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "acttion_addCat")) {
            this.refreshTree(this.getModelId());
        }
        if ("dimenMap".equals(actionId)) {
            TreeView treeView = (TreeView) this.getControl("mapcattree");
            treeView.treeNodeClick(this.getPageCache().get("parent"), this.getPageCache().get("nodeid"));
            refrushBillList();
        }
        if (ACTTION_ADD_CAT.equals(actionId)) {
            this.refreshTree(this.getModelId());
            TreeView treeView = (TreeView) this.getControl(MAPCATTREE);
            treeView.treeNodeClick(this.getPageCache().get("parent"), this.getPageCache().get("nodeid"));
            refrushBillList();
        }
	}

	/**
	 * 获取当前体系ID
	 * 
	 * @return 当前体系ID
	 */
	@Override
	public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODELID);
		if (model != null) {
			return model.getLong("id");
		}
		return 0L;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (key.equals(MODELID)) {
			PluginUtils.setModelFilter(e, this.getView());
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			NewF7Utils.dealSelectRows(showParameter,e);
		}
	}

}
