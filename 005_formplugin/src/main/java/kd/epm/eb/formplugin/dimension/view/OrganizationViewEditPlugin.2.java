package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {

    private void isRemoveRightEntry() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据", "OrganizationViewEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Integer> removes = new ArrayList<>(rows.length);
        Set<Long> removeIds = new HashSet<>(rows.length);
        Map<String, String> map = getCacheRightIds();
        for (int i = 0; i < rows.length; i++) {
            // A row whose id is empty is removed locally without a reference check. Only rows with
            // an id have their memberid checked for quotes.
            String id = (String) getModel().getValue("id", rows[i]);
            String source = (String) getModel().getValue("source", rows[i]);
            if ("1".equals(source)) {
                this.getView().showTipNotification(ResManager.loadKDString("不可移除预置节点", "OrganizationViewEditPlugin_8", "epm-eb-formplugin", new Object[0]));
            } else {
                removes.add(rows[i]);
                String memberId = (String) getModel().getValue("memberid", rows[i]);
                map.remove(memberId);
                if (StringUtils.isNotEmpty(id)) {
                    removeIds.add(Long.valueOf(memberId));
                }
            }
        }

        Long modelId = this.getModelId();
        Long dimensionId = this.getDimensionId();
        Long viewId = getViewId();
        // The view-level quote is checked before member quotes, so a quoted view blocks any
        // removal. ViewMember references are excluded from the member check, so a member is not
        // blocked merely by belonging to this view.
        if (hasEditView() && !removeIds.isEmpty()) {
            CheckQuote checkQuote = QuoteBuilder.build(modelId, dimensionId, viewId, MemberTypeEnum.VIEW);
            QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
            if (quote.isHasQuote()) {
                this.getView().showMessage(ResManager.loadKDString("视图已被引用，不可移除", "OrganizationViewEditPlugin_44", "epm-eb-formplugin", new Object[0]), quote.getMsg(), MessageTypes.Default);
                return;
            }
            checkQuote = QuoteBuilder.build(modelId, dimensionId, removeIds);
            checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
            quote = MemberQuote.get().checkQuoteResult(checkQuote);
            if (quote.isHasQuote()) {
                this.getView().showMessage(ResManager.loadKDString("成员已被引用，不可移除", "OrganizationViewEditPlugin_43", "epm-eb-formplugin", new Object[0]), quote.getMsg(), MessageTypes.Default);
                return;
            }
        }
        // The cache is saved and rows are deleted only after both quote checks pass. An early
        // return leaves the cache and the grid untouched, even though map was already edited in
        // memory.
        cacheRightIds(map);
        getModel().deleteEntryRows("entryentity", removes.stream().mapToInt(Integer::valueOf).toArray());
    }

    protected void selectGoRight() {
        TreeView treeleft = this.getView().getControl("lefttreeview");
        String leftRootId = this.getPageCache().get("left_rootNodeId");
        List<String> selectIds = treeleft.getTreeState().getSelectedNodeId();
        // Outside usage mode, the left root is dropped from the selection and an empty result
        // stops the method. In usage mode this happens only once rightHasRoot() holds; otherwise
        // the root may be moved.
        if (!isUsage() || (isUsage() && rightHasRoot())) {
            if (selectIds.size() > 0) {
                selectIds.remove(leftRootId);
            }
            if (selectIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择左树非根节点。", "OrganizationViewEditPlugin_9", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        TreeNode leftRoot = getCacheTree("lefttreeview");
        if (leftRoot == null) {
            return;
        }
        boolean interrupt = true;
        List<String> actSelectIds = new ArrayList<>(16);
        List<TreeNode> actSelectNodes = new ArrayList<>(16);
        if (isUsage()) {
            isHasRighEntry(selectIds, leftRoot, actSelectIds, actSelectNodes);
        } else {
            interrupt = isHasRighTree(selectIds, leftRoot, actSelectIds, actSelectNodes);
        }
        if (interrupt) {
            treeleft.uncheckNodes(actSelectIds);
        }
    }

    private boolean rightHasRoot() {
        String hasRoot = (String) this.getPageCache().get("rightHasRoot");
        if (StringUtils.isEmpty(hasRoot)) {
            Map<String, String> cacheRightIds = getCacheRightIds();
            // rightHasRoot is written to the cache as "1" even when flag is false, so every later
            // call answers true. Only the first call reads the real check.
            boolean flag = cacheRightIds.values().contains(getDimensionNumber());
            this.getPageCache().put("rightHasRoot", "1");
            return flag;
        }
        return "1".equals(hasRoot);
    }

    private boolean isHasRighTree(List<String> selectIds, TreeNode leftRoot, List<String> actSelectIds, List<TreeNode> actSelectNodes) {
        boolean hasSkip = false;
        TreeNode rightRoot = getCacheTree("righttreeview");
        Map<String, String> cacheRight = getCacheIds("righttreeids");
        TreeView treeright = this.getView().getControl("righttreeview");
        List<String> selectId = treeright.getTreeState().getCheckedNodeIds();
        // With nothing checked on the right, the root is the target. More than one checked node is
        // refused, because children are added under exactly one node.
        if (selectId.size() == 0) {
            selectId.add(rightRoot.getId());
        } else if (selectId.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右侧单个节点添加下级成员。", "OrganizationViewEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        // 当前右树选中的节点
        String rightFocusId = selectId.get(0);
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId);
        Map<String, String> rightData = (Map<String, String>) rightFocusNode.getData();
        if (isIsleaf(leftRoot, rightData)) {
            this.getView().showTipNotification(ResManager.loadKDString("明细节点下无法添加成员。", "OrganizationViewEditPlugin_11", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        boolean contain = (Boolean) getModel().getValue("contain");
        for (String id : selectIds) {
            // 当前左树的节点
            TreeNode selectNode = leftRoot.getTreeNode(id);
            if (selectNode == null) {
                return false;
            }
            List<TreeNode> levelNode = new ArrayList<>(16);
            getLevelNodeTree(leftRoot, selectNode, levelNode);

            // levelNode holds the ancestor of the selected left node that sits directly under the
            // left root, meaning its top-level branch. The caller reads index 0 without checking
            // for an empty list, so the selected node must lie under leftRoot.
            TreeNode levelNodeTree = levelNode.get(0);
            if (levelNodeTree == null) {
                return false;
            }
            if (levelNodeTree.getChildren() != null && !levelNodeTree.getText().equals(rightFocusNode.getText()) && !"1".equals(rightData.get("membersource"))) {
                List<TreeNode> clickNode = new ArrayList<>(16);
                getLevelNodeTree(levelNodeTree, (String) getNodeProperty("number", rightFocusNode), clickNode);
                if (!clickNode.isEmpty()) {
                    TreeNode nodeTree = clickNode.get(0);
                    if (nodeTree != null) {
                        Map<String, String> levelData = (Map<String, String>) selectNode.getData();
                        Map<String, String> nodeData = (Map<String, String>) nodeTree.getData();
                        //判断是否上下级关系
                        int rightLevel = Integer.parseInt(levelData.get("level"));
                        int leftLevel = Integer.parseInt(nodeData.get("level"));
                        // 所选左树节点的层级高于右树目标节点在左树中的层级时，提示上下级颠倒
                        if (rightLevel < leftLevel) {
                            this.getView().showTipNotification(ResManager.loadKDString("上下级存在颠倒，请重新选择。", "OrganizationViewEditPlugin_12", "epm-eb-formplugin", new Object[0]));
                            return false;
                        }
                    }
                }
            }

            //获取右树是否有不区分节点
            String number = rightData.get("number");
            String noneNumber = this.getPageCache().get("NoneNumber");
            if (StringUtils.isNotEmpty(noneNumber) && noneNumber.equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("不区分成员无法添加下级成员。", "OrganizationViewEditPlugin_13", "epm-eb-formplugin", new Object[0]));
                return false;
            }

            //选择的左树节点层级关系，过滤掉上下级
            if (!selectIds.contains(selectNode.getParentid())) {
                actSelectIds.add(id);
                actSelectNodes.add(selectNode);
            }
            // hasSkip only decides whether the skip tip is shown. Nodes already present are still
            // passed on, and totalMerge merges or prunes them.
            if (!hasSkip && isNodeExists(cacheRight, selectNode)) {
                hasSkip = true;
            }
        }
        wholeOne(treeright, rightRoot, rightFocusNode, cacheRight, actSelectNodes, contain);
        // 修改右侧树结构后重新缓存
        setTreeCache("righttreeview", rightRoot);
        cacheIdsMap("righttreeids", cacheRight);
        // 添加完成后重新选中右树目标节点
        treeright.checkNode(rightFocusNode);
        if (hasSkip) {
            this.getView().showTipNotification(ResManager.loadKDString("已经跳过已存在（或因权限问题无法查看）的成员。", "OrganizationViewEditPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
        return true;
    }

    private void getLevelNodeTree(TreeNode rootTree, TreeNode treeNode, List<TreeNode> treeNews) {
        // Climbs parent links until it finds the node whose parent is rootTree. It assumes every
        // ancestor can be found under rootTree; a broken chain gives null and fails on the next
        // call.
        if (!treeNode.getParentid().equals(rootTree.getId())) {
            TreeNode node = rootTree.getTreeNode(treeNode.getParentid());
            getLevelNodeTree(rootTree, node, treeNews);
        } else {
            treeNews.add(treeNode);
        }
    }

    /**
     * This is a depth-first search by number that stops descending below a match. The parameter
     * named text is compared with the number property, not with the node text.
     */
    private void getLevelNodeTree(TreeNode rootTree, String text, List<TreeNode> clickNode) {
        List<TreeNode> children = rootTree.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                if (StringUtils.equals(text, (String) getNodeProperty("number", child))) {
                    clickNode.add(child);
                } else {
                    getLevelNodeTree(child, text, clickNode);
                }
            }
        }
    }

    /**
     * 从左树选择节点 批量添加 右树集合
     */
    public void wholeOne(TreeView treeright, TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cacheRight, List<TreeNode> actSelectNodes, boolean isAllgo) {
        for (TreeNode actSelectNode : actSelectNodes) {
            this.singleGo(rightFocusNode, actSelectNode, cacheRight, isAllgo, rightRoot);
        }
        treeright.updateNode(rightFocusNode);
        treeright.expand(rightFocusNode.getId());
    }

    /**
     * 从左树选择一个节点 添加到 右树指定节点
     */
    protected List<TreeNode> singleGo(TreeNode rightFocusNode, TreeNode actSelectNode, Map<String, String> cacheRight, boolean isAllgo, TreeNode rightRoot) {
        TreeView treeleft = this.getView().getControl("lefttreeview");
        List<String> selectIds = treeleft.getTreeState().getSelectedNodeId();
        String rightFocusId = this.getPageCache().get("right_curNode");
        TreeNode copy = this.cloneNode(actSelectNode, selectIds, isAllgo, rightFocusId);
        return totalMerge(true, rightFocusNode, cacheRight, copy, rightRoot);
    }

    /**
     * Merges one cloned subtree under rightFocusNode. A new number is hung as a whole subtree
     * after pruning nodes already in the right tree. A number already present is merged into the
     * sibling with the same id or number, or its children are lifted to rightFocusNode if no
     * sibling matches. The return value is the list of nodes newly attached, or null when the
     * clone itself was merged or nothing was added.
     */
    protected List<TreeNode> totalMerge(boolean isTree, TreeNode rightFocusNode, Map<String, String> cacheRight, TreeNode copy, TreeNode rightRoot) {
        if (!this.isNodeExists(cacheRight, copy)) {
            this.slipTreeNode(cacheRight, copy);
            copy.setParentid(rightFocusNode.getId());//copy的父ID改为选中的右树的ID
            formalAddChild(rightFocusNode, copy);
            this.addRightCache(cacheRight, copy);
            // Rewrites longnumber for every descendant of rightFocusNode as parent longnumber +
            // "!" + own number, for example "A!B" under "A" with number "C" gives "A!B!C". It runs
            // after the child is attached so that the new subtree is reached.
            rightTreeLongnumber(rightFocusNode);
            List<TreeNode> copys = new ArrayList<>();
            copys.add(copy);
            return copys;
        } else {
            TreeNode matchNode = isMatch(rightFocusNode, copy);
            if (matchNode != null) {
                if (copy.getChildren() != null) {
                    // isTree selects which path handles the recursion. The tree path recurses
                    // through wholeOne, which refreshes and expands the matched node. The entry
                    // path goes through moveEntryRow, which reads its selection from the left grid
                    // rows.
                    if (isTree) {
                        TreeView treeright = this.getView().getControl("righttreeview");
                        this.wholeOne(treeright, rightRoot, matchNode, cacheRight, copy.getChildren(), true);
                    } else {
                        this.moveEntryRow(rightRoot, matchNode, cacheRight, copy.getChildren(), true);
                    }
                }
                return null;
            } else {
                this.slipTreeNode(cacheRight, copy);
                if (copy.getChildren() != null) {
                    // The clone itself is dropped and its surviving children are attached directly
                    // to the focus node. Their parent ids and the cache are updated so that later
                    // existence checks see them.
                    rightFocusNode.addChildren(copy.getChildren());
                    copy.getChildren().forEach(node -> node.setParentid(rightFocusNode.getId()));
                    copy.getChildren().forEach(node -> this.addRightCache(cacheRight, node));
                    return copy.getChildren();
                }
                return null;
            }
        }
    }

    private void formalAddChild(TreeNode rightFocusNode, TreeNode copy) {
        rightFocusNode.addChild(copy);
    }

    protected TreeNode isMatch(TreeNode rightFocusNode, TreeNode copy) {
        List<TreeNode> children = rightFocusNode.getChildren();
        if (children != null) {
            for (TreeNode focusChild : children) {
                String Fnumber = getNodeProperty("number", focusChild);
                String Cnumber = getNodeProperty("number", copy);
                // A match is either the same id or the same number. Clones get fresh global ids,
                // so in practice the number is what matches.
                if (focusChild.getId().equals(copy.getId()) || Fnumber.equals(Cnumber)) {
                    return focusChild;
                }
            }
        }
        return null;
    }

    private void moveEntryRow(TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cacheRight, List<TreeNode> actSelectNodes, boolean isAllgo) {
        for (TreeNode actSelectNode : actSelectNodes) {
            this.singleRowGo(rightFocusNode, actSelectNode, cacheRight, isAllgo, rightRoot);
        }
    }

    protected List<TreeNode> singleRowGo(TreeNode rightFocusNode, TreeNode actSelectNode, Map<String, String> cacheRight, boolean isAllgo, TreeNode rightRoot) {
        List<String> selectIds = getLeftRowSelect();
        String rightFocusId = this.getPageCache().get("right_curNode");
        TreeNode copy = this.cloneNode(actSelectNode, selectIds, isAllgo, rightFocusId);
        return totalMerge(false, rightFocusNode, cacheRight, copy, rightRoot);
    }

    private List<String> getLeftRowSelect() {
        TreeEntryGrid entryleft = this.getView().getControl("treeentryentity");
        int[] selects = entryleft.getSelectRows();
        List<String> selectIds = new ArrayList<>(16);
        for (int selectRow : selects) {
            DynamicObject rowData = getModel().getEntryRowEntity("treeentryentity", selectRow);
            String selectId = rowData.getString("id");
            selectIds.add(selectId);
        }
        return selectIds;
    }

    private void addRightCache(Map<String, String> cache, TreeNode copy) {
        String number = getNodeProperty("number", copy);
        cache.put(number, copy.getId());
        if (copy.getChildren() != null) {
            for (TreeNode child : copy.getChildren()) {
                addRightCache(cache, child);
            }
        }
    }

    private void rightTreeLongnumber(TreeNode copy) {
        Map<String, String> data = (Map<String, String>) copy.getData();
        if (copy.getChildren() != null) {
            for (TreeNode child : copy.getChildren()) {
                Map<String, String> childData = (Map<String, String>) child.getData();
                childData.put("longnumber", data.get("longnumber") + "!" + childData.get("number"));
                rightTreeLongnumber(child);
            }
        }
    }

    protected void slipTreeNode(Map<String, String> cacheRight, TreeNode copy) {
        if (copy.getChildren() != null) {
            // The loop re-reads getChildren() and its size on every pass because a matching child
            // is deleted and its own children are appended to copy, so the list changes while it
            // is walked. Hoisting either value would skip or miss nodes.
            for (int i = 0; copy.getChildren() != null && i < copy.getChildren().size(); i++) {
                TreeNode t = copy.getChildren().get(i);
                if (this.isNodeExists(cacheRight, t)) {
                    copy.deleteChildNode(t.getId());
                    // Stepping back keeps i on the node that moved into the deleted child's slot.
                    // Children lifted to copy's end are visited later in the same loop, so a chain
                    // of already present nodes is flattened level by level.
                    i--;
                    if (t.getChildren() != null) {
                        copy.addChildren(t.getChildren());//将t的子节点上移一层，挂到copy下
                        t.getChildren().forEach(node2 -> node2.setParentid(copy.getId()));//t的子节点的父ID改为copy的ID
                    }
                    // An emptied child list is turned back into null, so later getChildren() !=
                    // null checks treat copy as having no children.
                    if (copy.getChildren() != null && copy.getChildren().size() == 0) {
                        copy.setChildren(null);
                    }
                } else {
                    this.slipTreeNode(cacheRight, t);//向下递归
                }
            }
        }
    }

    /**
     * 克隆左树的节点
     */
    @SuppressWarnings ("unchecked") protected TreeNode cloneNode(TreeNode actSelectNode, List<String> selectIds, boolean isAllGo, String parentId) {
        TreeNode copy = new TreeNode();
        // Every clone gets a new global id. Identity against the right tree therefore rests on the
        // number property, and the source id survives only in memberid.
        copy.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        Object data = actSelectNode.getData();
        Map<String, Object> sourceData = (Map<String, Object>) data;
        Map<String, Object> copyData = new HashMap<>(sourceData.size());
        copyData.putAll(sourceData);
        // memberid keeps the left node's id when the data had none, so the row still points back
        // to its source member after the id is replaced.
        if (((Map<?, ?>) sourceData).get("memberid") == null) {
            copyData.put("memberid", actSelectNode.getId());
        }

        copyData.put("parent", parentId);
        copyData.put("addnew", "1");

        copy.setParentid(parentId);
        copy.setData(copyData);
        copy.setText(actSelectNode.getText());

        List<TreeNode> children = actSelectNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                // A child is cloned when it is itself selected or when isAllGo asks for the whole
                // subtree. Unselected children are otherwise dropped along with their descendants.
                if (selectIds.contains(child.getId()) || isAllGo) {// 选中或全量添加
                    copy.addChild(cloneNode(child, selectIds, isAllGo, copy.getId()));//向下递归，将子节点添加到上一层级
                }
            }
        }

        //把之前勾选的节点标为蓝色
        String addViewNode = (String) getPageCache().get("addViewNode");
        if (StringUtils.isNotEmpty(addViewNode)) {
            List<String> addViewNodes = (List<String>) SerializationUtils.deSerializeFromBase64(addViewNode);
            Map<String, Object> dataMap = (Map<String, Object>) copy.getData();
            String number = (String) dataMap.get("number");
            if (addViewNodes.contains(number)) {
                copy.setColor("#5797ff");
            }
        }
        return copy;
    }

    protected Map<String, String> getCacheIds(String number) {
        Map<String, String> ids = new LinkedHashMap<>();
        if ("lefttreeids".equals(number)) {
            // The cached JSON must exist. putAll with a null map from a missing cache entry would
            // throw.
            Map<String, String> leftIds = SerializationUtils.fromJsonString(this.getPageCache().get("lefttreeids"), Map.class);
            ids.putAll(leftIds);
        } else {
            Map<String, String> rightIds = SerializationUtils.fromJsonString(this.getPageCache().get("righttreeids"), Map.class);
            ids.putAll(rightIds);
        }
        return ids;
    }

    @SuppressWarnings ("unchecked") protected <T> T getNodeProperty(String key, TreeNode node) {
        Object data = node.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        // Falls back to the upper-case key because node data may store keys in either case.
        return nodeData.get(key) != null ? (T) nodeData.get(key) : (T) nodeData.get(key.toUpperCase());
    }

    /**
     * 右树是否存在
     */
    protected boolean isNodeExists(Map<String, String> cacheRight, TreeNode selectNode) {
        String number = getNodeProperty("number", selectNode);
        return cacheRight.containsKey(number);
    }


    private Set<String> getSameLevelId(List<String> selectIds, TreeNode root) {
        Set<String> set = new LinkedHashSet<>();
        for (String selectId : selectIds) {
            TreeNode selectNode = root.getTreeNode(selectId);
            if (!set.contains(selectId) && StringUtils.isNotEmpty(selectNode.getParentid())) {
                TreeNode parent = root.getTreeNode(selectNode.getParentid());
                List<TreeNode> child = parent.getChildren();
                for (TreeNode treeNode : child) {
                    set.add(treeNode.getId());
                }
            }
        }
        return set;
    }

    private void isHasRighEntry(List<String> selectIds, TreeNode leftRoot, List<String> actSelectIds, List<TreeNode> actSelectNodes) {
        boolean hasSkip = false;
        Map<String, String> exists = getCacheRightIds();
        for (String id : selectIds) {
            // In usage mode the existing entries are keyed by member id and checked against the
            // left node id, unlike the tree path, which keys by number.
            if (exists.containsKey(id)) {
                hasSkip = true;
            } else {
                TreeNode selectNode = leftRoot.getTreeNode(id);
                actSelectIds.add(id);
                actSelectNodes.add(selectNode);
            }
        }

        if (actSelectNodes.size() > 0) {
            // Rows are created in one batch and filled in the order of actSelectNodes, so row[i]
            // matches the i-th node.
            int[] row = getModel().batchCreateNewEntryRow("entryentity", actSelectNodes.size());
            int i = 0;
            IDataModel iDataModel = getModel();
            for (TreeNode actSelectNode : actSelectNodes) {
                Map<String, String> map = (Map<String, String>) actSelectNode.getData();
                String membersource = map.get("membersource");
                iDataModel.setValue("memberid", map.get("id"), row[i]);
                iDataModel.setValue("vnumber", map.get("number"), row[i]);
                iDataModel.setValue("vname", map.get("name"), row[i]);
                iDataModel.setValue("range", "0", row[i]);
                iDataModel.setValue("level", null, row[i]);
                iDataModel.setValue("curlevel", map.get("level"), row[i]);
                iDataModel.setValue("source", "1".equals(membersource) ? "1" : "0", row[i]);
                // level is disabled on each new row, while curlevel carries the source level.
                this.getView().setEnable(false, row[i], new String[] { "level" });

                exists.put(map.get("id"), map.get("number"));

                i++;
            }
        }
        cacheRightIds(exists);
        if (hasSkip) {
            this.getView().showTipNotification(ResManager.loadKDString("右侧已存在的成员不会重复添加", "OrganizationViewEditPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
    }
}
