/*
 * Builds the member-picker tree for one dimension of a model from the settings in a
 * MemberF7Parameter. It queries member rows and, when asked, period variable rows, turns each row
 * map into a TreeNode, and drops rows that fail the permission check or fall outside a cut-tree
 * parent set. It then links nodes by parent id and puts several top-level nodes under a hidden
 * root. getRoot is overridden to run buildRootTree for the first load, and in step-load mode
 * getChildrenNode fetches one level of children per expanded node. Nodes marked as selected in
 * transNode are checked in afterBuilderTree, and the custom-filter id set used by isDisabled is
 * loaded once per builder and reused.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 动态树的build，目前支持成员、变量类型的树型维度
 *
 */
public class DynamicTreeBuilder extends BaseTreeBuilder {

    /***
     * 数据类型的属性名
     */
    protected static final String DATA_TYPE = "dt";

    /***
     * 数据类型的属性名 -变量类型
     */
    protected static final String DATA_TYPE_VAR = "v";

    /**
     * Holds every setting the builder reads: entity, fields, filters, view, permission ids,
     * selection and display flags. It is set once in the constructor.
     */
    private final MemberF7Parameter f7Parameter;

    public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new DynamicTreeBuilder(f7Parameter);
    }

    /**
     * Same as the one-argument factory, but also attaches the stats object that the query methods
     * write their begin and end entries to.
     */
    public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
        DynamicTreeBuilder builder = get(f7Parameter);
        builder.setStats(stats);
        return builder;
    }

    protected DynamicTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected MemberF7Parameter getF7Parameter() {
        return this.f7Parameter;
    }

    @Override
    protected TreeNode getFocusNode(TreeNode root) {
        // Starts from the base focus node. When variables are shown and that node is the "root"
        // node, the loop keeps the last child whose id matches none of the three variable group
        // ids, so focus lands on a member branch rather than a variable group.
        TreeNode _root = super.getFocusNode(root);
        if (this.getF7Parameter().isShowVariable() && _root.getId().equals("root")) {
            // 聚焦到非变量分组的节点
            for (TreeNode _node : _root.getChildren()) {
                Long nodeId = IDUtils.toLong(_node.getId());
                if ((F7Constant.VAR_TYPE_ID.compareTo(nodeId) != 0)
                        && (F7Constant.MULTI_VAR_ID.compareTo(nodeId) != 0)
                        && (F7Constant.SINGLE_VAR_ID.compareTo(nodeId) != 0)) {
                    _root = _node;
                }
            }
        }
        MemberF7Parameter _f7Param = this.getF7Parameter();
        // Only the first key that the selected-data map's iterator returns is used to move the
        // focus. Any other selected ids have no effect here.
        Map<Long, Integer> selectedData = _f7Param.getSelectedData();
        if (selectedData != null && !selectedData.isEmpty()) {
            Long firstId = selectedData.keySet().iterator().next();
            TreeNode _node = _root.getTreeNode(firstId.toString());
            // The selected member may be missing from the loaded tree, for example below the
            // step-load level. In that case its parent is looked up in the model cache and used
            // instead, but only one level up.
            if (_node == null) {
                IModelCacheHelper modelCache = _f7Param.getModelCacheHelper();
                Dimension dimension = modelCache.getDimension(_f7Param.getDimensionId());
                Member member = dimension.getMember(_f7Param.getViewId(), firstId);
                if (member != null && member.getParentId() != null) {
                    _node = _root.getTreeNode(member.getParentId().toString());
                }
            }
            // If neither the member nor its parent is in the tree, focus stays on the node chosen
            // above.
            if (_node != null) {
                _root = _node;
            }
        }
        return _root;
    }

    @Override
    protected void nodeClick(TreeView treeView, TreeNode node) {
        // Clicks go to the base handling only for function type 0. For any other type, including
        // 1, where nodes are checked in afterBuilderTree, the click does nothing here.
        if (this.getF7Parameter().getFunctionType() == 0) {
            super.nodeClick(treeView, node);
        }
    }

    /***
     * 缓存树节点的key
     * @return
     */
    @Override
    protected String getCacheTreeKey() {
        // The tree key is added as a suffix so that trees with different keys on one page keep
        // their cached node data under separate entries.
        if (StringUtils.isNotEmpty(this.getTreeKey())) {
            return "CACHE_F7_TREE_MEMBER_NODE_DATA_" + this.getTreeKey();
        }
        return "CACHE_F7_TREE_MEMBER_NODE_DATA";
    }

    /***
     * 加载树的最靠顶部层级的维成员的过滤条件
     * @return
     */
    protected QFilter[] getInitRootFilters() {
        // Matches the dimension's own top member: the row whose number equals the dimension number
        // and whose level is at most 1. The view condition is added only for the view-member
        // entity.
        MemberF7Parameter f7Param = this.getF7Parameter();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", f7Param.getModelId());
        builder.add("dimension", "=", f7Param.getDimensionId());
        // 根据编码增加过滤
        builder.add("number", "=", f7Param.getDimensionNumber());
        if ("eb_viewmember".equals(f7Param.entityNumber())) {
            builder.add("view", "=", f7Param.getViewId());
        }
        builder.add("level", "<=", Integer.valueOf(1));
        return builder.toArray();
    }

    /**
     * Built lazily on the first call of getInitFields and then reused, so later changes to the
     * order or fields are not picked up.
     */
    private String initFields = null;

    /***
     * 加载树的所有数据的查询字段
     * @return
     */
    protected String getInitFields() {
        // Adds to the configured fields every order field they lack, so that the in-memory re-sort
        // in fillBackParentData can read those fields from each row. For example, fields
        // "id,number,name" with order "level, dseq, number" give "id,number,name,level,dseq". The
        // check is a substring test, so an order field counts as present if its name appears
        // anywhere in the field string.
        if (initFields == null) {
            initFields = this.getF7Parameter().fields();
            String tmpStr = getInitOrder();
            if (StringUtils.isNotEmpty(tmpStr)) {
                String[] tmpStrs = tmpStr.split(",");
                for (String _field : tmpStrs) {
                    if (initFields.indexOf(_field.trim()) == -1) {
                        initFields = initFields + "," + _field.trim();
                    }
                }
            }
        }
        return initFields;
    }

    /***
     * 加载树的所有数据的过滤条件
     * @return
     */
    protected QFilter[] getInitFilters() {
        // Works on a new list, so filters appended by replaceFilter do not go into the parameter's
        // own list.
        List<QFilter> _filters = new ArrayList<QFilter>(this.getF7Parameter().filters(true).getFilters());
        // In step load the first query stops at stopLevel (3 unless changed), so levels up to 3
        // are loaded now and deeper levels come from getChildrenNode when a node is expanded.
        if (this.getF7Parameter().isStepLoad()) { // 分步加载
            replaceFilter(_filters, new QFilter("level", "<=", this.getStopLevel()));
        }
        // When leaves are hidden, the isleaf condition is forced to "0", replacing any existing
        // isleaf filter rather than adding a second one.
        if (!this.getF7Parameter().isShowLeaf()) {
            // 不显示叶子节点，则关键的isleaf条件要加进去
            replaceFilter(_filters, new QFilter("isleaf", "=", "0"));
        }
        return _filters.toArray(new QFilter[0]);
    }

    /***
     * 加载树的所有数据的排序
     * @return
     */
    protected String getInitOrder() {
        // 预算期间则特殊处理下,按longnumber排序
        if (StringUtils.equals("BudgetPeriod", this.getF7Parameter().getDimensionNumber())) {
            // Budget periods are sorted by their full path number so that each period comes right
            // after its ancestors. Every other dimension is sorted by level, then dseq, then
            // number.
            return "longnumber";
        }
        return "level, dseq, number";
    }

    /***
     * 加载最高层级的子级成员的过滤条件
     * @return
     */
    protected QFilter[] getInitParentFilters() {
        // The isleaf condition is removed so that queryInitParentData also sees matching leaves,
        // because the parents of those leaves must be kept in a cut tree.
        QFBuilder builder = this.getF7Parameter().listFilter();
        builder.remove("isleaf"); // 去掉叶子
        return builder.toArrays();
    }

    /***
     * 动态加载的过滤条件(分步加载才会有这个条件)
     * @param parent
     * @return
     */
    protected QFilter[] getStepFilters(TreeNode parent) {
        // Uses the base filters with the parent condition set to the expanded node's id, so the
        // query returns only that node's direct children.
        List<QFilter> _filters = new ArrayList<>(this.getF7Parameter().filters().getFilters());
        replaceFilter(_filters, new QFilter("parent", "=", IDUtils.toLong(parent.getId())));
        if (!this.getF7Parameter().isShowLeaf()) {
            replaceFilter(_filters, new QFilter("isleaf", "=", "0"));
        }
        return _filters.toArray(new QFilter[0]);
    }

    /**
     * Looks for the first filter on the same property. If one is found, its compare operator and
     * value are overwritten in that same object; otherwise the new filter is appended. For
     * example, an existing "level <= 5" becomes "level <= 3". A null list or filter is ignored.
     */
    protected void replaceFilter(List<QFilter> filters, QFilter filter) {
        if (filters == null || filter == null) {
            return;
        }
        QFilter _exitFilter = null;
        for (QFilter _filter : filters) {
            if (_filter.getProperty().equals(filter.getProperty())) {
                _exitFilter = _filter;
                break;
            }
        }
        if (_exitFilter != null) {
            _exitFilter.__setCP(filter.getCP());
            _exitFilter.__setValue(filter.getValue());
        } else {
            filters.add(filter);
        }
    }


    /***
     * 分步加载停止的层级
     */
    private int stopLevel = 3;

    /**
     * 设置停止的层级
     *
     * @param stopLevel
     */
    public void setStopLevel(int stopLevel) {
        // getInitFilters reads this value when the tree data is queried, so it must be set before
        // the tree is built to take effect.
        this.stopLevel = stopLevel;
    }

    /**
     * 当前的停止的层
     *
     * @return
     */
    public int getStopLevel() {
        return this.stopLevel;
    }

    @Override
    protected void afterBuilderTree(@NotNull TreeView treeView) {
        // In function type 1, nodes collected by checkHasSelect during transNode are checked in
        // the view once the base build has finished.
        super.afterBuilderTree(treeView);
        if (this.getF7Parameter().getFunctionType() == 1 && CollectionUtils.isNotEmpty(this.getSelected())) {
            treeView.checkNodesWithoutChild(this.getSelected());
        }
    }

    @Override
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        // The first load always builds the tree here rather than in the base getRoot, which is
        // used only as the hidden holder for several top-level nodes.
        return this.buildRootTree(pageCache);
    }

    /**
     * Variable nodes are added before member nodes, so when both exist the variable group comes
     * first under the hidden root.
     */
    protected TreeNode buildRootTree(@NotNull IPageCache pageCache) {
        MemberF7Parameter _f7Param = this.getF7Parameter();
        List<TreeNode> nodes = new ArrayList<>(16);
        // 1.处理变量
        if (_f7Param.isShowVariable()) {
            List<Map<String, Object>> varTreeData = this.queryVariableData();
            if (CollectionUtils.isNotEmpty(varTreeData)) {
                nodes.addAll(this.transVarTreeNodes(varTreeData));
            }
        }
        // 2.处理成员
        List<Map<String, Object>> memberTreeData = this.queryInitData();
        // The result is null unless the tree is cut. With null, transTreeNodes keeps every queried
        // row.
        Set<String> parentData = queryInitParentData(memberTreeData);
        List<TreeNode> memNodes = transTreeNodes(memberTreeData, parentData, pageCache);
        nodes.addAll(memNodes);

        // Strips the row data from member nodes and empty child lists before the shape of the
        // result is chosen.
        this.afterTransTreeNodes(nodes); // 树节点处理后

        // A single top node becomes the tree root itself. Its parent id is cleared so that it is
        // not treated as a child of anything.
        if (nodes.size() == 1) { // 返会一个节点，则可能是根节点
            TreeNode _root = nodes.get(0);
            _root.setParentid("");
            return _root;
        }
        TreeNode root;
        // 虚拟根节点
        if (nodes.isEmpty()) {
            // Nothing survived the filters, so the dimension's top member is loaded alone to serve
            // as an empty root.
            root = createRoot();
        } else { // 如果有多个，视为一个集合，由树的虚拟节点进行处理
            // With two or more top nodes, for example the variable root plus the member root, a
            // hidden root from the base builder is created and each top node is re-parented to it.
            this.setShowRoot(false);
            root = super.getRoot(pageCache);
            for (TreeNode _child : nodes) {
                _child.setParentid(root.getId());
                root.addChild(_child);
            }
        }

        return root;
    }

    /**
     * Links variable nodes in the same way as transTreeNodes, but only through the direct parent.
     * A node whose parent is missing and whose grouptype is not "2" is moved under the
     * period-variable group when that group node exists; a node with grouptype "2" whose parent is
     * missing is left out of the tree.
     */
    private List<TreeNode> transVarTreeNodes(List<Map<String, Object>> varTreeData) {
        TreeNode root = null;
        boolean hasView = this.getF7Parameter().isView();
        final Map<String, TreeNode> _tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(varTreeData.size());
        Set<String> noPermission = Sets.newLinkedHashSet();
        for (Map<String, Object> _data : varTreeData) {
            TreeNode node = transNode(_data);
            // In view mode the permission check uses the member id; otherwise it uses the row id.
            Long nodeId = hasView ? this.getNodeMemberId(_data) : this.getNodeId(_data);
            if (this.hasVerifyPermission(_data)) {
                if (!verifyPermission(nodeId)) {
                    if (!isRootNode(node)) {
                        noPermission.add(nodeId.toString());
                    }
                }
            }
            _tmpNodeMap.put(node.getId(), node);
        }
        // Removal happens after every node is mapped, so the children of a removed node are then
        // handled as nodes with a missing parent.
        if (!noPermission.isEmpty()) {
            for (String _nodeId : noPermission) {
                _tmpNodeMap.remove(_nodeId);
            }
        }
        final List<TreeNode> nodes = Lists.newLinkedList();
        for (TreeNode _node : _tmpNodeMap.values()) {
            // Only the variable root is returned in the list. Every other variable node ends up
            // below it or is left out.
            if (F7Constant.VAR_TYPE_ID.toString().equals(_node.getId())) {
                if (root == null) {
                    root = _node;
                }
                nodes.add(_node);
                continue;
            }
            TreeNode parent = _tmpNodeMap.get(_node.getParentid());
            if (parent != null) {
                parent.addChild(_node);
                continue;
            }

            // 变量分组处理
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) _node.getData();
            // The row data is read back from the node because transNode stored the original map
            // there.
            if (!"2".equals(data.get("grouptype"))) {
                _node.setParentid(F7Constant.SINGLE_VAR_ID.toString());
                parent = _tmpNodeMap.get(_node.getParentid());
                if (parent != null) {
                    parent.addChild(_node);
                }
            }
        }
        return nodes;
    }

    @Override
    protected void cacheNode(@NotNull IPageCache pageCache, @NotNull String cacheKey, TreeNode root) {
        // Besides the base cache, the variable subtree is cached on its own under the variable
        // key, found by its fixed root id.
        super.cacheNode(pageCache, cacheKey, root);
        if (this.getF7Parameter().isShowVariable()) {
            TreeNode varRoot = root.getTreeNode(F7Constant.VAR_TYPE_ID.toString());
            if (varRoot != null) {
                F7TreeUtils.cacheTreeNodeData(pageCache, "CACHE_F7_TREE_VAR_NODE_DATA", varRoot, this.getStats());
            }
        }
    }

    /***
     * 创建统一的虚拟根节点
     * @return
     */
    protected TreeNode createRoot() {
        // Loads the dimension's top member through the cached single-object loader, using the same
        // model, dimension and number conditions as getInitRootFilters.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getF7Parameter().getModelId());
        builder.add("dimension", "=", this.getF7Parameter().getDimensionId());
        // 根据编码增加过滤
        builder.add("number", "=", this.getF7Parameter().getDimensionNumber());
        DynamicObject rootMember = BusinessDataServiceHelper.loadSingleFromCache(this.getF7Parameter().baseEntityNumber(), "id,number,name",
                builder.toArray());
        TreeNode root = new TreeNode("", rootMember.getString("id"), rootMember.getString("name"));
        // The empty root is disabled when the root cannot be selected, or when it can but lies
        // outside the select range or the custom filter.
        if (!this.getF7Parameter().isCanSelectRoot()) {
            root.setDisabled(true);
        } else {
            if (this.isDisabled(rootMember.getLong("id"))) {
                root.setDisabled(true);
            }
        }
        return root;
    }

    /**
     * Ids allowed by the custom filter. The set is filled on the first isDisabled call that needs
     * it and stays for the life of this builder.
     */
    private Set<Long> cusFilterIds = null;

    /**
     * The select range takes precedence: when it is set, membership alone decides, so an empty
     * range disables every member. Otherwise the custom filter decides, and with neither set
     * nothing is disabled here.
     */
    private boolean isDisabled(Long memberId) {
        boolean isDisabled = false;
        if (this.getF7Parameter().getSelectRangeIds() != null) {
            if (!this.getF7Parameter().getSelectRangeIds().contains(memberId)) {
                isDisabled = true;
            }
        } else if (this.getF7Parameter().getCustomCommFilters() != null) {
            // The filter query runs once. If it throws, the error is logged and the set stays
            // empty, so every member checked after that is disabled.
            if (cusFilterIds == null) {
                cusFilterIds = new HashSet<>();
                try {
                    QFilter filter = this.getF7Parameter().customCommFilter();
                    if (filter != null) {
                        filter.and("model", "=", this.getF7Parameter().getModelId()).and("dimension", "=", this.getF7Parameter().getDimensionId());
                        String entityNumber = this.getF7Parameter().entityNumber();
                        if ("eb_viewmember".equals(entityNumber)) {
                            // View members are matched by their memberid column, so the set holds
                            // member ids as with the other entity.
                            try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberRangeIds", this.getF7Parameter().entityNumber(), "memberid", filter.toArray(),
                                    null)) {
                                if (ds != null) {
                                    for (Row row : ds) {
                                        cusFilterIds.add(row.getLong("memberid"));
                                    }
                                }
                            }
                        } else {
                            // For other entities the primary keys of matching rows are used, up to
                            // 100000 of them.
                            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(this.getF7Parameter().entityNumber(), filter.toArray(), null, 100000);
                            if (pks != null) {
                                cusFilterIds.addAll(IDUtils.toLongs(pks));
                            }
                        }
                    }
                } catch (Throwable ex) {
                    this.log.error("load-cus-filter-error", ex);
                }
            }
            if (!cusFilterIds.contains(memberId)) {
                isDisabled = true;
            }
        }
        return isDisabled;
    }

    /***
     * 转成所需要的树节点
     * @param memberTreeData
     * @return
     */
    protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> memberTreeData, Set<String> parentData, IPageCache pageCache) {
        // Turns queried rows into a forest in four stages: map and prune the rows, re-key them to
        // member ids in view mode, drop unpermitted nodes, then link each node to the nearest
        // ancestor that is present.
        TreeNode root = null;
        boolean hasView = this.getF7Parameter().isView();
        Map<String, TreeNode> _tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(memberTreeData.size());
        Set<String> noPermission = Sets.newLinkedHashSet();
        // 加入view判断
        IModelCacheHelper modelCacheHelper = this.getF7Parameter().getModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(this.getF7Parameter().getDimensionId());
        // The view is used for ancestor lookups when one exists for the view id; otherwise the
        // whole dimension is used. Both are later cast to AbstractTree.
        Object view = dimension.getView(this.getF7Parameter().getViewId());
        if (view == null) {
            view = dimension;
        }
        for (Map<String, Object> _data : memberTreeData) {
            TreeNode node = transNode(_data);
            boolean isRoot = isRootNode(node);
            // In a cut tree, a row whose id is not in the parent set is skipped unless it is a
            // root. The ids in the set are view ids in view mode, which matches node ids before
            // transNodeId runs.
            if (parentData != null && !parentData.contains(node.getId())) {
                if (!isRoot) {
                    continue;
                }
            }
            // In view mode nodeId is the member id, which is the key that transNodeId will give
            // this node, so the removal below matches after re-keying.
            Long nodeId = hasView ? this.getNodeMemberId(_data) : this.getNodeId(_data);
            if (this.hasVerifyPermission(_data)) {
                if (!verifyPermission(nodeId)) {
                    if (!isRoot) {
                        noPermission.add(nodeId.toString());
                    }
                }
            }
            _tmpNodeMap.put(node.getId(), node);
        }
        // 处理视图id
        _tmpNodeMap = transNodeId(_tmpNodeMap);
        if (!noPermission.isEmpty()) {
            for (String _nodeId : noPermission) {
                _tmpNodeMap.remove(_nodeId);
            }
        }

        // 增加数量缓存
        if (pageCache != null) {
            // Stores in the page cache, as a string, the number of nodes left after cutting and
            // permission removal.
            pageCache.put("CACHE_TREE_ALL", String.valueOf(_tmpNodeMap.size()));
        }

        final List<TreeNode> nodes = Lists.newLinkedList();
        final List<TreeNode> noParent = Lists.newLinkedList(); // 没有父级的节点
        // A node whose parent is missing is tried against its higher ancestors first. Only if none
        // is present does it count as having no parent.
        for (TreeNode _node : _tmpNodeMap.values()) {
            // 这个起始认为根节点
            if (isRootNode(_node)) {
                if (root == null) {
                    // Only the first root met is used to gather nodes that have no parent.
                    root = _node;
                }
                nodes.add(_node);
                continue;
            }
            TreeNode parent = getHasPermParentNode(_node, _tmpNodeMap, (AbstractTree) view);
            if (parent != null) {
                parent.addChild(_node);
                continue;
            }
            noParent.add(_node);
        }
        // Nodes with no parent present go under the first root. Without a root they become
        // top-level nodes with an empty parent, which shows them as separate paths.
        if (!noParent.isEmpty()) {
            if (root != null) {
                // 有根节点，那么父级节点视为根折叠下
                for (TreeNode _node : noParent) {
                    _node.setParentid(root.getId());
                    root.addChild(_node);
                }
            } else {
                // 没有根节点，那么视为展示路径
                for (TreeNode _node : noParent) {
                    _node.setParentid("");
                    nodes.add(_node);
                }
            }
        }

        // 排序
        if (this.getF7Parameter().isShowAnalyseMember() && root != null) {
            TreeUtils.sortNodes(root, TreeUtils.getSortByMemberSource(this.getF7Parameter().isView()));
        }

        return nodes;
    }


    /***
     * 获取有权限的父级节点(也需要处理其父级)
     * 这里由于有合并的存在，因此需要处理原始父级被隐藏的情况
     * @param node
     * @param nodeMap
     * @param dimTree
     * @return
     */
    protected TreeNode getHasPermParentNode(TreeNode node, Map<String, TreeNode> nodeMap, AbstractTree dimTree) {
        // Returns the direct parent if it is in the map. Otherwise it walks the member's path
        // number upward until it finds an ancestor that is in the map. For "A!B!C!D" the walk
        // tries B and then A; element C, the direct parent, was already tried. This happens only
        // for nodes that carry row data; otherwise the result is null when the direct parent is
        // missing.
        if (node == null || nodeMap == null || dimTree == null) {
            return null;
        }
        TreeNode parent = nodeMap.get(node.getParentid());
        if ((parent == null) && (node.getData() instanceof Map)) {
            // 父级没有（可能没有权限，也可能被合并了起来）
            Member member = dimTree.getMember(IDUtils.toLong(node.getId()));
            if (member != null) {
                String[] numbers = member.getLongNumber().split("!");
                for (int index = (numbers.length - 3); (index >= 0) && (parent == null); index--) { // 跳过自身及已查找过的直接父级
                    member = dimTree.getMember(numbers[index]);
                    if (member != null) {
                        parent = nodeMap.get(member.getId().toString());
                    }
                }
            }
        }

        return parent;
    }

    protected void afterTransTreeNodes(List<TreeNode> nodes) {
        this.checkNode(nodes);
    }

    protected boolean isRootNode(TreeNode node) {
        // A node counts as a root when its parent id is empty or "0"; the variable root, for
        // example, is given parent 0 in queryVariableData.
        return StringUtils.isEmpty(node.getParentid()) || "0".equals(node.getParentid());
    }

    /**
     * 转换为ViewId
     *
     * @param nodeMap
     * @return
     */
    protected Map<String, TreeNode> transNodeId(Map<String, TreeNode> nodeMap) {
        // 需要转换的是视图
        if (!this.getF7Parameter().isView()) {
            return nodeMap;
        }
        Map<String, TreeNode> _tmpNodeMap = new LinkedHashMap<String, TreeNode>(nodeMap.size());
        for (TreeNode _node : nodeMap.values()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> _data = (Map<String, Object>) _node.getData();
            Long _memberId = (Long) _data.get("memberid");
            // The node's id changes in place, but the map being iterated keeps its view-id keys,
            // so the parent lookup below still finds parents by their view ids.
            _node.setId(_memberId.toString());

            // A parent that is not in the map leaves this node's parent id as a view id, which
            // later lookups by member id will not match. If two rows share a member id, the later
            // one replaces the earlier one in the new map.
            TreeNode _parent = nodeMap.get(_node.getParentid());
            if (_parent != null) {
                Long _pMemberId = (Long) this.getTreeNodeProperty(_parent, "memberid");
                _node.setParentid(_pMemberId.toString());
            }
            _tmpNodeMap.put(_node.getId(), _node);
        }
        return _tmpNodeMap;
    }

    /**
     * Skipped in step load, so node data and the empty child placeholders added by transNode stay
     * on the nodes.
     */
    protected void checkNode(List<TreeNode> nodes) {
        if (this.getF7Parameter().isStepLoad()) {
            return;
        }
        nodes.forEach(this::checkNodeData);
    }

    /**
     * Recursively clears the data of every node whose map lacks the "dt" key, which means member
     * rows, while variable rows keep theirs. It also turns empty child lists into null, which
     * removes the expand placeholder from non-leaf nodes whose children were not loaded.
     */
    private void checkNodeData(TreeNode node) {
        if (node == null) {
            return;
        }
        if (node.getData() instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> nodeData = (Map<String, Object>) node.getData();
            if (this.hasClearNodeData(nodeData)) {
                node.setData(null);
            }
        }
        // 递归子节点
        List<TreeNode> _children = node.getChildren();
        if (_children != null) {
            if (_children.isEmpty()) {
                node.setChildren(null);
            } else { // 递归设置处理
                for (TreeNode _child : _children) {
                    this.checkNodeData(_child);
                }
            }
        }
    }

    /**
     * 是否需要清空节点数据
     *
     * @param nodeData
     * @return
     */
    protected boolean hasClearNodeData(Map<String, Object> nodeData) {
        // A node's data is cleared when it has no data map or when the map has no "dt" entry.
        return nodeData == null || !nodeData.containsKey(DATA_TYPE);
    }

    /**
     * Returns null when the node or name is null, or when the node's data is not a map.
     */
    protected Object getTreeNodeProperty(TreeNode node, String propertyName) {
        if (node == null || propertyName == null) {
            return null;
        }
        if (node.getData() instanceof Map) {
            return ((Map<?, ?>) node.getData()).get(propertyName);
        }
        return null;
    }

    // 按需转换
    protected List<TreeNode> transTreeNodes(@NotNull TreeNode parent, TreeNode root, @NotNull List<Map<String, Object>> treeData) {
        // Step-load conversion: unpermitted rows are skipped, which cuts off their whole branch.
        // Each node takes its member id in view mode and the expanded node's id as its parent. No
        // cut-tree or ancestor handling is done here.
        List<TreeNode> children = Lists.newLinkedList();
        for (Map<String, Object> _data : treeData) {
            Long nodeId = this.getF7Parameter().isView() ? this.getNodeMemberId(_data) : this.getNodeId(_data);
            if (this.hasVerifyPermission(_data)) {
                if (!verifyPermission(nodeId)) {
                    continue;
                }
            }
            TreeNode node = transNode(_data);
            node.setId(nodeId.toString()); // 加入维视图的特殊处理
            node.setParentid(parent.getId());
            children.add(node);
        }
        return children;
    }

    /***
     * 初始化查询出头节点的所有数据
     * @return
     */
    protected List<Map<String, Object>> queryInitData() {
        // Returns the rows matched by the init filters. When the first row is not the dimension's
        // top member, a one-row root query is run and its result is placed in front, so the tree
        // still has a top even when the filters exclude it, for example when leaves only are
        // matched.
        List<Map<String, Object>> memberTreeDate = Lists.newLinkedList();
        this.getStats().addInfo("begin-query-initData.");
        MemberF7Parameter _f7Param = this.getF7Parameter();
        String entityNumber = _f7Param.entityNumber();

        // 1.查询基本信息
        List<Map<String, Object>> filterData;
        Map<String, Object> root = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, this.getInitFields(), this.getInitFilters(), this.getInitOrder())) {
            filterData = CommonServiceHelper.transDataSet(ds);
        }
        // 判断有无rootNode
        if (!filterData.isEmpty()) {
            Map<String, Object> data = filterData.get(0);
            // This check relies on the init order putting the top member first: level comes first
            // in the usual order, and the shortest path number comes first for budget periods.
            if (_f7Param.getDimensionNumber().equals(data.get("number"))) {
                root = data;
            }
        }

        // 2.查询根节点(如果没找到的话)
        if (root == null) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeRootData", entityNumber, this.getInitFields(), this.getInitRootFilters(), this.getInitOrder(),
                    1)) {
                List<Map<String, Object>> rootData = CommonServiceHelper.transDataSet(ds);
                memberTreeDate.addAll(rootData);
            }
        }

        memberTreeDate.addAll(filterData);

        this.getStats().add("end-query-initData.");
        return memberTreeDate;
    }

    /***
     * 初始化查询出父数据
     * @return
     */
    protected Set<String> queryInitParentData(List<Map<String, Object>> memberTreeData) {
        // Returns null when the tree is not cut, which turns off pruning in transTreeNodes.
        // Otherwise it returns the ids that are allowed to stay. The three branches differ by
        // whether leaves are shown and whether a select range is set.
        MemberF7Parameter _f7Param = this.getF7Parameter();
        if (!_f7Param.isCutTree()) {
            return null;
        }
        Set<String> parentData = Sets.newLinkedHashSetWithExpectedSize(1024);

        String entityNumber = _f7Param.entityNumber();
        Set<String> parentNumberSet = Sets.newLinkedHashSet();
        this.getStats().add("begin-query-initParentData.");
        if (_f7Param.isShowLeaf()) {
            // With leaves shown and no range, only the matched ids themselves are kept. Their
            // ancestors are not added in this branch.
            if (_f7Param.getSelectRangeIds() == null) { // 不用过滤了，全量获取即可
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, "id", this.getInitParentFilters(), null)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            parentData.add(row.getString("id"));
                        }
                    }
                }
            } else {
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, "id,parent,isleaf,longnumber", this.getInitParentFilters(), null)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            parentData.add(row.getString("id"));
                            parentData.add(row.getString("parent"));

                            String longNumber = row.getString("longnumber");
                            String[] parentNumbers = longNumber.split("!");
                            // Nulling the last path element leaves out the member itself and keeps
                            // only the numbers of its ancestors. The nulls are removed in
                            // fillBackParentData.
                            parentNumbers[parentNumbers.length - 1] = null;
                            parentNumberSet.addAll(Arrays.asList(parentNumbers));
                        }
                    }
                }
                this.fillBackParentData(_f7Param, parentNumberSet, parentData, memberTreeData);
            }
        } else {
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, "id,parent,isleaf,longnumber", this.getInitParentFilters(), null).distinct()) {
                if (ds != null) {
                    for (Row row : ds) {
                        String longNumber = row.getString("longnumber");
                        String[] parentNumbers = longNumber.split("!");
                        // With leaves hidden, a matched leaf contributes its parent and its
                        // ancestors, while a matched non-leaf contributes its own id and every
                        // number on its path, itself included.
                        if (row.getBoolean("isleaf")) {
                            parentData.add(row.getString("parent"));
                            // 去掉最后一个(自身)
                            parentNumbers[parentNumbers.length - 1] = null;
                        } else {
                            // 也加入节点
                            parentData.add(row.getString("id"));
                        }
                        parentNumberSet.addAll(Arrays.asList(parentNumbers));
                    }
                }
            }
            fillBackParentData(_f7Param, parentNumberSet, parentData, memberTreeData);
        }

        this.getStats().add("end-query-initParentData.");
        return parentData;
    }

    /**
     * Turns the collected ancestor numbers into the ids of non-leaf members, which are view ids in
     * view mode, limited to permitted ids when permission is checked. It adds the ancestor chains
     * found in the loaded rows, then fetches and merges any kept ids whose rows were not loaded
     * yet.
     */
    private void fillBackParentData(final MemberF7Parameter f7Param, final Set<String> parentNumberSet, final Set<String> parentData, final List<Map<String, Object>> memberTreeData) {
        if (f7Param == null || parentNumberSet == null || parentNumberSet.isEmpty() || parentData == null || memberTreeData == null) {
            return;
        }
        IModelCacheHelper modelCache = f7Param.getModelCacheHelper();
        final Dimension dimension = modelCache.getDimension(f7Param.getDimensionId());
        final View view = dimension.getView(f7Param.getViewId());

        // Removes the placeholder nulls left by the path splitting in queryInitParentData.
        parentNumberSet.remove(null);

        // 获取具有查询权限的父级
        Set<Long> permMemberIds = f7Param.isVerifyPermission() ? f7Param.getPermissionIds() : null;

        final Set<Long> pMemberIds;
        if (view != null) {
            if (permMemberIds != null) {
                pMemberIds = view.getMember(parentNumberSet).stream().filter(Objects::nonNull).filter(m -> !m.isLeaf() && permMemberIds.contains(m.getId()))
                        .map(m -> ((ViewMember) m).getVid()).collect(Collectors.toSet());
            } else {
                pMemberIds = view.getMember(parentNumberSet).stream().filter(Objects::nonNull).filter(m -> !m.isLeaf()).map(m -> ((ViewMember) m).getVid())
                        .collect(Collectors.toSet());
            }
        } else {
            if (permMemberIds != null) {
                pMemberIds = dimension.getMember(parentNumberSet).stream().filter(Objects::nonNull).filter(m -> !m.isLeaf() && permMemberIds.contains(m.getId())).map(Member::getId)
                        .collect(Collectors.toSet());
            } else {
                pMemberIds = dimension.getMember(parentNumberSet).stream().filter(Objects::nonNull).filter(m -> !m.isLeaf()).map(Member::getId).collect(Collectors.toSet());
            }
        }
        parentData.addAll(IDUtils.toStringCollection(pMemberIds));

        // 需要把这个节点往上都加下
        this.getStats().addInfo("queryInitParentData-size=" + parentData.size());
        if (parentData.isEmpty() || memberTreeData == null || memberTreeData.isEmpty()) {
            return;
        }

        // 构建节点的父子关系Map
        Map<String, String> parentMap = Maps.newHashMapWithExpectedSize(memberTreeData.size());
        for (Map<String, Object> member : memberTreeData) {
            // Maps each loaded row's id to its "parent.id", both as strings. Only loaded rows can
            // be climbed this way.
            parentMap.put(IDUtils.toString(member.get("id")), IDUtils.toString(member.get("parent.id")));
        }

        // 收集所有父节点ID
        Set<String> allParentIds = Sets.newLinkedHashSet();
        for (String _parentId : parentData) {
            findAllParents(_parentId, parentMap, allParentIds);
        }

        // 从所有父节点中移除根节点标识
        allParentIds.remove("0");

        // 将所有父节点添加到parentData中
        parentData.addAll(allParentIds);


        // Some kept ids may have no row in the loaded data, such as ancestors left out by the
        // level or isleaf filters. Those rows are fetched with the init fields so that
        // transTreeNodes can build them.
        if (!CollectionUtils.containsAll(parentMap.keySet(), parentData)) {
            // 获取在parentMap中不存在的ID
            Set<String> noExistIds = parentData.stream().filter(_id -> !parentMap.containsKey(_id)).collect(Collectors.toSet());
            if (!noExistIds.isEmpty()) {
                QFilter filter = new QFilter("id", "in", IDUtils.toLongs(noExistIds));

                // 查询这些ID的父成员数据
                List<Map<String, Object>> _parentMembers;
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", f7Param.entityNumber(), this.getInitFields(), filter.toArray(), this.getInitOrder())) {
                    _parentMembers = CommonServiceHelper.transDataSet(ds);
                }

                // 将查询到的父节点数据添加到原始数据中
                memberTreeData.addAll(_parentMembers);

                // 按照初始排序重新排序数据
                String order = this.getInitOrder();
                if (StringUtils.isNotEmpty(order)) {
                    String[] orders = order.split(",");
                    // Compares two rows field by field in the init order and stops at the first
                    // field that differs. A field where either value is not Comparable counts as
                    // equal. For example, level 2 against level 3 gives a negative result before
                    // dseq is read.
                    Comparator<Map<String, Object>> comparator = (m1, m2) -> {
                        int re = 0;
                        for (String _order : orders) {
                            Object value1 = m1.get(_order.trim());
                            Object value2 = m2.get(_order.trim());

                            if (value1 instanceof Comparable && value2 instanceof Comparable) {
                                re = ((Comparable) value1).compareTo((Comparable) value2);
                            }

                            if (re != 0) {
                                break;
                            }
                        }
                        return re;
                    };
                    // Re-sorting puts the appended ancestor rows back into load order. The root
                    // detection in queryInitData has already run, so this order only affects how
                    // nodes are linked and appended.
                    memberTreeData.sort(comparator);
                }
            }
        }
    }

    // 递归查找所有父节点
    private void findAllParents(String memberId, Map<String, String> parentMap, Set<String> parentData) {
        // Adds the id and then follows the parent map upward until it reaches an id that has no
        // entry. For the map C→B, B→A, A→0, starting at C adds C, B, A and 0; the caller then
        // removes "0".
        if (memberId == null) {
            return;
        }

        // 将当前节点添加到结果集中
        parentData.add(memberId);

        // 获取当前节点的父节点ID
        String parentId = parentMap.get(memberId);
        if (parentId != null) {
            // 递归查找父节点的父节点
            parentData.add(parentId);
            findAllParents(parentId, parentMap, parentData);
        }
    }

    /***
     * 初始化查询变量数据
     * @return
     */
    protected List<Map<String, Object>> queryVariableData() {
        // Variable type 1 excludes custom groups (grouptype "2"), type 2 keeps only them, and any
        // other value applies no grouptype filter.
        final MemberF7Parameter _f7Param = this.getF7Parameter();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", _f7Param.getModelId());
        builder.add("dimension", "=", _f7Param.getDimensionId());
        if (_f7Param.getVariableType() == 1) {
            builder.add("grouptype", "!=", "2"); // 全部排除自定义的分组
        } else if (_f7Param.getVariableType() == 2) {
            builder.add("grouptype", "=", "2"); // 只自定义的分组
        }
        // 追加过滤条件
        QFilter _varFilters = this.getF7Parameter().varFilters();
        if (_varFilters != null) {
            builder.add(_varFilters);
        }
        // 用来支持IDs范围过滤
        Set<Long> selectRangeIds = this.getF7Parameter().getSelectRangeIds();
        if (selectRangeIds != null) {
            Set<Long> tmpIds = new HashSet<>(selectRangeIds);
            // An empty range is replaced by the single id 0, which the code's note says is meant
            // to return no variables.
            if (tmpIds.isEmpty()) { // 无效的话意味着不返回
                tmpIds.add(0L);
            }
            builder.add("id", "in", tmpIds);
        }

        List<Map<String, Object>> _varTypeData;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryVariable", "eb_periodvariable", "id,number,name,grouptype,parentid", builder.toArray(), "number")) {
            _varTypeData = CommonServiceHelper.transDataSet(ds);
        }

        // 变量的虚拟根节点
        Map<String, Object> varRoot = new HashMap<>();
        varRoot.put("id", F7Constant.VAR_TYPE_ID);
        varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Variable");
        varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("变量", "DynamicTreeBuilder_0", "epm-eb-business", new Object[0]));
        varRoot.put("parent.id", 0L); // 0代表没有父级
        varRoot.put("cp", null);
        varRoot.put(DATA_TYPE, DATA_TYPE_VAR);
        varRoot.put("chk", Boolean.TRUE);
        // The virtual nodes are added only when at least one variable row was found. An empty
        // query result gives an empty list, and buildRootTree then adds no variable nodes.
        if (!_varTypeData.isEmpty()) {
            // 设置所有的成员的父级
            for (Map<String, Object> _varType : _varTypeData) {
                // A row with a real parentid keeps it. Otherwise budget-period rows go under the
                // year group when grouptype is "2" and under the period group in every other case,
                // and rows of other dimensions go straight under the variable root.
                if (!Objects.isNull(_varType.get("parentid")) && (!"0".equals(_varType.get("parentid"))) && !StringUtils.isEmpty(_varType.get("parentid").toString())) {
                    _varType.put("parent.id", _varType.get("parentid"));
                } else {
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                        if ("2".equals(_varType.get("grouptype"))) {
                            _varType.put("parent.id", F7Constant.MULTI_VAR_ID); // 年变量
                        } else {
                            _varType.put("parent.id", F7Constant.SINGLE_VAR_ID); // 期间变量
                        }
                    } else {
                        _varType.put("parent.id", F7Constant.VAR_TYPE_ID); // 变量类型
                    }
                }
                _varType.put(DATA_TYPE, DATA_TYPE_VAR);
                _varType.put("cp", null);
            }
            _varTypeData.add(varRoot); // 加上根信息
            // 年变量
            if (_f7Param.getVariableType() != 1 && SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                Map<String, Object> multiVar = new HashMap<>();
                multiVar.put("id", F7Constant.MULTI_VAR_ID);
                multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Year variables");
                multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("年变量", "DynamicTreeBuilder_1", "epm-eb-business", new Object[0]));
                multiVar.put("parent.id", F7Constant.VAR_TYPE_ID);
                multiVar.put("cp", null);
                multiVar.put(DATA_TYPE, DATA_TYPE_VAR);
                multiVar.put("chk", Boolean.TRUE);
                _varTypeData.add(multiVar);
            }
            // 期间变量
            if (_f7Param.getVariableType() != 2 && SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                Map<String, Object> singleVar = new HashMap<>();
                singleVar.put("id", F7Constant.SINGLE_VAR_ID);
                singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Period variables");
                singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("期间变量", "DynamicTreeBuilder_1", "epm-eb-business", new Object[0]));
                singleVar.put("parent.id", F7Constant.VAR_TYPE_ID);
                singleVar.put("cp", null);
                singleVar.put(DATA_TYPE, DATA_TYPE_VAR);
                singleVar.put("chk", Boolean.TRUE);
                _varTypeData.add(singleVar);
            }
        }
        return _varTypeData;
    }

    /**
     * 将数据转换成所需的树节点
     *
     * @param nodeData
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected TreeNode transNode(@NotNull Map<String, Object> nodeData) {
        // Builds a node from one row and applies the selection rules for function type 1:
        // placeholder children for non-leaf rows, disabling of nodes that cannot be picked,
        // re-parenting of view members, and collection of the selected node.
        TreeNode node = new TreeNode();
        node.setId(IDUtils.toString(nodeData.get("id"))); // 对于viewmember进行特殊处理(后面进行处理)
        node.setParentid(IDUtils.toString(nodeData.get("parent.id")));
        node.setText(F7TreeUtils.nodeShowType(nodeData, this.getF7Parameter().getShowType()));

        Object isLeaf = nodeData.get("isleaf");
        Object source = nodeData.get("membersource");
        Object chk = nodeData.get("chk");
        Object dt = nodeData.get(DATA_TYPE);
        boolean hasVar = StringUtils.equals(DATA_TYPE_VAR, (String) dt); // 变量数据类型
        boolean isViewMember;
        if (this.getF7Parameter().isView()) {
            // In view mode, preset members count as view members; otherwise members whose source
            // is the analyse view do.
            isViewMember = StringUtils.equals(MemberSourceEnum.PRESET.getIndex(), (String) source);
        } else {
            isViewMember = StringUtils.equals(MemberSourceEnum.ANALYZE_VIEW.getIndex(), (String) source);
        }
        boolean isF8 = this.getF7Parameter().getFunctionType() == 1;
        if (isLeaf instanceof Boolean) {
            boolean _isLeaf = (boolean) isLeaf;
            // The selection rules for non-leaf nodes run only when isleaf was read as a Boolean,
            // so rows without that field, such as variable rows, skip them.
            if (!_isLeaf) { // 非叶子节点默认给个空节点，这样展开的时候就不会突然增加一下图标
                node.addChildren(new ArrayList<>());
                // When only leaves may be chosen, every non-leaf node is disabled in view mode.
                // Outside view mode, non-leaf nodes are disabled unless they come from the analyse
                // view.
                if (isF8 && this.getF7Parameter().isOnlySelLeaf()) { // 只能选叶子时非叶子节点不可选
                    if (this.getF7Parameter().isView()) {
                        node.setDisabled(true);
                    } else if (!isViewMember) {
                        node.setDisabled(true);
                    }
                }
                if (isF8 && (StringUtils.isEmpty(node.getParentid()) || "0".equals(node.getParentid()))) { // 父节点为空
                    if (!this.getF7Parameter().isCanSelectRoot()) { // 不能选择根节点
                        node.setDisabled(true);
                    }
                    // 无权限的成员根节点不可选
                    if (!hasVar && this.getF7Parameter().getPermissionIds() != null) {
                        if (!this.getF7Parameter().getPermissionIds().contains(IDUtils.toLong(node.getId()))) {
                            node.setDisabled(true);
                        }
                    }
                }
            }
        }
        // Any row that carries "chk", that is the virtual variable nodes, cannot be chosen.
        if (isF8 && chk != null) { // 虚拟节点不能选择
            node.setDisabled(true);
        }

        Long memberId = this.getF7Parameter().isView() ? IDUtils.toLong(nodeData.get("memberid")) : IDUtils.toLong(nodeData.get("id"));
        //F8，成员
        if (isF8 && !hasVar) {
            // Member nodes that are still enabled are checked against the select range or the
            // custom filter through isDisabled.
            if (!node.isDisabled()) {
                if (this.isDisabled(memberId)) {
                    node.setDisabled(true); //如果在disable的范围内也要标记为true
                }
            }
        }

        // When the parameter asks for view members to be handled, each view member is moved
        // directly under the configured root member, if one is set.
        if (this.getF7Parameter().dealViewMember()) { //对视图成员特殊处理
            if ((isViewMember) && (this.getF7Parameter().getRootMemberId() != null)) {
                node.setParentid(this.getF7Parameter().getRootMemberId().toString());
            }
        }

        //加入选择控制
        if (this.checkHasSelect(memberId)) {
            this.getSelected().add(node);
        }
        node.setData(nodeData);
        return node;
    }

    private boolean loadSelected = false;

    /**
     * Filled from the parameter on the first call of checkHasSelect in function type 1 and reused
     * after that.
     */
    private Map<Long, Integer> selectIds = null;

    /**
     * 是否是选中项
     *
     * @param pk
     * @return
     */
    protected boolean checkHasSelect(@NotNull Long pk) {
        // Only function type 1 tracks selection. An id counts as selected if it is a key of the
        // selected-data map or is in the show-selected set.
        if (this.getF7Parameter().getFunctionType() == 1) {
            if (!loadSelected) {
                selectIds = this.getF7Parameter().getSelectedData();
                loadSelected = true;
            }
            return (selectIds != null && selectIds.containsKey(pk))
                    || (this.getShowSelectedIds() != null && (this.getShowSelectedIds().contains(pk)));
        }
        return false;
    }

    /**
     * 获取ID
     *
     * @param nodeData
     * @return
     */
    protected Long getNodeId(@NotNull Map<String, Object> nodeData) {
        // The id value must be a Long or null; any other type throws ClassCastException here.
        return (Long) nodeData.get("id");
    }

    /**
     * 获取MemberID
     *
     * @param nodeData
     * @return
     */
    protected Long getNodeMemberId(@NotNull Map<String, Object> nodeData) {
        // The memberid value must be a Long or null. Rows without memberid, such as variable rows,
        // give null.
        return (Long) nodeData.get("memberid");
    }

    /**
     * 获取下级的树节点
     *
     * @param parent
     * @param root
     * @return
     */
    @Override
    protected List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root) {
        // The child query uses the parameter's own fields and orderBy rather than the init fields
        // and order. The result is converted by the step version of transTreeNodes.
        if (parent == null) {
            return null;
        }
        MemberF7Parameter _f7Param = this.getF7Parameter();
        String entityNumber = _f7Param.entityNumber();
        List<Map<String, Object>> treeData;
        this.getStats().addInfo("begin-query-stepData.");
        // Children of an expanded node come from its direct parent id, with the isleaf filter
        // set to "0" when leaves are not shown.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, _f7Param.fields(), this.getStepFilters(parent), _f7Param.orderBy())) {
            treeData = CommonServiceHelper.transDataSet(ds);
        }
        this.getStats().add("end-query-stepData.");
        return this.transTreeNodes(parent, root, treeData);
    }

    // 需要加入权限控制
    @Override
    protected boolean isVerifyPermission() {
        // Whether permission is checked is decided entirely by the parameter.
        return this.getF7Parameter().isVerifyPermission();
    }

    @Override
    protected Set<Long> loadPermission() {
        // The permission ids are loaded through the parameter, which also gets this builder's
        // stats.
        return this.getF7Parameter().loadPermission(this.getStats());
    }


}
