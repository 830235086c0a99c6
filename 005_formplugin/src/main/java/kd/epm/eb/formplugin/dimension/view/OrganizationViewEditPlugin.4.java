package kd.epm.eb.formplugin.dimension.view;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Edits the right-hand view tree of an organization dimension. Manually added view members are
 * marked with membersource "1". Tree state and id maps are held in the page cache, so every change
 * is written back through setTreeCache/cacheIdsMap.
 */
public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {

    /**
     * 右侧删除
     */
    private void removeRightTreeNode() {
        // quote/quoteCount count the selected nodes skipped because templates reference them. skip
        // records that at least one node was really deleted. Both choose the message shown at the
        // end.
        boolean quote = false;
        int quoteCount = 0;
        boolean skip = false;
        TreeView treeright = (TreeView) this.getView().getControl("righttreeview");
        List<String> selectIds = treeright.getTreeState().getCheckedNodeIds();
        TreeNode rightRoot = getCacheTree("righttreeview");
        Map<String, String> cache = getCacheIds("righttreeids");
        //选节点
        List<String> selectTreeNode = new ArrayList<>(16);
        // Reduces the checked ids to the topmost manually added nodes. Checked descendants of such
        // a node are dropped because deleting the parent removes them anyway.
        recursionRemoveTreeNode(selectTreeNode, selectIds);
        for (String selectId : selectTreeNode) {
            TreeNode rightFocusNode = rightRoot.getTreeNode(selectId);
            if (rightFocusNode == null) {
                continue;
            }
            List<TreeNode> treeNodes = new ArrayList<>(16);
            // Collects every manually added node in the subtree, including the selected node
            // itself. A deletion is refused if any one of them is referenced.
            recursionTreeNode(rightFocusNode, treeNodes);
            List<String> treeNodeRecur = new ArrayList<>(16);
            for (TreeNode treeNode : treeNodes) {
                Map<String, String> data = (Map<String, String>) treeNode.getData();
                treeNodeRecur.add(data.get("number"));
            }
            // Templates are queried once per selected node. The referenced members are the union,
            // across all templates of the model, of the members quoted for this dimension.
            DynamicObjectCollection query = getTemplateData();
            ITemplateModel templateModel = null;
            String dimensionNumber = getDimensionNumber();
            List<String> set = new ArrayList<>(16);
            for (DynamicObject object : query) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(object.getString("data"));
                if (templateModel != null) {
                    Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
                    Collection<String> strings = quoteMembers.get(dimensionNumber);
                    if (strings != null) {
                        set.addAll(strings);
                    }
                }
            }
            // 保留
            set.retainAll(treeNodeRecur);
            if (set.size() > 0) {
                quote = true;
                quoteCount++;
                continue;
            }
            // The node is removed from the cached tree, the number-to-id cache, the control and
            // the new-view list together, so that none of them keeps a stale entry.
            TreeNode parentNode = rightRoot.deleteChildNode(selectId);
            removeRightCache(cache, rightFocusNode);
            treeright.deleteNode(selectId);
            removeNewViewList(selectId);
            // A parent left with no children gets null children, so it is shown as a leaf again.
            if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
                parentNode.setChildren(null);
            }
            treeright.focusNode(parentNode);
            treeright.treeNodeClick(null, parentNode.getId());
            treeright.updateNode(parentNode);
            treeright.expand(parentNode.getId());
            skip = true;
        }
        // The tip is shown when every checked node, or every collected node, was blocked by a
        // reference. The two counts differ when checked descendants or non-manual nodes were
        // filtered out.
        if ((quote && quoteCount == selectIds.size()) ||
                quote && quoteCount == selectTreeNode.size())
        {
            this.getView().showTipNotification(ResManager.loadKDString("存在被引用的维度不允许删除。", "OrganizationViewEditPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        else if (selectTreeNode.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请使用“移除”功能删除视图成员。", "OrganizationViewEditPlugin_22", "epm-eb-formplugin", new Object[0]));
        }
        else if (skip && selectIds.size() != selectTreeNode.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("已跳过视图维度成员(或已经被引用)，请使用“移除”功能删除视图成员。", "OrganizationViewEditPlugin_23", "epm-eb-formplugin", new Object[0]));
        }
        setTreeCache("righttreeview", rightRoot);
        cacheIdsMap("righttreeids", cache);
        // The control is rebuilt from the cached root so that it matches the cache after all the
        // deletions.
        treeright.deleteAllNodes();
        treeright.addNode(rightRoot);
        treeright.checkNode(rightRoot);
        rightRoot.setIsOpened(true);
    }

    private void removeNewViewList(String selectId) {
        // The list is stored serialized. Removing an item from the deserialized list has no effect
        // until it is written back.
        String newViewList = getPageCache().get("newViewList");
        if (StringUtils.isNotEmpty(newViewList)) {
            List<String> newView = (List<String>) SerializationUtils.deSerializeFromBase64(newViewList);
            Iterator<String> iterator = newView.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (StringUtils.equals(next, selectId)) {
                    iterator.remove();
                }
            }
            getPageCache().put("newViewList", SerializationUtils.serializeToBase64(newView));
        }
    }

    private DynamicObjectCollection getTemplateData() {
        return QueryServiceHelper.query("eb_templateentity", "id,name,number,data",
                new QFilter[]{new QFilter("model", "=", getModelId())});
    }

    /**
     * 移除右树节点
     */
    private void recursionRemoveTreeNode(List<String> selectTreeNode, List<String> selectIds) {
        // This tree is fetched separately from the caller's. Deleting from it makes later lookups
        // of descendants return null, so they are not collected twice.
        TreeNode rightRoot = getCacheTree("righttreeview");
        List<TreeNode> children = null;
        Map<Integer, List<TreeNode>> treeNodeLevel = new HashMap<>(16);
        for (String s : selectIds) {
            int nodeLevel = rightRoot.getNodeLevel(s, 1);
            if (treeNodeLevel.get(nodeLevel) == null) {
                children = new ArrayList<>(16);
                children.add(rightRoot.getTreeNode(s));
                treeNodeLevel.put(nodeLevel, children);
            } else {
                List<TreeNode> treeNodes = treeNodeLevel.get(nodeLevel);
                treeNodes.add(rightRoot.getTreeNode(s));
                treeNodeLevel.put(nodeLevel, treeNodes);
            }
        }
        // Levels are handled in ascending order, so a parent is always handled before its
        // descendants. Example: with levels 2 and 3 both checked, a level-3 child of a deleted
        // level-2 node is not found and is skipped.
        List<Integer> collect = treeNodeLevel.keySet().stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        for (int i = 0; i < collect.size(); i++) {
            List<TreeNode> treeNodes = treeNodeLevel.get(collect.get(i));
            for (TreeNode treeNode : treeNodes) {
                TreeNode treeNode1 = rightRoot.getTreeNode(treeNode.getId());
                if (treeNode1 != null) {
                    Map<String, String> data = (Map<String, String>) treeNode1.getData();
                    if ("1".equals(data.get("membersource"))) {
                        rightRoot.deleteChildNode(treeNode.getId());
                        selectTreeNode.add(treeNode.getId());
                    }
                }
            }
        }
    }

    private void recursionTreeNode(TreeNode treeNode, List<TreeNode> treeNodes) {
        Map<String, String> data = (Map<String, String>) treeNode.getData();
        if ("1".equals(data.get("membersource"))) {
            treeNodes.add(treeNode);
        }
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                recursionTreeNode(child, treeNodes);
            }
        }
    }

    /**
     * 右树节点添加和选定节点修改
     */
    private void addOrModifyDimensionView(String key) {
        TreeView treeright = (TreeView) this.getView().getControl("righttreeview");
        TreeNode cacheTree = getCacheTree("righttreeview");
        List<String> selectId = treeright.getTreeState().getCheckedNodeIds();
        // Adding and editing both work on exactly one node.
        if (selectId.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右侧单个节点。", "OrganizationViewEditPlugin_24", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_addanalyzeview");
        TreeNode treeNode = null;
        if ("btn_add".equals(key)) {//新增
            showParameter.setStatus(OperationStatus.ADDNEW);
            // With nothing checked, a new member goes under the root.
            if (selectId.size() == 0) {
                selectId.add(cacheTree.getId());
            }
            treeNode = cacheTree.getTreeNode(selectId.get(0));
            Map<String, String> data = (Map<String, String>) treeNode.getData();
            String number = data.get("number");
            String noneNumber = getPageCache().get("NoneNumber");
            // A member whose number matches the "NoneNumber" cache entry cannot get children.
            if (StringUtils.isNotEmpty(noneNumber) && noneNumber.equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("不区分成员无法新增下级成员。", "OrganizationViewEditPlugin_25", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if(isIsleaf(getCacheTree("lefttreeview"), data)) {
                this.getView().showTipNotification(ResManager.loadKDString("明细节点下无法新增下级。", "OrganizationViewEditPlugin_26", "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else {//修改
            if (selectId.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "OrganizationViewEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            treeNode = cacheTree.getTreeNode(selectId.get(0));
            Map<String, String> data = (Map<String, String>) treeNode.getData();
            // The root has an empty parent id, and it cannot be edited.
            if (StringUtils.isEmpty(treeNode.getParentid())) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点无法修改。", "OrganizationViewEditPlugin_27", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //判断手工新增的视图成员
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            //获取成员
            Dimension dimension = modelCacheHelper.getDimension(getDimensionNumber());
            Member member = dimension != null ? dimension.getMemberByNoView(data.get("number")) : null;
            // Only manually added nodes whose number is not a real member of the dimension can be
            // edited.
            if (!"1".equals(data.get("membersource")) || member != null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择手工新增的视图成员。", "OrganizationViewEditPlugin_28", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String parentid = treeNode.getParentid();
            TreeNode node = cacheTree.getTreeNode(parentid);
            showParameter.setStatus(OperationStatus.EDIT);
            // The parent node is sent along so that the dialog has its context when editing.
            showParameter.setCustomParam("parentNode", SerializationUtils.serializeToBase64(node));
        }
        if (treeNode != null) {
            //选择的右树节点
            showParameter.setCustomParam("rightTree", SerializationUtils.serializeToBase64(treeNode));
        }
        showParameter.setCustomParam("cacheTree", SerializationUtils.serializeToBase64(cacheTree));
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("dimension", this.getDimensionNumber());
        // The dialog gets the "rightIds" map, which is a different key from the "righttreeids" map
        // kept by this form.
        showParameter.setCustomParam("treeRedis", SerializationUtils.serializeToBase64(getCacheIds("rightIds")));
        if (isCopy()) {
            showParameter.setCustomParam("isFromCopy", "true");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addanalyzeview");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * A member that exists in the left tree takes its isleaf flag from there. Otherwise it counts
     * as detail when its longnumber has at least two segments and it is not manual. Example: "A!B"
     * splits into 2 segments, so it is detail unless membersource is "1".
     */
    private boolean isIsleaf(TreeNode treeNode, Map<String, String> data) {
        String text = data.get("number");
        List<TreeNode> treeNews = Lists.newLinkedList();
        getLevelNodeTree(treeNode, text, treeNews);
        // 左树中存在该成员时，取其明细标识
        if (!treeNews.isEmpty()) {
            TreeNode treeNode1 = treeNews.get(0);
            Map<String, String> leftNodeData = (Map<String, String>) treeNode1.getData();
            return Boolean.parseBoolean(leftNodeData.get("isleaf"));
        }
        // 如果不存在，且层级大于等于第2层, 且成员来源不为手工新增, 则认为是明细节点
        String longnumber= data.get("longnumber");
        String[] split = longnumber.split("!");
        return !"1".equals(data.get("membersource")) && split.length >= 2;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("addanalyzeview".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) evt.getReturnData();
                OperationStatus status = (OperationStatus) returnDataMap.get("status");
                // EDIT updates the checked node in place. In copy mode the number may change as
                // well, so the text is rebuilt from the number in the data.
                if (OperationStatus.EDIT.equals(status)) {
                    // 判断是修改还是新增
                    TreeNode cacheTree = getCacheTree("righttreeview");
                    TreeView treeright = (TreeView) this.getView().getControl("righttreeview");
                    List<String> selectId = treeright.getTreeState().getCheckedNodeIds();
                    // This relies on the single checked node that addOrModifyDimensionView
                    // enforced before opening the dialog.
                    TreeNode treeNode = cacheTree.getTreeNode(selectId.get(0));
                    Map<String, String> data = (Map<String, String>) treeNode.getData();
                    if (isCopy()) {
                        data.put("number", (String) returnDataMap.get("number"));
                    }
                    data.put("name", (String) returnDataMap.get("name"));
                    data.put("simplename", (String) returnDataMap.get("simplename"));
                    treeNode.setText(data.get("number") + " " + (String) returnDataMap.get("name"));
                    setTreeCache("righttreeview", cacheTree);
                    treeright.updateNode(treeNode);
                    treeright.checkNode(treeNode);
                } else {
                    TreeNode cacheTree = getCacheTree("righttreeview");
                    //已选成员的number/id
                    Map<String, String> cacheIds = getCacheIds("righttreeids");
                    TreeView rightTree = (TreeView) this.getControl("righttreeview");
                    List<String> selectedNodeId = rightTree.getTreeState().getSelectedNodeId();
                    String treeNodeId = null;
                    // The new node goes under the selected node, or under the root when nothing is
                    // selected.
                    if (selectedNodeId.size() == 0) {
                        treeNodeId = cacheTree.getId();
                    } else {
                        treeNodeId = selectedNodeId.get(0);
                    }
                    TreeNode treeNode = cacheTree.getTreeNode(treeNodeId);
                    Map<String, String> nodeData = (Map<String, String>) treeNode.getData();
                    List<TreeNode> children = treeNode.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode.setChildren(children);
                    }
                    TreeNode newTree = new TreeNode();
                    // An empty return map means the dialog was closed without adding a member, so
                    // nothing is created.
                    if (returnDataMap.size() == 0) {
                        return;
                    }
                    String name = (String) returnDataMap.get("name");
                    String number = (String) returnDataMap.get("number");
                    String simpleName = (String) returnDataMap.get("simplename");
                    // The node id and the memberid are generated separately, so the two values
                    // differ.
                    String id = String.valueOf(GlobalIdUtil.genGlobalLongId());
                    //存储新增的维度
                    putCacheNewView(id);
                    cacheIds.put(number, id);
                    newTree.setId(id);
                    newTree.setText(number + " " + name);
                    newTree.setParentid(treeNode.getId());
                    Map<String, String> data = new HashMap<>(16);
                    data.put("number", number);
                    data.put("simplename", simpleName);
                    data.put("parent", treeNode.getId());
                    // dseq continues the sibling order: with 3 existing children, the new node
                    // gets 4.
                    data.put("dseq", String.valueOf(children.size() + 1));
                    // The level is one below the parent: a parent at level 2 gives 3. The parent's
                    // "level" must be numeric.
                    data.put("level", String.valueOf(Integer.parseInt(nodeData.get("level")) + 1));
                    // The long number appends this number to the parent's path with "!": "A!B"
                    // plus "C" gives "A!B!C".
                    data.put("longnumber", nodeData.get("longnumber") + "!" + number);
                    data.put("enable", "1");
                    data.put("name", name);
                    data.put("id", id);
                    data.put("aggoprt", "1");
                    data.put("isleaf", "false");
                    data.put("status", "C");
                    // "1" marks the node as manually added. Removal and editing both depend on
                    // this flag.
                    data.put("membersource", "1");
                    String memberId = String.valueOf(GlobalIdUtil.genGlobalLongId());
                    data.put("memberid", memberId);
                    newTree.setData(data);
                    newTree.setColor("#5797ff");
                    children.add(newTree);
                    // 记录添加  视图维度成员
                    setViewNode(number);
                    setTreeCache("righttreeview", cacheTree);
                    cacheIdsMap("righttreeids", cacheIds);
                    // The control is rebuilt from the cache, and the ancestors are opened so that
                    // the new child is visible.
                    rightTree.deleteAllNodes();
                    rightTree.addNode(cacheTree);
                    TreeNode node = cacheTree.getTreeNode(treeNodeId);
                    node.setIsOpened(true);
                    rightTree.checkNode(node);
                    node.setIsOpened(true);
                    recursionIsOpened(node, cacheTree);
                }
            }
        }
    }

    private void putCacheNewView(String id) {
        String newViewList = getPageCache().get("newViewList");
        if (StringUtils.isNotEmpty(newViewList)) {
            List<String> newView = (List<String>) SerializationUtils.deSerializeFromBase64(newViewList);
            newView.add(id);
            getPageCache().put("newViewList", SerializationUtils.serializeToBase64(newView));
        } else {
            List<String> newView = new ArrayList<>(16);
            newView.add(id);
            getPageCache().put("newViewList", SerializationUtils.serializeToBase64(newView));
        }
    }

    // 新增节点后，父级树需要被展开，递归处理
    private void recursionIsOpened(TreeNode node, TreeNode root) {
        // Walks up to the root, which stops the recursion because its parent id is empty.
        node.setIsOpened(true);
        String parentid = node.getParentid();
        if (StringUtils.isNotEmpty(parentid)) {
            TreeNode treeNode = root.getTreeNode(parentid);
            recursionIsOpened(treeNode, root);
        }
    }

    // 记录添加视图维度成员
    private void setViewNode(String number) {
        // The page cache keeps the numbers of the added view members as a serialized list, so each
        // addition reads, appends and writes back.
        String addViewNode = getPageCache().get("addViewNode");
        if (StringUtils.isNotEmpty(addViewNode)) {
            List<String> numbers = (List<String>) SerializationUtils.deSerializeFromBase64(addViewNode);
            numbers.add(number);
            getPageCache().put("addViewNode", SerializationUtils.serializeToBase64(numbers));
        } else {
            List<String> numbers = new ArrayList<>(16);
            numbers.add(number);
            getPageCache().put("addViewNode", SerializationUtils.serializeToBase64(numbers));
        }
    }

    private List<String> getViewNode() {
        String addViewNode = getPageCache().get("addViewNode");
        if (StringUtils.isNotEmpty(addViewNode)) {
            return (List<String>) SerializationUtils.deSerializeFromBase64(addViewNode);
        }
        return new ArrayList<>(16);
    }

    /**
     * 保存
     */
    private void saveDimensionView() {
        // A usage value of "0" saves through the entity path. Any other value saves through the
        // tree.
        if (isUsage()) {
            entitrySave();
        } else {
            treeViewSave();
        }
    }

    private boolean isUsage () {
        return "0".equalsIgnoreCase((String) getModel().getValue("usage"));
    }

}
