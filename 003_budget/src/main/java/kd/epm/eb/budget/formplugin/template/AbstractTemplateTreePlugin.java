/*
 * Keeps a model's template catalogs as a tree on a list form and lets the user add, edit, delete
 * and reorder catalogs. initTree queries the catalog rows for the model id in the page cache and
 * builds the tree from them. It also leaves three page-cache entries that the other handlers read:
 * focusnodeid, headnodeid and treelist, the flat node list as JSON. Button clicks open the catalog
 * form as a modal, or ask for confirmation before a delete, or swap sequence numbers with an
 * adjacent sibling; each path then rebuilds the tree. Subclasses can replace the entity names, the
 * catalog-type filter and the empty refrushBillList hook.
 */
package kd.epm.eb.budget.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.common.ebcommon.common.util.BCMTreeUtils;
import kd.epm.eb.common.ebcommon.enums.TemplateCatalogTypeEnum;
import kd.epm.eb.ebSpread.common.util.StringUtil;

/**
 * 模板分类维护插件基类
 */
public class AbstractTemplateTreePlugin extends AbstractBaseListPlugin {

    /**
     * 模板分类标示
     */
    public static final String TEMPLATECATALOG = "templatecatalog";

    /**
     * 列表控件名称
     */
    public static final String GRIDVIEW = "gridview";

    /**
     * afterCreateNewData
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree once the form's new data exists; refrushTree clears any existing nodes
        // before rebuilding.
        refrushTree();
    }


    @Override
    public void initialize() {
        super.initialize();
        // Listeners are registered after the base initialization so the controls are available.
        addListeners();
    }

    /**
     * 获取模型Key
     *
     * @return
     */
    @Override
    public String getModelSign() {
        return "modelbd";
    }

    /**
     * 初始化页面监听
     */
    protected void addListeners() {
        // baritemup, baritemdown and btn_reset are registered here but match no case in this
        // class's click switch.
        addClickListeners("btn_addnew", "btn_delete",
                "btn_modify", "btn_up", "btn_down",
                "baritemup", "baritemdown", "btn_reset");
        TreeView tview = this.getControl(TEMPLATECATALOG);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Caches the clicked node id before the list refresh, so the refresh and later
                // button clicks in click act on this node.
                getPageCache().put("focusnodeid",evt.getNodeId().toString());
                refrushBillList();
            }
        });
    }

    /**
     * 根据分类刷新列表
     */
    protected void refrushBillList(){
    }

    /**
     * 子类获取对应分类的filter
     * @return QFilter
     */
    protected QFilter getCatalogtypeQFilter() {
        // initTree ORs this filter with parent.id = 0, so the root row is still returned when a
        // subclass narrows the type.
        return TemplateCatalogTypeEnum.getTemplateCalcog();
    }

    /**
     * 子类获取对应筛选的模板id filter
     * @return QFilter
     */
    protected QFilter getTemplateIdsQFilter(QFilter filter) {
        // Returns null and ignores the given filter.
        return null;
    }

    /**
     * 模板分类初始化
     */
    protected void initTree() {
        TreeNode templatecatalog = new TreeNode();
        // Reads the previous focus before the loop below overwrites focusnodeid with the root id,
        // so the selection can be restored after a rebuild.
        String nodeid = this.getPageCache().get("focusnodeid");
        String algoKey = this.getClass().getName();
        Object modelId = this.getPageCache().get("KEY_MODEL_ID");
        String headName = "";
        List<Map<String, String>> treeList = new ArrayList<>();
        //获取模型下对应templatecatalog的目录
        String headid = "";
        // Without a model id in the cache, no query runs and the tree is a single root with empty
        // text and an id that is never set.
        if (modelId != null) {
            String entityName = getTemplateCataLogEntryEntity();
            String selectFields = "id,name,number,parent,catalogtype";
            QFilter fmodelid = new QFilter("model", "=", Long.parseLong(modelId.toString()));
            // The OR keeps the parent-0 root row alongside the rows of the requested catalog type.
            QFilter ftype = getCatalogtypeQFilter().or("parent.id","=",Long.valueOf(0));
            QFilter[] filters = new QFilter[]{fmodelid,ftype};
            String orderBys = "sequence";
            // Rows come back ordered by sequence, so siblings appear in the tree in their stored
            // order.
            DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
            if (dcs != null && dcs.size() > 0) {
                for (DynamicObject task : dcs) {
                    Map<String, String> memberMap = new HashMap<>();
                    memberMap.put("id", task.get("id").toString());
                    memberMap.put("number", (String) task.get("number"));
                    memberMap.put("name", (String) task.get("name"));
                    // The parent is stored as its id string; "0" marks the root.
                    memberMap.put("parentid", task.get("parent").toString());
                    treeList.add(memberMap);
                    //添加根成员
                    if ("0".equals(task.get("parent").toString())) {
                        headid = task.get("id").toString();
                        headName = (String) task.get("name");
                        templatecatalog.setId(headid);
                        this.getPageCache().put("focusnodeid", headid);
                        this.getPageCache().put("headnodeid", headid);
                    }
                }
            }
        }
        templatecatalog.setParentid("");
        templatecatalog.setText(headName);
        // The cached JSON list lets confirmCallBack and closedCallBack look up nodes and parents
        // without querying again.
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        // Passes the root node, the flat list and the root id to BCMTreeUtils before the node is
        // added to the view.
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);
        TreeView tree = this.getControl(TEMPLATECATALOG);
        tree.addNode(templatecatalog);
        // If the saved id is still in the rebuilt tree, it is focused and written back to the
        // cache, undoing the overwrite above. Otherwise the root is focused and the cache keeps
        // the root id.
        TreeNode fo = findFocusNodeById(nodeid, templatecatalog);
        if (fo == null) {
            fo = templatecatalog;
        } else {
            this.getPageCache().put("focusnodeid", fo.getId());
        }
        tree.focusNode(fo);
    }

    /**
     * 根据nodeid 查找树节点
     *
     * @param id
     * @param tree
     * @return
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        // Depth-first search: returns the first node whose id matches, or null for an empty id or
        // null tree.
        if (StringUtils.isEmpty(id) || null == tree) {
            return null;
        }

        if (id.equals(tree.getId())) {
            return tree;
        }

        if (tree.getChildren() != null) {
            for (TreeNode c : tree.getChildren()) {
                TreeNode fc = findFocusNodeById(id, c);
                if (fc != null) {
                    return fc;
                }
            }
        }
        return null;
    }


    /**
     * 递归收集节点下所有子节点id
     *
     * @param nodeid
     * @param treeList
     * @param allnodelist
     * @return
     */
    protected List<Long> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<Long> allnodelist) {
        // Collects only descendants, not the node itself, depth first. Example: with rows 2
        // (parent 1) and 3 (parent 2), nodeid "1" appends 2 then 3.
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(Long.parseLong(m.get("id")));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    /**
     * 按钮事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // A false result from the base class validator stops every button below.
        if (!validator()){return;}
        String nodeId = this.getPageCache().get("focusnodeid");
        if (StringUtil.isEmptyString(nodeId)) {
            // With no focused node, "0" is used, so an add creates a catalog with parent id 0.
            nodeId = "0";
        }
        switch (c.getKey().toLowerCase()) {
            case "btn_addnew": {
                newTemplateCatalog(nodeId, true);
                break;
            }
            case "btn_delete": {
                // The root id cached by initTree may not be deleted.
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractTemplateTreePlugin_0", "epm-eb-budget", new Object[0]));
                    return;
                }
                //被删分类下的模板将移动到其父模板分类上
                this.getView().showConfirm(ResManager.loadKDString("被删模板分类下的模板将会被移动到其直接上级模板分类上，是否继续删除？",
                        "AbstractTemplateTreePlugin_1", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_comfirm", this));
                break;
            }
            case "btn_modify": {
                newTemplateCatalog(nodeId, false);
                break;
            }
            case "btn_up":
            case "btn_down": {
                // Passes the lower-cased key, which is what downAndUpMember compares against.
                downAndUpMember(c.getKey().toLowerCase());
                break;
            }
        }
    }



    /**
     * 目录上移或下移
     *
     * @param key
     */
    protected void downAndUpMember(String key) {
        TreeView treeView = (TreeView) this.getView().getControl(TEMPLATECATALOG);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        if (selectNodeIds == null || selectNodeIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个模板分类。", "AbstractTemplateTreePlugin_2", "epm-eb-budget", new Object[0]));
            return;
        }
        // With several selected nodes, only the last one is moved.
        String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);

        if ("btn_up".equals(key)) {
            // Renumbers the siblings first if any has sequence 0, so the swap below works with
            // distinct values.
            checkCatelogSeq(selectedNodeId);
            moveCatelogUp(selectedNodeId);
        } else if ("btn_down".equals(key)) {
            checkCatelogSeq(selectedNodeId);
            moveCatelogDown(selectedNodeId);
        }
        // Runs for both keys after the move attempt.
        writeLog(ResManager.loadKDString("移动", "TemplateListPlugin_37", "epm-eb-formplugin"),
                ResManager.loadKDString("模板目录移动成功。", "TemplateListPlugin_38", "epm-eb-formplugin"));
    }

    /**
     * 检查目录序号
     * @param selectNodeId
     */
    protected void checkCatelogSeq(String selectNodeId) {
        // The parent is read from the database, not from the tree view.
        String parentId = queryParentId(selectNodeId,getTemplateCataLogEntryEntity());
        DealChildSeq(parentId);
    }

    /**
     * 目录上移
     *
     * @param id
     */
    protected void moveCatelogUp(String id) {
        // The blank object is only used to get the entity type name; the real row is then loaded
        // by id.
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getTemplateCataLogEntryEntity());
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        // getDSeq returns 1 when the row is not found exactly once, which lands in the "already at
        // top" branch.
        int seq = getDSeq(Long.parseLong(id),getTemplateCataLogEntryEntity());
        if (seq == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最顶层，不能上移。", "AbstractTemplateTreePlugin_3", "epm-eb-budget", new Object[0]));
        } else {
            // Finds the nearest earlier sibling: sequence below the current one, sorted
            // descending, limit 1. Example: siblings 1, 2, 3; moving 3 finds 2, and after the swap
            // the moved node has 2 and the other has 3.
            QFilter qf1 = new QFilter("sequence", "<", dyTree.getInt("sequence"));
            String parentId = queryParentId(id,getTemplateCataLogEntryEntity());
            QFilter filter = new QFilter("parent", "=", Long.parseLong(parentId));
            QFilter[] filters = new QFilter[]{qf1, filter};
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                    getTemplateCataLogEntryEntity(), "id,sequence", filters, "sequence desc", 1);
            // A sequence of 0 skips the move with no message.
            if (seq != 0) {
                if (dcs == null || dcs.size() <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最顶层，不能上移。", "AbstractTemplateTreePlugin_3", "epm-eb-budget", new Object[0]));
                } else {
                    DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
                    int seq2 = dyTree2.getInt("sequence");
                    dyTree2.set("sequence", seq);
                    dyTree.set("sequence", seq2);
                    // Both rows are saved in one call, so the swap is written together.
                    SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
                    ((TreeView) this.getControl(TEMPLATECATALOG)).deleteAllNodes();
                    // initTree refocuses from the cache, and the explicit focus below then moves
                    // the focus to the node that was moved.
                    initTree();
                    TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
                    ((TreeView) this.getControl(TEMPLATECATALOG)).focusNode(node);
                }
            }
        }
    }

    /**
     * 查询父ID
     *
     * @param id
     * @return
     */
    protected String queryParentId(String id,String entityId) {
        // Returns the parent id as a string, or "" when the id does not match exactly one row.
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", Long.parseLong(id))};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                entityId, "parent", filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        }
        return "";
    }

    /**
     * 处理子节点序列号
     */
    protected void DealChildSeq(String parentId) {
        // Siblings are read ordered by longnumber. Renumbering happens only when at least one has
        // sequence 0; then every sibling gets 1..n by its position in the loaded array.
        QFilter parent = new QFilter("parent", "=", Long.parseLong(parentId));
        QFilter[] filters = new QFilter[]{parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                getTemplateCataLogEntryEntity(), "id,sequence", filters, "longnumber");
        Map<Long, Integer> map;
        List<Long> arrayList;
        if (dcs != null && dcs.size() > 0) {
            map = new HashMap<Long, Integer>();
            arrayList = new ArrayList();
            Iterator<DynamicObject> it = dcs.iterator();
            while (it.hasNext()) {
                DynamicObject dy = it.next();
                Long id = dy.getLong("id");
                arrayList.add(id);
                // The sequence is read as a string and parsed, so the 0 check below compares
                // Integer values.
                map.put(id, Integer.valueOf(dy.getString("sequence")));
            }
            if (map.containsValue(0)) {
                DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(getTemplateCataLogEntryEntity());
                DynamicObject[] dyDealSeq = BusinessDataReader.load(arrayList.toArray(), EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()));
                for (int i = 0; i < dyDealSeq.length; i++) {
                    dyDealSeq[i].set("sequence", i + 1);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()), dyDealSeq);
            }
        }
    }

    /**
     * 获取序号
     *
     * @param id
     * @return
     */
    protected int getDSeq(long id,String formId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                formId, "sequence", filters, "sequence");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("sequence");
        }
        // Defaults to 1 when the row is missing or duplicated.
        return 1;
    }

    /**
     * 目录下移
     *
     * @param id
     */
    protected void moveCatelogDown(String id) {
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getTemplateCataLogEntryEntity());
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        int seq = getDSeq(Long.parseLong(id),getTemplateCataLogEntryEntity());
        // Finds the nearest later sibling: sequence above the current one, sorted ascending, limit
        // 1. Unlike the upward move, there is no pre-check; the bottom is detected only by an
        // empty result.
        QFilter qf1 = new QFilter("sequence", ">", dyTree.getInt("sequence"));
        String parentId = queryParentId(id,getTemplateCataLogEntryEntity());
        QFilter filter = new QFilter("parent", "=", Long.parseLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                getTemplateCataLogEntryEntity(), "id,sequence", filters, "sequence asc", 1);
        // As in the upward move, a sequence of 0 skips the move silently.
        if (seq != 0) {
            if (dcs == null || dcs.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最底层，不能下移。","AbstractTemplateTreePlugin_4","epm-eb-budget",new Object[0]));
            } else {
                DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
                int seq2 = dyTree2.getInt("sequence");
                dyTree2.set("sequence", seq);
                dyTree.set("sequence", seq2);
                SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
                ((TreeView) this.getControl("templatecatalog")).deleteAllNodes();
                // The tree is rebuilt after the save, and the moved node is then focused
                // explicitly.
                initTree();
                TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
                ((TreeView) this.getControl("templatecatalog")).focusNode(node);
            }
        }
    }

    /**
     * 新增或修改模板分类
     *
     * @param nodeId
     * @param isAddNew
     */
    protected void newTemplateCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>();
        // The model id from the cache goes to the catalog form as the "model" custom parameter.
        params.put("model", this.getPageCache().get("KEY_MODEL_ID"));
        // The action id is the literal checked in closedCallBack. It does not follow an override
        // of getTemplateCataLogEntryEntity.
        CloseCallBack closeCallBack = new CloseCallBack(this, "eb_templatecatalog_bg");
        if (isAddNew) {
            // A new catalog gets the focused node as its parent plus the subclass's catalog type;
            // pk 0 makes showForm open a blank form.
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            params.put("catcalogType",getCatalogType());
            this.showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, 0);
        } else {
            // The root cannot be edited; any other node opens in edit mode by its pk.
            if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "AbstractTemplateTreePlugin_5", "epm-eb-budget", new Object[0]));
                return;
            } else {
                long id = Long.parseLong(nodeId);
                this.showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, id);
            }
        }
    }

    /**
     * 打开表单，id不为0时以编辑状态打开
     *
     * @param formId
     * @param params
     * @param closeCallBack
     * @param showType
     * @param id
     */
    protected void showForm(String formId, Map<String, Object> params,
                            CloseCallBack closeCallBack, ShowType showType, long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // Zero means create; any other id sets the pk and opens the form in EDIT status.
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);

        }
        // Custom parameters are attached only when there is at least one.
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * 取得选择的模板数据
     *
     * @param noSelectedMsg
     * @return
     */
    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        BillList billList = this.getView().getControl("billlistap");
        // An empty selection returns null; the tip appears only when a non-empty message is given.
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        // Loads full objects for the selected primary keys from the list's own entity type.
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }

    /**
     * 不带提示获取选择的模板数据
     *
     * @return
     */
    protected DynamicObject[] getSelectedTempDynaObjs() {
        // Same as above, without a tip when nothing is selected.
        return getSelectedTempDynaObjs(null);
    }

    /**
     * 刷新模板分类树
     */
    public void refrushTree() {
        TreeView Tree = this.getControl(TEMPLATECATALOG);
        // Clears the view so that initTree's addNode starts from an empty tree.
        Tree.deleteAllNodes();
        initTree();
    }

    /**
     * 确认回调
     *
     * @param mbce
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        this.getPageCache().get("KEY_MODEL_ID");
        String callBackId = mbce.getCallBackId();
        // The delete runs only for the delete confirmation and only on Yes; Cancel does nothing.
        if (callBackId.equals("deletecatalog_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            TreeView tree = this.getControl(TEMPLATECATALOG);
            // The node to delete comes from the tree's focus state, not from the focusnodeid cache
            // entry.
            Map<String, Object> map = tree.getTreeState().getFocusNode();
            String nodeId = (String) map.get("id");
            String parentId = (String) map.get("parentid");
            // Uses the flat list cached by initTree to find descendants without another query.
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(this.getPageCache().get("treelist"), List.class);
            List<Long> list = new ArrayList<>();
            queryAllChildNodeList(nodeId, treeList, list);
            // The list holds every descendant plus the node itself: all of these catalogs are
            // deleted.
            list.add(Long.parseLong(nodeId));
            DynamicObject[] oo = (DynamicObject[]) queryTemplateByCatalogIds(list.toArray());
            for (DynamicObject dd : oo) {
                // All templates in the deleted subtree move to the deleted node's direct parent.
                // Example: deleting B under A, where B has a child C, moves templates in both B
                // and C to A.
                dd.set("templatecatalog", parentId);
            }
            // Templates are saved before the catalogs are deleted, so none still point to a
            // deleted catalog.
            SaveServiceHelper.save(oo);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(getTemplateCataLogEntryEntity()), list.toArray());
            // Rebuilds the tree and the list so neither shows the removed catalogs.
            refrushTree();
            refrushBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTemplateTreePlugin_6", "epm-eb-budget", new Object[0]));
            writeLog(ResManager.loadKDString("删除",   "BgTemplateListPlugin_25"   , "epm-eb-formplugin" ),
                    ResManager.loadKDString("删除模板分类成功", "BgTemplateListPlugin_26", "epm-eb-formplugin"));
        }
    }

    /**
     * 分类表单关闭回调，刷新树并定位到返回的节点
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "eb_templatecatalog_bg": {
                @SuppressWarnings("unchecked")
                List<Long> ids = (ArrayList<Long>) (closedCallBackEvent.getReturnData() == null ? null
                        : closedCallBackEvent.getReturnData());
                if (ids != null && ids.size() > 0) {
                    // The tree is refreshed first, so the cached treelist already contains the new
                    // or edited catalog.
                    refrushTree();
                    String nodeid = ids.get(0).toString();
                    List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
                    // Scans the refreshed list for the returned id, then focuses that node and
                    // caches it as the current focus.
                    for (Map<String, String> m : treeList) {
                        if (nodeid.equals(m.get("id"))) {
                            TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
                            ((TreeView) this.getControl(TEMPLATECATALOG)).focusNode(node);
                            this.getPageCache().put("focusnodeid", nodeid);
                        }
                    }
                    refrushBillList();
                }
                break;
            }
        }
    }

    /**
     * 删除后保存template表
     * 根据分类id查询template
     *
     * @return
     */
    private Object[] queryTemplateByCatalogIds(Object[] pks) {
        // Finds the ids of templates in any of the catalogs, then loads full objects so their
        // catalog can be changed and saved.
        QFilter filter1 = new QFilter("templatecatalog", "in", pks);
        DynamicObjectCollection dcs = QueryServiceHelper.query(getEntryEntity(),"id",new QFilter[]{filter1});
        List<Long> ids = new ArrayList<>();
        for(DynamicObject dd:dcs){
            ids.add(dd.getLong("id"));
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(getEntryEntity()));
    }

    /**
     * 获取模板的表名称
     * @return
     */
    protected String getEntryEntity(){
        // Template entity used by queryTemplateByCatalogIds when catalogs are deleted.
        return	"eb_templateentity_bg";
    }

    /**
     * 获取新增模板的分类
     * @return
     */
    protected String getCatalogType(){
        // Type passed as the catcalogType parameter when a new catalog is created, converted to a
        // string.
        return	TemplateCatalogTypeEnum.TEMPLATECATALOG.getType()+"";
    }

    /**
     * 获取模板分类的表名称
     * @return
     */
    protected String getTemplateCataLogEntryEntity(){
        // Catalog entity used for tree queries, sequence moves, the catalog form and deletes.
        return	"eb_templatecatalog_bg";
    }
}
