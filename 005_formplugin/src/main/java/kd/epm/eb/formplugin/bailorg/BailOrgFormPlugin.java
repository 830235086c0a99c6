/*
 * Maintains, for one budget model, which administrative organisations each budget organisation
 * (entity member) delegates to, and which of them is the default. Choosing a model clears the page
 * cache, loads every entity's relations into it as one serialized map, and builds an org-view
 * tree; clicking a view fills a lazily expanded entity tree entry, and clicking an entity row
 * shows its delegated orgs in the bail-org entry. F7 selection, default toggling, row deletion,
 * import and auto-delegation by number each rewrite that cached map and raise a dirty flag. Saving
 * checks the map for many-to-many conflicts and persists it in a new transaction. The tree lookups
 * need their page-cache entries to have been written first, or they throw.
 */
package kd.epm.eb.formplugin.bailorg;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bailorg.graph.ForwardLine;
import kd.epm.eb.business.bailorg.graph.GraphHouse;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.CellStyle;

/**
 * Implements the row-click, lazy-load, F7 and tree-click listeners itself. Page state lives in the
 * page cache rather than in instance fields, apart from the sign flag used by
 * defaultBailOrgChange.
 */
public class BailOrgFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
        TreeNodeQueryListener, BeforeF7SelectListener, AfterF7SelectListener, TreeNodeClickListener {


    //体系
    public static final String MODEL = "model";
    //保存
    public static final String BTN_SAVE = "btn_save";
    //查询
    public static final String BTN_QUERY = "btn_query";
    //引入
    public static final String BTN_IMPORT = "btn_import";
    //导出
    public static final String BTN_EXPORT = "btn_export";
    //按编码自动委托
    public static final String BTN_BAIL_BY_NUMBER = "btn_bailbynumber";
    //新增行
    public static final String BTN_ADD_ROW = "btn_addrow";
    //退出
    public static final String BTN_EXIT = "btn_exit";

    //搜索
    public static final String SEARCH = "search";
    /**
     * Keys of the previous/next buttons beside the org-view search box, handled in click.
     */
    public static final String SEARCH_BEFORE = "searchbefore";
    public static final String SEARCH_NEXT = "searchnext";


    //组织视图树
    public static final String ORG_VIEW_TREE = "orgviewtree";
    //预算组织成员树
    public static final String ENTITY_TREE_ENTRY = "entity_entry";
    //委托行政组织分录
    public static final String BAIL_ORG_ENTRY = "bailorg_entry";


    //组织视图缓存树
    public static final String CACHE_ORG_VIEW_TREE = "cache_org_view_tree";
    //预算组织缓存树
    public static final String CACHE_ORG_TREE = "cache_org_tree";
    //所有预算组织委托信息
    public static final String CACHE_ENTITY_BAIL_ORG = "cache_entity_bail_org";
    //是否有数据改变
    public static final String CACHE_DATA_CHANGED = "cache_data_changed";


    //委托组织选择回调
    public static final String BAIL_ORG_SEL_CALL_BACK = "bail_org_call_back";
    //导入委托组织回调
    public static final String BAIL_ORG_IMPORT_CALL_BACK = "bail_org_import_back";
    //手动退出回调
    public static final String BEFORE_EXIT_BACK = "before_exit_back";


    //一个预算组织最多委托组织数
    public static final int MAX_COUNT_BAIL_ORG = 1000;


    /**
     * Service and utility objects used to load, build, export and save relations. Per-page data is
     * kept in the page cache, not here.
     */
    BailOrgService bailOrgService = BailOrgService.getInstance();
    BailOrgUtil bailOrgUtil = BailOrgUtil.getInstance();
    private static final Log log = LogFactory.getLog(BailOrgFormPlugin.class);


    /**
     * Runs the view-permission check before the form opens, so a cancelled open never reaches
     * initialize or the data load.
     */
    @Override
    public void ebPreOpen(PreOpenFormEventArgs e) {
        super.ebPreOpen(e);
        checkViewPerm(e);
    }


    /**
     * The model id comes from the custom parameter "model" of the show parameter, and the app id
     * is resolved through the app metadata cache.
     */
    private void checkViewPerm(PreOpenFormEventArgs e) {
        Long userId = getUserId();
        Long modelId = IDUtils.toLong(e.getFormShowParameter().getCustomParam(MODEL));
        // checkItemPermission returns 0 when the user lacks this item permission; any other result
        // lets the form open.
        int permResult = checkItemPermission(userId, modelId,
                AppMetadataCache.getAppInfo(e.getFormShowParameter().getAppId()).getId(),
                e.getFormShowParameter().getFormId(), "47150e89000000ac");
        //无权限
        if (permResult == 0) {
            // Holding root permission on the model overrides a missing item permission.
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                return;
            }
            // Cancelling the pre-open event stops the form from opening and shows the message
            // instead.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您没有委托组织维护的查看权限！", "BailOrgQueryFormPlugin_8", "epm-eb-formplugin"));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The entity tree is a TreeEntryGrid whose child rows are only inserted when a node is
        // expanded, through queryTreeNodeChildren.
        TreeEntryGrid memberTree = (TreeEntryGrid) getControl(ENTITY_TREE_ENTRY);
        //监听树点击展开
        memberTree.addTreeNodeQueryListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // beforeF7Select blocks switching models while changes are unsaved and filters the list;
        // afterF7Select reloads the page for the chosen model.
        BasedataEdit model = this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        model.addAfterF7SelectListener(this);

        //监听菜单点击
        addItemClickListeners("toolbarap", "advcontoolbarap", "advcontoolbarap1");
        //监听搜索
        addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);

        // Enter in the search box searches the cached org-view tree.
        addOrgViewTreeSearchListener();
        //监听树节点点击
        addTreeNodeClickListener(this, ORG_VIEW_TREE);
        //监听树Entry 点击
        EntryGrid entityTreeEntry = this.getControl(ENTITY_TREE_ENTRY);
        // Row clicks on the entity tree drive what the bail-org entry shows.
        entityTreeEntry.addRowClickListener(this);

    }

    /**
     * 组织视图树 搜索
     */
    private void addOrgViewTreeSearchListener() {
        Search search = getView().getControl(SEARCH);
        search.addEnterListener(event -> {
            // An empty or null search text only shows a tip; no search runs.
            if (event.getText() == null || "".equals(event.getText())) {
                getView().showTipNotification(ResManager.loadKDString("请输入名称后按回车键。", "BailOrgFormPlugin_1", "epm-eb-formplugin"));
                return;
            }
            // The lower-cased, trimmed text is searched against the tree JSON stored under
            // CACHE_ORG_VIEW_TREE, so loadOrgViewTree must have run first.
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(ORG_VIEW_TREE, CACHE_ORG_VIEW_TREE));
            TreeView viewTree = this.getControl(ORG_VIEW_TREE);
            // Re-raises a tree click for whichever node the search focused, so the entity tree
            // follows the search result.
            this.treeNodeClick(new TreeNodeEvent(viewTree, null, viewTree.getTreeState().getFocusNodeId()));
        });
    }

    /**
     * initModel must run before loadPageData, because loadPageData relies on getModelId, which
     * reads the page-cache value that initModel writes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化体系
        initModel();
        //加载数据
        loadPageData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When AdjustUtil.isEBModel is true for the current model, the left panel holding the
        // org-view tree is hidden.
        if (AdjustUtil.isEBModel(getModelId())) {
            SplitContainer control = getControl("splitcontainerap");
            control.hidePanel(SplitDirection.left, true);
        }

    }

    /**
     * 查询并缓存所有预算行政关联数据
     */
    private void initCacheAllEntityBailOrgRelation() {
        // Fetches the relations of the whole model from the service, keyed by entity number, and
        // replaces the cached map with them.
        Map<String, BailOrgRelation> modelBailOrgRelation = bailOrgService.getModelBailOrgRelation(getModelId(), null);
        cacheEntityBailOrgRelation(modelBailOrgRelation);
    }

    /**
     * getModelId may resolve the id from the field or the custom parameter; writing it to the page
     * cache pins it, so later calls take the cached value first.
     */
    private void initModel() {
        Long modelId = getModelId();
        getPageCache().put(MODEL, String.valueOf(modelId));
        this.getModel().setValue(MODEL, modelId);
    }

    /**
     * Clears the three data caches so nothing from a previously chosen model survives. The
     * org-view tree is built after the relation cache, and its first node click reloads the entity
     * tree.
     */
    private void loadPageData() {
        //清空所有缓存
        getPageCache().remove(CACHE_ENTITY_BAIL_ORG);
        getPageCache().remove(CACHE_ORG_VIEW_TREE);
        getPageCache().remove(CACHE_ORG_TREE);
        // With no model the caches stay empty. A later tree lookup through getTreeNodeFromCache
        // then throws its page-expired error.
        if (IDUtils.isEmptyLong(getModelId())) {
            return;
        }
        //初始化委托行政组织缓存
        initCacheAllEntityBailOrgRelation();
        //加载组织视图树
        loadOrgViewTree();
        // Freshly loaded data counts as unchanged, so exit and model switch are no longer blocked.
        setDataChanged(false);
    }


    /**
     * 加载组织视图树
     */
    private void loadOrgViewTree() {
        IModelCacheHelper modelCache = getModelCache();
        Long modelId = modelCache.getModelobj().getId();
        Dimension dimension = modelCache.getDimension("Entity");
        // dseq is read to order siblings; parent is used to group views.
        String selectFields = "id,number,name,parent,dseq";
        List<DynamicObject> dimensionViews = DimensionServiceHelper.queryAllView(modelId, dimension.getId(), selectFields);
        // Groups every view record by its parent id string. The top-level views sit under the key
        // "0".
        Map<String, List<DynamicObject>> groupBy = dimensionViews.stream().collect(Collectors.groupingBy(e -> e.getString("parent")));

        for (List<DynamicObject> value : groupBy.values()) {
            // Sorts each sibling list by ascending dseq. For example, dseq 3 against 5 gives a
            // difference of -2, compare returns -1, and the first record is placed first.
            value.sort((o1, o2) -> {
                int o1seq = o1.getInt("dseq");
                int o2seq = o2.getInt("dseq");
                int seq = o1seq - o2seq;
                return Integer.compare(seq, 0);
            });
        }
        // A disabled root with the fixed id "root" holds all views. The base view node uses id "0"
        // and long number "E001", which later serve as the view number for entity loading and
        // view-id lookup.
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("组织视图", "BailOrgFormPlugin_2", "epm-eb-formplugin"));
        root.setDisabled(true);
        TreeNode baseViewNode = new TreeNode("root", "0", ResManager.loadKDString("基准组织视图", "BailOrgFormPlugin_3", "epm-eb-formplugin"));
        baseViewNode.setLongNumber("E001");
        // The base view is added before buildTree appends the other views, so it is the root's
        // first child.
        root.addChild(baseViewNode);
        buildTree(groupBy, root, modelId, dimension.getId());
        // The tree is cached before the node click below, because loadOrgTreeEntry resolves the
        // focused node from this cache.
        putTreeNodeToCache(root, true);
        TreeView orgViewTree = this.getControl(ORG_VIEW_TREE);
        orgViewTree.deleteAllNodes();
        orgViewTree.addNode(root);
        orgViewTree.expand("root");
        //选中第一个组织视图节点
        TreeNode firstChildNode = root.getChildren().get(0);
        orgViewTree.focusNode(firstChildNode);
        this.treeNodeClick(new TreeNodeEvent(orgViewTree, "root", firstChildNode.getId()));
    }


    /**
     * Builds only two levels from the grouped records: each view whose parent is "0", plus its
     * direct children. It then attaches the children of the base dimension view under node "0".
     */
    private void buildTree(Map<String, List<DynamicObject>> groupBy, TreeNode node, Long modelId, Long dimensionId) {
        List<DynamicObject> objects = groupBy.get("0");
        if (objects != null) {
            for (DynamicObject object : objects) {
                String id = object.getString("id");
                TreeNode child = new TreeNode("0", id, object.getString("name"));
                child.setLongNumber(object.getString("number"));
                // The view's own id is used as the parent key to find its direct children; deeper
                // descendants are not added.
                List<DynamicObject> dynamicObjects = groupBy.get(id);
                if (dynamicObjects != null) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        TreeNode childLower = new TreeNode(id, dynamicObject.getString("id"), dynamicObject.getString("name"));
                        childLower.setLongNumber(dynamicObject.getString("number"));
                        childLower.setIsOpened(true);
                        child.addChild(childLower);
                    }
                }
                child.setIsOpened(true);
                node.addChild(child);
            }
        }
        //基准组织视图
        QFilter qfModel = new QFilter("model", "=", modelId);
        QFilter qfDimension = new QFilter("dimension", "=", dimensionId);
        QFilter qfSource = new QFilter("source", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id", new QFilter[]{qfModel, qfDimension, qfSource});
        if (query != null && query.size() > 0) {
            String id = query.get(0).getString("id");
            if (groupBy.get(id) != null) {
                List<DynamicObject> dynamicObjects = groupBy.get(id);
                // Finds the base view node with id "0", which loadOrgViewTree adds before calling
                // this method, and hangs the base view's members under it.
                TreeNode baseView = node.getTreeNode("0", 20);
                for (DynamicObject object : dynamicObjects) {
                    TreeNode child = new TreeNode("0", object.getString("id"), object.getString("name"));
                    child.setLongNumber(object.getString("number"));
                    baseView.addChild(child);
                }
                baseView.setIsOpened(true);
            }
        }
    }


    /**
     * 树节点点击
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Also called directly by the load, search and button code with hand-built events. Only
        // events from the org-view tree reload the entity tree.
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if (ORG_VIEW_TREE.equals(sourceKey)) {
            //加载预算组织树
            loadOrgTreeEntry();
        }
    }

    /**
     * 加载预算组织分录
     */
    private void loadOrgTreeEntry() {
        // Drops the remembered entity selection, so the lazy loader does not reselect a number
        // from the previously shown view.
        getPageCache().remove("curSelRowEntityNumber");
        TreeNode curSelViewNode = getCurSelViewNode();
        if (curSelViewNode == null) {
            return;
        }
        // Builds the entity member tree for the focused view's long number and caches it, so later
        // expansions can read child nodes without a new query.
        TreeNode orgTree = bailOrgService.buildEntityMemberTree(getModelId(), curSelViewNode.getLongNumber(), true, null);
        putTreeNodeToCache(orgTree, false);
        // Both entries are cleared. The bail-org entry shows one entity's relations, and after a
        // reload no entity is selected.
        this.getModel().deleteEntryData(ENTITY_TREE_ENTRY);
        //清空委托行政组织分录
        this.getModel().deleteEntryData(BAIL_ORG_ENTRY);
        // A root without a number or name leaves the entity tree empty.
        if (StringUtils.isEmpty(orgTree.getLongNumber()) || StringUtils.isEmpty(orgTree.getText())) {
            return;
        }
        // The root becomes row 0. Its children are inserted after row 0 and expanded at once,
        // while deeper levels wait for queryTreeNodeChildren.
        int newEntryRow = this.getModel().createNewEntryRow(ENTITY_TREE_ENTRY);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTITY_TREE_ENTRY, newEntryRow);
        fillEntityTreeEntry(orgTree, rowEntity);
        if (CollectionUtils.isEmpty(orgTree.getChildren())) {
            this.getView().updateView(ENTITY_TREE_ENTRY);
        } else {
            TreeEntryGrid entryGrid = getControl(ENTITY_TREE_ENTRY);
            //加载并展开根节点的子节点
            if (CollectionUtils.isNotEmpty(orgTree.getChildren())) {
                loadCurEntityChildRows(0);
                entryGrid.expandOne(0);
            }
        }
    }

    /**
     * 组织树节点填充分录
     *
     * @param treeNode 树节点
     * @param rowEntity 分录
     */
    private void fillEntityTreeEntry(TreeNode treeNode, DynamicObject rowEntity) {
        // Copies id, long number and name into the row. isgroupnode is set only for nodes with
        // children, and leaves keep the field's default value.
        rowEntity.set("entityid", treeNode.getId());
        rowEntity.set("entitynumber", treeNode.getLongNumber());
        rowEntity.set("entityname", treeNode.getText());
        if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            rowEntity.set("isgroupnode", true);
        }
    }


    /**
     * 组织树懒加载事件
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // rowKey is the index of the row being expanded; its children are inserted right after it.
        int rowKey = evt.getRowKey();
        //在预算组织树中加载子节点
        this.loadCurEntityChildRows(rowKey);
    }

    /**
     * 加载树当前选择节点的孩子
     *
     * @param rowKey 当前节点所在的行
     */
    private void loadCurEntityChildRows(int rowKey) {
        // Looks the expanded row's entity id up in the cached entity tree. When it is not found,
        // nothing is inserted and the reselect step is skipped.
        TreeNode treeNode = this.getTreeNodeFromCache(false);
        String entityId = (String) getModel().getValue("entityid", rowKey);
        TreeNode curEntityNode = treeNode.getTreeNode(entityId, 20);
        if (curEntityNode == null) {
            return;
        }
        List<TreeNode> children = curEntityNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            //开始批量更新
            this.getModel().beginInit();
            //指定行后新加行
            int[] index = this.getModel().batchInsertEntryRow(ENTITY_TREE_ENTRY, rowKey, children.size());
            int i = 0;
            for (TreeNode child : children) {
                // batchInsertEntryRow returns the new row indices in insertion order, so index[i]
                // pairs with the i-th child.
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTITY_TREE_ENTRY, index[i]);
                this.fillEntityTreeEntry(child, rowEntity);
                i++;
            }
            getModel().endInit();
            this.getView().updateView(ENTITY_TREE_ENTRY);
        }
        // Reselects the row whose number was remembered by entryRowClick, since inserting rows can
        // move the selection. seq is 1-based, so seq 5 selects row index 4.
        TreeEntryGrid entryGrid = this.getControl(ENTITY_TREE_ENTRY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_TREE_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            String cacheSelRowEntityNumber = this.getCacheSelRowEntityNumber();
            for (DynamicObject object : entryEntity) {
                if (StringUtils.equals(object.getString("entitynumber"), cacheSelRowEntityNumber)) {
                    entryGrid.selectRows(object.getInt("seq") - 1);
                    return;
                }
            }
        }
    }

    /**
     * 预算组织分录行点击
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The number is cached for reselection after lazy loads. loadCurEntityBailOrg reads the
        // live grid selection itself.
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if (controlKey.equals(ENTITY_TREE_ENTRY)) {
            //缓存当前预算组织分录当前选择的编码
            this.cacheCurSelRowEntityNumber();
            this.loadCurEntityBailOrg();
        }
    }

    /**
     * 缓存当前预算组织分录当前选择的编码
     */
    private void cacheCurSelRowEntityNumber() {
        // Stores null when the grid does not have exactly one selected row.
        getPageCache().put("curSelRowEntityNumber", getCurSelEntityNumber());
    }

    /**
     * 获取缓存的当前预算组织分录选择的编码
     */
    private String getCacheSelRowEntityNumber() {
        return getPageCache().get("curSelRowEntityNumber");
    }

    /**
     * 加载当前预算组织的委托行政组织
     */
    private void loadCurEntityBailOrg() {
        // Rebuilds the bail-org entry from the cached map for the selected entity. It runs inside
        // beginInit, so setting "default" here does not trigger defaultBailOrgChange.
        BailOrgRelation bailOrgRelation = getCurEntityBailOrgRelation();
        this.getModel().beginInit();
        this.getModel().deleteEntryData(BAIL_ORG_ENTRY);
        // No selected entity, or no delegated orgs, leaves the entry empty after the delete above.
        if (bailOrgRelation != null && bailOrgRelation.getBailOrgSize() > 0) {
            int[] index = this.getModel().batchCreateNewEntryRow(BAIL_ORG_ENTRY, bailOrgRelation.getBailOrgSize());
            int i = 0;
            List<SimpleObject> bailOrgs = bailOrgRelation.getBailOrgs();
            Long defaultBailId = bailOrgRelation.getDefaultBailId();
            for (SimpleObject bailOrg : bailOrgs) {
                DynamicObject rowEntry = this.getModel().getEntryRowEntity(BAIL_ORG_ENTRY, index[i]);
                rowEntry.set("bailorgid", bailOrg.getId());
                rowEntry.set("orgnumber", bailOrg.getNumber());
                rowEntry.set("orgname", bailOrg.getName());
                // Only the org whose id equals the relation's defaultBailId is flagged as default.
                if (bailOrg.getId().equals(defaultBailId)) {
                    rowEntry.set("default", true);
                }
                i++;
            }
        }
        this.getModel().endInit();
        this.getView().updateView(BAIL_ORG_ENTRY);
    }


    /**
     * 菜单点击前事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Exit is intercepted only while the dirty flag is set; without changes the click proceeds
        // normally.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_EXIT.equals(itemKey) && getDataChanged()) {
            evt.setCancel(true);
            checkBeforeExit();
        }
    }

    /**
     * 检测退出弹窗
     */
    private void checkBeforeExit() {
        // The confirm relabels two buttons through btnNames. The user's answer arrives in
        // confirmCallBack under BEFORE_EXIT_BACK.
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。",
                "BailOrgFormPlugin_13", "epm-eb-formplugin");
        Map<Integer, String> btnNames = new HashMap<>(2);
        String cancel = ResManager.loadKDString("返回编辑", "BailOrgFormPlugin_17", "epm-eb-formplugin");
        String sure = ResManager.loadKDString("直接退出", "BailOrgFormPlugin_18", "epm-eb-formplugin");
        btnNames.put(2, cancel);
        btnNames.put(6, sure);
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(BEFORE_EXIT_BACK), btnNames);
    }


    /**
     * 保存前检查
     */
    private boolean checkBeforeSave(Long modelId, Map<String, BailOrgRelation> allEntityBailOrgRelation) {
        // Returns true when the save must be blocked. A null or empty map is not checked, so the
        // save still goes ahead with it.
        if (allEntityBailOrgRelation == null || allEntityBailOrgRelation.size() == 0) {
            return false;
        }
        // A non-empty message means a conflict was found; it is shown as an error and the save
        // stops.
        String msg = checkMoreToMore(modelId, allEntityBailOrgRelation);
        if (StringUtils.isNotEmpty(msg)) {
            //给出错误提示
            getView().showErrorNotification(msg);
            return true;
        }
        return false;


    }

    /**
     * 检查多对多的委托组织
     *
     * @param modelId 体系id
     * @param allEntityBailOrgRelation 所有预算组织委托关系
     * @return 返回错误信息
     */
    public String checkMoreToMore(Long modelId, Map<String, BailOrgRelation> allEntityBailOrgRelation) {
        // Adds one edge per delegation, from entity number to admin org id, across every entity in
        // the map, then asks GraphHouse for an edge that is part of a many-to-many pattern.
        GraphHouse<String, Long> graphHouse = new GraphHouse<>();
        for (Map.Entry<String, BailOrgRelation> entry : allEntityBailOrgRelation.entrySet()) {
            BailOrgRelation bailOrgRelation = entry.getValue();
            for (SimpleObject bailOrg : bailOrgRelation.getBailOrgs()) {
                graphHouse.addLine(bailOrgRelation.getEntityNumber(), bailOrg.getId());
            }
        }
        ForwardLine<String, Long> forwardLine = graphHouse.isExistMoreToMore();
        if (forwardLine != null) {
            // The conflicting edge's source is an entity number and its target an admin org id;
            // both are looked up only to give the message readable names.
            Object entityNumber = forwardLine.getSource();
            DynamicObject entityObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(),
                    "name", new QFilter("model", QCP.equals, modelId)
                            .and("number", QCP.equals, entityNumber).toArray());
            Object adminOrgId = forwardLine.getTarget();
            DynamicObject orgObject = QueryServiceHelper.queryOne("bos_adminorg", "name",
                    new QFilter("id", QCP.equals, adminOrgId).toArray());
            // When a lookup finds nothing, the raw entity number or org id is shown instead of a
            // name.
            Object entityName = entityObject != null ? entityObject.getString("name") : entityNumber;
            Object orgName = orgObject != null ? orgObject.getString("name") : adminOrgId;
            return ResManager.loadResFormat("【%1】预算组织和【%2】行政组织同时存在多个委托关系，请修改。", "", "",
                    entityName, orgName);
        }
        // An empty string means no conflict was found.
        return "";
    }

    /**
     * 菜单点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar items. The boolean that saveData returns is ignored here.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SAVE:
                saveData();
                break;
            case BTN_QUERY:
                queryBailInfo();
                break;
            case BTN_IMPORT:
                importData();
                break;
            case BTN_EXPORT:
                exportData();
                break;
            case BTN_ADD_ROW:
                addBailOrgClick();
                break;
            case BTN_BAIL_BY_NUMBER:
                autoBailByNumber();
                break;
            default:
                break;
        }
    }


    /**
     * 查询已委托组织信息
     */
    private void queryBailInfo() {
        // Opens the read-only query form in a new main tab, passing the model id and the current
        // view id, which is 0 when none resolves.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_bailorg_query");
        showParameter.setCustomParam(MODEL, getModelId());
        showParameter.setCustomParam("orgview", getCueSelOrgViewId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }


    /**
     * 获取当前选择组织视图 的id
     */
    private Long getCueSelOrgViewId() {
        // Maps the focused view node to its eb_dimensionview id by matching the model and the
        // node's long number. It returns 0L when no node is focused or no record matches.
        TreeNode orgViewNode = this.getCurSelViewNode();
        if (orgViewNode == null) {
            return 0L;
        }
        DynamicObject query = QueryServiceHelper.queryOne("eb_dimensionview", "id",
                new QFilter("model", QCP.equals, getModelId())
                        .and("number", QCP.equals, orgViewNode.getLongNumber()).toArray());
        if (query != null) {
            return query.getLong("id");
        }

        return 0L;
    }

    /**
     * 获取组织视图树当前选择的节点
     */
    private TreeNode getCurSelViewNode() {
        // Uses the tree state's focus id. getTreeNodeFromCache throws when the view tree was never
        // cached, and the result is null when the focus id is not in the cached tree.
        TreeView control = this.getControl(ORG_VIEW_TREE);
        String focusNodeId = control.getTreeState().getFocusNodeId();
        TreeNode treeNodeFromCache = this.getTreeNodeFromCache(true);
        return treeNodeFromCache.getTreeNode(focusNodeId, 20);
    }


    /**
     * 导入数据
     */
    private void importData() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        //模态弹窗
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(MODEL, getModelId());
        showParameter.setCaption(ResManager.loadKDString("委托组织引入", "BailOrgFormPlugin_4", "epm-eb-formplugin"));
        // Reuses the generic import form: its configured plugins are cleared and the bail-org
        // import plugin added. The result comes back in closedCallBack under
        // BAIL_ORG_IMPORT_CALL_BACK.
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        //移除原插件
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.bailorg.BailOrgImportFormPlugin");
        CloseCallBack callBack = new CloseCallBack(this, BAIL_ORG_IMPORT_CALL_BACK);
        showParameter.setCloseCallBack(callBack);
        getView().showForm(showParameter);
    }

    /**
     * 导出数据
     */
    private void exportData() {
        // Relations are fetched from the service here rather than from the page-cache map, so
        // pending edits held in the page cache are not consulted.
        Map<String, BailOrgRelation> allEntityBailOrgRelation = bailOrgService.getModelBailOrgRelation(getModelId(), null);
        TreeNode curOrgViewNode = getCurSelViewNode();
        if (curOrgViewNode == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "BailOrgFormPlugin_5", "epm-eb-formplugin"));
            return;
        }
        String orgViewNumber = curOrgViewNode.getLongNumber();
        String orgViewName = curOrgViewNode.getText();
        // The export covers only the entity members of the currently focused view.
        DynamicObjectCollection viewEntityMembers = bailOrgService.getEntityMemberObjects(getModelId(),
                "id,number,name", orgViewNumber, true, null);
        // Fills the classpath template, adjusts its title row, writes one row per entity and
        // appends a sheet describing the model's org views.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("bailorg/bailOrgRelation.xlsx");
        bailOrgUtil.modifyTitleRow(excelWriter, false);
        handleExportData(excelWriter, allEntityBailOrgRelation, viewEntityMembers, orgViewNumber, orgViewName);
        //附加当前模型的组织视图数据
        bailOrgUtil.addOrgViewInfoSheet(excelWriter, getModelId());
        String opName = ResManager.loadKDString("导出委托组织", "BailOrgFormPlugin_25", "epm-eb-formplugin");
        String opDesc = ResManager.loadKDString("导出委托组织成功", "BailOrgFormPlugin_26", "epm-eb-formplugin");
        writeLog(opName, opDesc);
        // The file name carries the current date in yyyyMMdd form; the download is started by a
        // client "download" action with the writer's URL.
        String fileName = ResManager.loadResFormat("委托关系导出数据%1.xlsx", "BailOrgFormPlugin_6", "epm-eb-formplugin",
                DateFormatUtils.format(new Date(), "yyyyMMdd"));
        String url = excelWriter.getDownloadUrl(fileName);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", url);
    }


    /**
     * 处理导出数据
     *
     * @param excelWriter 写入器
     * @param allEntityBailOrgRelation 所有预算组织委托组织关系
     * @param viewEntityMembers 当前组织视图中的预算组织
     * @param viewNumber 当前组织视图number
     * @param viewName 当前组织视图名称
     */
    private void handleExportData(BgExcelWriter excelWriter, Map<String, BailOrgRelation> allEntityBailOrgRelation,
                                  DynamicObjectCollection viewEntityMembers, String viewNumber, String viewName) {
        // Writing starts at position (4, 0) of the template sheet.
        excelWriter.setStarPosition(4, 0);
        CellStyle cellStyle = excelWriter.getWorkbook().createCellStyle();
        cellStyle.setDataFormat(excelWriter.getWorkbook().createDataFormat().getFormat("@"));
        for (DynamicObject object : viewEntityMembers) {
            String entityNumber = object.getString("number");
            // The member numbered "Entity" is skipped; addBailOrgClick likewise refuses to
            // delegate it.
            if ("Entity".equals(entityNumber)) {
                continue;
            }
            String entityName = object.getString("name");
            BailOrgRelation bailOrgRelation = allEntityBailOrgRelation.get(entityNumber);
            // An entity with no relation is still exported, with empty org number and name
            // columns.
            excelWriter.createRow(viewNumber, viewName, entityNumber, entityName,
                    bailOrgRelation != null ? bailOrgRelation.getBailOrgNumbers() : "",
                    bailOrgRelation != null ? bailOrgRelation.getBailOrgNames() : ""
            );
        }
    }


    /**
     * 保存数据
     */
    private boolean saveData() {
        // Saves the whole cached map, not just the entity on screen. It returns false when
        // validation blocks the save.
        Long modelId = getModelId();
        Map<String, BailOrgRelation> allEntityBailOrgRelation = getAllEntityBailOrgRelation();
        if (checkBeforeSave(modelId, allEntityBailOrgRelation)) {
            return false;
        }
        // The save runs in a new transaction. Any exception marks it for rollback, is logged, and
        // is re-thrown as a generic save-failed business exception, so the success steps below are
        // skipped.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                bailOrgService.saveBailOrgRelation(modelId, allEntityBailOrgRelation);
            } catch (Exception e) {
                tx.markRollback();
                log.error("saveBailOrgRelation error ： " + e);
                throw new KDBizException(ResManager.loadKDString("保存失败。", "BailOrgFormPlugin_7", "epm-eb-formplugin"));
            }
        }
        String opName = ResManager.loadKDString("保存委托组织", "BailOrgFormPlugin_23", "epm-eb-formplugin");
        String opDesc = ResManager.loadKDString("保存委托组织成功", "BailOrgFormPlugin_24", "epm-eb-formplugin");
        writeLog(opName, opDesc);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BailOrgFormPlugin_8", "epm-eb-formplugin"));
        // Clearing the dirty flag re-enables exit and model switching without a prompt.
        setDataChanged(false);
        return true;
    }


    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        switch (sourceKey) {
            case SEARCH_BEFORE:
            case SEARCH_NEXT:
                // The previous button maps to LEFT and the next button to RIGHT; TreeSearchUtil
                // moves the focus among the matches of the last search in the cached view tree.
                TreeSearchUtil.SearchBtnStatus searchBtnStatus = SEARCH_BEFORE.equals(sourceKey) ? TreeSearchUtil.SearchBtnStatus.LEFT : TreeSearchUtil.SearchBtnStatus.RIGHT;
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(ORG_VIEW_TREE, CACHE_ORG_VIEW_TREE, searchBtnStatus));
                TreeView viewTree = this.getControl(ORG_VIEW_TREE);
                // The entity tree is then reloaded for the newly focused view.
                this.treeNodeClick(new TreeNodeEvent(viewTree, null, viewTree.getTreeState().getFocusNodeId()));
                break;
            default:
                break;
        }
    }


    /**
     * 按编码自动委托
     */
    private void autoBailByNumber() {
        // Without a model or a focused view it only shows a tip.
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BailOrgFormPlugin_9", "epm-eb-formplugin"));
            return;
        }
        TreeNode curSelViewNode = getCurSelViewNode();
        if (curSelViewNode == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "BailOrgFormPlugin_5", "epm-eb-formplugin"));
            return;
        }
        //基准组织视图中的预算组织编码
        List<String> entityNumbers = bailOrgService.getBaseViewEntityMemberContainAnalyse(modelId, true, null);
        Map<String, Long> numberToIdMap = bailOrgService.getEntityBaseViewMemberId(modelId, entityNumbers);
        // Maps entity number to an admin org, and entity number to its base-view member id, used
        // for the entity id of each new relation.
        Map<String, SimpleObject> adminOrgInfoMap = bailOrgService.getAdminOrgInfoMap(entityNumbers);

        List<String> autoBailEntities = new ArrayList<>(16);
        // Works on the cached map, so unsaved edits are kept and extended.
        Map<String, BailOrgRelation> allEntityBailOrgRelation = getAllEntityBailOrgRelation();
        //自动委托分录
        for (Map.Entry<String, SimpleObject> entry : adminOrgInfoMap.entrySet()) {
            String entityNumber = entry.getKey();
            //如果委托映射中存在预算组织 跳过
            if (allEntityBailOrgRelation.containsKey(entityNumber)) {
                continue;
            }
            SimpleObject adminOrg = entry.getValue();
            BailOrgRelation bailOrgRelation = new BailOrgRelation();
            bailOrgRelation.setEntityId(numberToIdMap.get(entityNumber));
            bailOrgRelation.setEntityNumber(entityNumber);
            // Each new relation has exactly one org, which is also its default.
            bailOrgRelation.addBailOrg(entry.getValue());
            bailOrgRelation.setDefaultBailId(adminOrg.getId());
            allEntityBailOrgRelation.put(entityNumber, bailOrgRelation);
            autoBailEntities.add(entityNumber);
        }
        //缓存
        cacheEntityBailOrgRelation(allEntityBailOrgRelation);
        if (autoBailEntities.size() > 0) {
            getView().showMessage(ResManager.loadResFormat("按编码自动委托组织成功，已按编码自动委托%1个预算组织,%2。",
                    "BailOrgFormPlugin_10", "epm-eb-formplugin", autoBailEntities.size(),
                    SerializationUtils.toJsonString(autoBailEntities)));
            //重新加载当前的预算组织
            loadCurEntityBailOrg();
            //数据发生变更
            setDataChanged(true);
            log.info("autoBailByNumber :" + SerializationUtils.toJsonString(autoBailEntities));
        } else {
            getView().showTipNotification(ResManager.loadKDString("当前体系没有可以按编码自动委托的预算组织。",
                    "BailOrgFormPlugin_11", "epm-eb-formplugin"));
        }
    }


    /**
     * 新增行组织点击
     */
    private void addBailOrgClick() {
        // Requires exactly one selected entity row other than the "Entity" root member.
        String curSelEntityNumber = getCurSelEntityNumber();
        if (curSelEntityNumber == null || "Entity".equals(curSelEntityNumber)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择委托预算组织。", "BailOrgFormPlugin_12", "epm-eb-formplugin"));
            return;
        }
        // Opens a multi-select list of admin orgs with the entity's current org ids preselected.
        // The choice returns through closedCallBack under BAIL_ORG_SEL_CALL_BACK.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_adminorg", true);
        BailOrgRelation bailOrgRelation = getCurEntityBailOrgRelation();
        if (bailOrgRelation != null && CollectionUtils.isNotEmpty(bailOrgRelation.getBailOrgIds())) {
            listShowParameter.setSelectedRows(bailOrgRelation.getBailOrgIds().toArray());
        }
        listShowParameter.setCloseCallBack(new CloseCallBack(this, BAIL_ORG_SEL_CALL_BACK));
        this.getView().showForm(listShowParameter);
    }


    /**
     * 缓存所有预算组织委托行政组织关系
     *
     * @param allEntityBailOrgRelation 所有预算组织委托行政组织关系
     */
    private void cacheEntityBailOrgRelation(Map<String, BailOrgRelation> allEntityBailOrgRelation) {
        // The whole map is stored in base64 form under one key, so every change rewrites all
        // entities' relations.
        getPageCache().put(CACHE_ENTITY_BAIL_ORG, SerializationUtils.serializeToBase64(allEntityBailOrgRelation));
    }

    /**
     * 从缓存获取当前预算组织的委托行政组织的关系
     */
    private BailOrgRelation getCurEntityBailOrgRelation() {
        // Returns null when no single entity is selected or the entity has no relation in the map.
        String entityNumber = getCurSelEntityNumber();
        if (entityNumber == null) {
            return null;
        }
        return getAllEntityBailOrgRelation().get(entityNumber);
    }

    /**
     * 获取当前预算组织分录中选择的编码
     */
    private String getCurSelEntityNumber() {
        // A selection count other than exactly one yields null, which callers treat as "no entity
        // selected".
        TreeEntryGrid entryGrid = this.getControl(ENTITY_TREE_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            return null;
        }
        return (String) this.getModel().getValue("entitynumber");
    }


    /**
     * 从缓存获取所有预算组织委托行政组织的关系
     */
    private Map<String, BailOrgRelation> getAllEntityBailOrgRelation() {
        // Each call returns a new deserialized map. Callers that modify it must pass it back to
        // cacheEntityBailOrgRelation, and an absent cache yields an empty map.
        String cache = getPageCache().get(CACHE_ENTITY_BAIL_ORG);
        if (cache != null) {
            return SerializationUtils.deSerializeFromBase64(cache);
        }
        return new HashMap<>(0);
    }


    /**
     * 弹窗的回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The selection callback runs only when data came back, so closing the list without
        // confirming leaves the entry as it was. The import callback checks for null itself.
        if (BAIL_ORG_SEL_CALL_BACK.equals(actionId) && evt.getReturnData() != null) {
            //委托组织选择回调
            bailOrgSelCallBack(evt);
        } else if (BAIL_ORG_IMPORT_CALL_BACK.equals(actionId)) {
            //委托组织引入成功回调
            bailOrgImportCallBack(evt);
        }

    }


    /**
     * 委托行政组织引入回调方法
     */
    @SuppressWarnings("unchecked")
    private void bailOrgImportCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        // The import form returns a base64-serialized map holding the merge mode under
        // "isAddAndUpdate" and the imported relations under "bailOrgRelation".
        Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(returnData.toString());
        Boolean isAddAndUpdate = (Boolean) dataMap.get("isAddAndUpdate");
        Map<String, BailOrgRelation> bailOrgRelationMap = (Map<String, BailOrgRelation>) dataMap.get("bailOrgRelation");

        Map<String, BailOrgRelation> allEntityBailOrgRelation = getAllEntityBailOrgRelation();
        // True merges by overwriting, false adds only new entity numbers. With E1->{A} cached and
        // E1->{B}, E2->{C} imported: true gives E1->{B}, E2->{C}, while false gives E1->{A},
        // E2->{C}.
        if (isAddAndUpdate) {
            allEntityBailOrgRelation.putAll(bailOrgRelationMap);
        } else {
            for (Map.Entry<String, BailOrgRelation> entry : bailOrgRelationMap.entrySet()) {
                String entityNumber = entry.getKey();
                BailOrgRelation bailOrgRelation = entry.getValue();
                if (allEntityBailOrgRelation.containsKey(entityNumber)) {
                    continue;
                }
                allEntityBailOrgRelation.put(entityNumber, bailOrgRelation);
            }
        }
        // Imported data is held only in the page cache until the user saves.
        setDataChanged(true);
        this.getView().showSuccessNotification(ResManager.loadKDString("引入成功，请查看并保存。",
                "BailOrgFormPlugin_19", "epm-eb-formplugin"));
        log.info("bailOrgImport:" + SerializationUtils.toJsonString(bailOrgRelationMap));
        cacheEntityBailOrgRelation(allEntityBailOrgRelation);
        // Refreshes the bail-org entry in case the selected entity was affected.
        loadCurEntityBailOrg();
    }


    /**
     * 委托行政组织选择回调
     */
    private void bailOrgSelCallBack(ClosedCallBackEvent evt) {
        // With no single selected entity the selection is dropped.
        String curSelEntityNumber = getCurSelEntityNumber();
        if (curSelEntityNumber == null) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // The entry is rebuilt from the selection inside beginInit, so setting "default" does not
        // go through defaultBailOrgChange.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(BAIL_ORG_ENTRY);
        if (CollectionUtils.isNotEmpty(returnData)) {
            // At most MAX_COUNT_BAIL_ORG rows are kept. Selecting 1200 orgs keeps the first 1000
            // in list order and shows a tip.
            if (returnData.size() > MAX_COUNT_BAIL_ORG) {
                ListSelectedRowCollection billListSelectedRowCollection =
                        new ListSelectedRowCollection();
                billListSelectedRowCollection.addAll(returnData.subList(0, MAX_COUNT_BAIL_ORG));
                returnData = billListSelectedRowCollection;
                getView().showTipNotification(ResManager.loadResFormat("受托行政组织最多选择%1个，将只取前%2个。",
                        "BailOrgFormPlugin_22", "epm-eb-formplugin", MAX_COUNT_BAIL_ORG, MAX_COUNT_BAIL_ORG));
            }
            int[] index = this.getModel().batchCreateNewEntryRow(BAIL_ORG_ENTRY, returnData.size());
            int i = 0;
            // Indexes the new rows by org id, so the previous default can be found among the new
            // selection.
            Map<Long, DynamicObject> bailOrgIdToRowObject = new HashMap<>(returnData.size());
            for (ListSelectedRow returnDatum : returnData) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(BAIL_ORG_ENTRY, index[i]);
                rowEntity.set("bailorgid", String.valueOf(returnDatum.getPrimaryKeyValue()));
                rowEntity.set("orgnumber", returnDatum.getNumber());
                rowEntity.set("orgname", returnDatum.getName());
                bailOrgIdToRowObject.put(IDUtils.toLong(returnDatum.getPrimaryKeyValue()), rowEntity);
                i++;
            }
            DynamicObject rowEntity;
            // The cache still holds the relation from before this selection, so an earlier default
            // that was reselected keeps its flag; otherwise the first row becomes default.
            BailOrgRelation curEntityBailOrgRelation = getCurEntityBailOrgRelation();
            if (curEntityBailOrgRelation != null && bailOrgIdToRowObject.containsKey(curEntityBailOrgRelation.getDefaultBailId())) {
                rowEntity = bailOrgIdToRowObject.get(curEntityBailOrgRelation.getDefaultBailId());
            } else {
                //默认选择第一个
                rowEntity = this.getModel().getEntryRowEntity(BAIL_ORG_ENTRY, index[0]);
            }
            rowEntity.set("default", true);
        }
        this.getModel().endInit();
        this.getView().updateView(BAIL_ORG_ENTRY);
        // The dirty flag is set before the entry is copied back into the cached map.
        setDataChanged(true);
        //缓存当前委托关系数据
        this.cacheCurEntityBailRelation();
    }


    /**
     * 缓存当前选择预算组织的委托行政关系
     */
    private void cacheCurEntityBailRelation() {
        // Rebuilds the selected entity's relation from the bail-org entry rows and writes it into
        // the cached map; it does nothing without a single selected entity.
        String curSelEntityNumber = getCurSelEntityNumber();
        if (curSelEntityNumber == null) {
            return;
        }
        // Resolves the entity's base-view member id for the rebuilt relation.
        Map<String, Long> numberToIdMap = bailOrgService.getEntityBaseViewMemberId(getModelId(), Sets.newHashSet(curSelEntityNumber));
        Map<String, BailOrgRelation> allEntityBailOrgRelation = getAllEntityBailOrgRelation();
        DynamicObjectCollection bailObjects = getModel().getEntryEntity("bailorg_entry");
        // An empty entry removes the entity from the map, so saving drops its delegations.
        if (CollectionUtils.isEmpty(bailObjects)) {
            allEntityBailOrgRelation.remove(curSelEntityNumber);
        } else {
            BailOrgRelation bailOrgRelation = new BailOrgRelation();
            bailOrgRelation.setEntityId(numberToIdMap.get(curSelEntityNumber));
            bailOrgRelation.setEntityNumber(curSelEntityNumber);

            for (DynamicObject bailObject : bailObjects) {
                long bailOrgId = bailObject.getLong("bailorgid");
                bailOrgRelation.addBailOrg(new SimpleObject(bailOrgId, bailObject.getString("orgname"),
                        bailObject.getString("orgnumber")));
                // If several rows were flagged, the last flagged row becomes the default id.
                if (bailObject.getBoolean("default")) {
                    //设置默认
                    bailOrgRelation.setDefaultBailId(bailOrgId);
                }
            }
            allEntityBailOrgRelation.put(curSelEntityNumber, bailOrgRelation);
        }
        cacheEntityBailOrgRelation(allEntityBailOrgRelation);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // Switching models is refused while changes are unsaved, because loadPageData would
            // discard the cached edits.
            if (getDataChanged()) {
                getView().showTipNotification(ResManager.loadKDString("当前体系存在部分信息未保存，请先保存。",
                        "BailOrgFormPlugin_16", "epm-eb-formplugin"));
                e.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // The control's existing filters are combined with ModelUtil's model filter for the F7
            // list.
            List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Control source = (Control) event.getSource();
        String sourceKey = source.getKey();
        if (MODEL.equals(sourceKey)) {
            afterModelF7Sel(event);
        }
    }

    /**
     * 选择体系后的事件
     */
    private void afterModelF7Sel(AfterF7SelectEvent event) {
        ListSelectedRowCollection listSelectedRows = event.getListSelectedRowCollection();
        // The model id is taken from the typed input value, or else from the first selected list
        // row.
        Long modelId = IDUtils.toLong(event.getInputValue());
        if (IDUtils.isEmptyLong(modelId) && CollectionUtils.isNotEmpty(listSelectedRows)) {
            modelId = IDUtils.toLong(listSelectedRows.get(0).getPrimaryKeyValue());
        }
        // No usable id restores the field to the current model, which the page cache still holds.
        if (IDUtils.isEmptyLong(modelId)) {
            this.getModel().setValue(MODEL, getModelId());
        } else {
            // The new id is cached before loadPageData, because getModelId reads the page cache
            // first.
            getPageCache().put(MODEL, String.valueOf(modelId));
            //加载页面数据
            this.loadPageData();
            //保存体系信息到用户
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }
    }

    /**
     * 确定弹窗的回调函数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the exit confirmation is handled here.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (BEFORE_EXIT_BACK.equals(callBackId)) {
            //退出前保存弹窗回调
            beforeExitConfirmBack(event.getResult());
        }
    }


    private void beforeExitConfirmBack(MessageBoxResult result) {
        // Only the Yes result closes the form; any other result keeps the user editing.
        if (MessageBoxResult.Yes == result) {
            this.getView().close();
        }
    }


    /**
     * 模型改变前的回调
     */
    private void modelChangeConfirmBack(MessageBoxResult result) {
        if (MessageBoxResult.Yes == result) {
            //执行保存方法
            if (!saveData()) {
                getModel().setValue(MODEL, getModelId());
                return;
            }
        }
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        if (model != null) {
            getPageCache().put(MODEL, model.getString("id"));
            loadPageData();
        }
    }


    /**
     * 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes of the "default" field are handled.
        String name = e.getProperty().getName();
        if ("default".equals(name)) {
            defaultBailOrgChange(e);
        }
    }

    /**
     * 运行修改change时间调用变更
     */
    private boolean sign = true;

    /**
     * 默认委托组织改变
     *
     * @param e 改变参数
     */
    private void defaultBailOrgChange(PropertyChangedArgs e) {
        // Only the first change in the set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        // This branch runs while sign is true and a checked default is being unchecked. It clears
        // sign, puts the check back, and shows a tip.
        if (sign && Boolean.TRUE.equals(changeData.getOldValue()) && Boolean.FALSE.equals(changeData.getNewValue())) {
            sign = false;
            //默认选项被取消
            this.getModel().setValue("default", true, changeData.getRowIndex());
            getView().showTipNotification(ResManager.loadKDString("预算组织关联的默认委托行政组织有且只能选择一个。",
                    "BailOrgFormPlugin_14", "epm-eb-formplugin"));
        } else {
            //非默认选项被勾选
            this.getModel().beginInit();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(BAIL_ORG_ENTRY);
            for (DynamicObject object : entryEntity) {
                // seq is 1-based while the change's row index is 0-based.
                int rowIndex = object.getInt("seq") - 1;
                if (rowIndex == changeData.getRowIndex()) {
                    continue;
                }
                //将另外一个设置为false
                this.getModel().setValue("default", false, rowIndex);
            }
            this.getModel().endInit();
            this.getView().updateView(BAIL_ORG_ENTRY);
            // Marks the page dirty and copies the new default into the cached map.
            setDataChanged(true);
            //缓存当前委托关系数据
            this.cacheCurEntityBailRelation();
        }
    }

    /**
     * 删除行号后的事件
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions from the bail-org entry are handled.
        EntryProp entryProp = e.getEntryProp();
        if (BAIL_ORG_ENTRY.equals(entryProp.getName())) {
            //删除委托行政组织分录后的事件
            afterDelBailOrg();
        }
    }

    /**
     * 删除委托组织后的事件
     */
    private void afterDelBailOrg() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(BAIL_ORG_ENTRY);
        // If rows remain and none is default, row 0 is checked. This setValue is not inside
        // beginInit, so it can reach defaultBailOrgChange.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            boolean isExistDefault = false;
            for (DynamicObject object : entryEntity) {
                if (object.getBoolean("default")) {
                    isExistDefault = true;
                }
            }
            if (!isExistDefault) {
                this.getModel().setValue("default", true, 0);
            }
        }
        setDataChanged(true);
        // Copies the remaining rows into the cached map; an emptied entry removes the entity from
        // the map.
        this.cacheCurEntityBailRelation();
    }


    /**
     * 从缓存获取树节点
     *
     * @param isOrgViewTree true：组织试图 false 预算组织树
     */
    private TreeNode getTreeNodeFromCache(boolean isOrgViewTree) {
        // Picks the org-view tree cache or the entity tree cache.
        String cache;
        if (isOrgViewTree) {
            cache = getPageCache().get(CACHE_ORG_VIEW_TREE);
        } else {
            cache = getPageCache().get(CACHE_ORG_TREE);
        }
        // A missing entry raises a page-expired business error, for example when no model was
        // loaded.
        if (cache == null) {
            throw new KDBizException(ResManager.loadKDString("页面缓存已过期，请重新打开页面。",
                    "BailOrgFormPlugin_15", "epm-eb-formplugin"));
        }
        // Trees are stored as JSON and deserialized into a new TreeNode on each call.
        return SerializationUtils.fromJsonString(cache, TreeNode.class);
    }

    /**
     * 将树节点缓存到页面
     */
    private void putTreeNodeToCache(TreeNode treeNode, boolean isOrgViewTree) {
        // Overwrites the previous tree of the same kind.
        getPageCache().put(isOrgViewTree ? CACHE_ORG_VIEW_TREE : CACHE_ORG_TREE,
                SerializationUtils.toJsonString(treeNode));
    }


    /**
     * 获取模型缓存
     */
    private IModelCacheHelper getModelCache() {
        // Gets or creates the cache helper for the current model.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * 设置数据改变状态
     */
    private void setDataChanged(boolean dataChanged) {
        // "1" marks unsaved changes and null marks none; getDataChanged compares against "1".
        getPageCache().put(CACHE_DATA_CHANGED, dataChanged ? "1" : null);
    }

    /**
     * 获取数据改变状态
     */
    private boolean getDataChanged() {
        return "1".equals(getPageCache().get(CACHE_DATA_CHANGED));
    }


    @Override
    public Long getModelId() {
        // The page cache takes precedence, then the model field, then the "model" custom form
        // parameter. The field is read first but used only when the cache is empty.
        String cache = getPageCache().get(MODEL);
        DynamicObject value = (DynamicObject) this.getModel().getValue(MODEL);
        if (StringUtils.isNotEmpty(cache)) {
            return IDUtils.toLong(getPageCache().get(MODEL));
        }
        if (value != null) {
            return value.getLong("id");
        }

        return (Long) this.getCustomFormParam(MODEL);
    }
}
