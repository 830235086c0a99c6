/*
 * Extends the shared dimension manager with a view tree that follows the selected dimension,
 * member columns chosen by the dimension's member model, and member search driven by Enter.
 * Clicking a dimension, or closing an add or edit view dialog that returned data, rebuilds the
 * view tree; picking a view stores its id in dimInfo, which getQueryMemberBuilder then uses to
 * filter members. Search results and the current position live in the page cache, so each Enter
 * with the same text steps to the next match and expands the ancestors needed to show it. Empty
 * hook methods let subclasses act around each search step.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.DimShowPropertyEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * 维度管理（维度管理界面 epm_dimensionmanager 的插件）：左侧维度树与视图树，右侧成员树。
 * 在 BaseDimensionManager 之上提供视图树、成员显示字段和成员搜索（回车逐个定位搜索结果）。
 */
public class DimensionManagerList extends BaseDimensionManager {

    /** 视图树根节点 */
    protected static final String VIEW_ROOT = "0";

    /** 成员搜索框 */
    protected static final String SEARCH_KEY = "searchap";

    /** 成员显示属性对应的显示名称字段 */
    private static final Set<String> NAME_REF_PROPERTIES = new HashSet<>(java.util.Arrays.asList("creator", "modifier", "currency"));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView viewTree = this.getControl(TREE_VIEW);
        // The view tree is optional in the layout, so its listener is added only when the control
        // exists.
        if (viewTree != null) {
            viewTree.addTreeNodeClickListener(this);
        }
        this.addClickListeners(BTN_ADDVIEW, BTN_EDITVIEW, BTN_COPYVIEW, BTN_DELVIEW);
    }

    @Override
    protected Set<String> getHideDims() {
        // An empty set means no dimension is hidden from this page.
        return new HashSet<>(16);
    }

    /**
     * 成员列表显示的属性：按维度成员模型取
     */
    @Override
    protected String[] getProperties(DimManagerInfo dimInfo) {
        // Change-type dimensions use a fixed key; every other dimension is keyed by its member
        // model.
        String memberKey = isChangeType(dimInfo) ? "epm_changetypemembertree" : dimInfo.getDimension().getMembermodel();
        try {
            return DimShowPropertyEnum.getEnumBySign(memberKey).getShowlist();
        } catch (RuntimeException e) {
            return DimShowPropertyEnum.USERDEFINED.getShowlist();
        }
    }

    /**
     * 查询成员的字段：树结构字段加上显示属性（引用属性取名称）
     */
    @Override
    protected String getSelectFields(DimManagerInfo dimInfo) {
        // LinkedHashSet keeps the tree fields first, in this order, and drops any field added
        // twice.
        Set<String> fields = new LinkedHashSet<>(32);
        fields.add("id");
        fields.add("number");
        fields.add("name");
        fields.add("parent");
        fields.add("parent.id pid");
        fields.add("level");
        fields.add("dseq");
        fields.add("isleaf");
        fields.add("longnumber");
        fields.add("membersource");
        for (String property : getProperties(dimInfo)) {
            // Reference properties are read by their name, e.g. properties creator, number and
            // remark add creator.name and remark, while number is skipped as it is already
            // selected.
            if (NAME_REF_PROPERTIES.contains(property)) {
                fields.add(property + ".name");
            } else if (!"number".equals(property) && !"name".equals(property)) {
                fields.add(property);
            }
        }
        return String.join(",", fields);
    }

    protected List<DynamicObject> queryAllView(long modelId, long dimensionId, String selectFields) {
        return DimensionServiceHelper.queryAllView(modelId, dimensionId, selectFields);
    }

    /**
     * 当前维度的视图树：根节点下为维度的各个视图
     */
    public void initViewTree() {
        // dimInfo is refreshed first, so the tree always reflects the dimension currently chosen.
        dimInfo = getDimManagerInfo();
        TreeView viewTree = this.getControl(TREE_VIEW);
        // Without the control or a chosen dimension, the existing tree is left untouched.
        if (viewTree == null || dimInfo.getDimension() == null) {
            return;
        }
        TreeNode root = new TreeNode();
        root.setId(VIEW_ROOT);
        root.setText(ResManager.loadKDString("视图", "DimensionManagerList_41", "epm-eb-formplugin"));
        for (DynamicObject view : queryAllView(dimInfo.getModelId(), dimInfo.getDimensionId(), "id,number,name")) {
            TreeNode node = new TreeNode();
            // View nodes use the view id as node id, which viewTreeNodeClick parses back into a
            // long.
            node.setId(view.getString("id"));
            node.setParentid(VIEW_ROOT);
            node.setText(view.getString("name"));
            root.addChild(node);
        }
        // the view tree is kept in the page cache, where the view actions and the sub model pages read it
        getPageCache().put("viewTreeCache", SerializationUtils.serializeToBase64(root));
        // Old nodes are removed before adding the new root, so switching dimensions never mixes
        // their views.
        viewTree.deleteAllNodes();
        viewTree.addNode(root);
        viewTree.expand(VIEW_ROOT);
        // the focus is the current view, the root (the dimension itself, view 0) when none is chosen
        TreeNode focus = IDUtils.isNotNull(dimInfo.getViewId()) ? root.getTreeNode(String.valueOf(dimInfo.getViewId()), 2) : root;
        // When the current view is not among the listed views the lookup gives no node and nothing
        // is focused.
        if (focus != null) {
            viewTree.focusNode(focus);
        }
    }

    @Override
    protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        super.viewTreeNodeClick(evt, dimInfo, focusNode);
        String viewId = String.valueOf(focusNode.get("id"));
        // The root id "0" maps to view 0, the dimension itself; any other node id must be a
        // numeric view id or parseLong throws.
        dimInfo.setView(VIEW_ROOT.equals(viewId) ? 0L : Long.parseLong(viewId));
    }

    /**
     * 双击维度树节点：加载该维度的视图
     */
    public void treeNodeDoubleClick(TreeNodeEvent treeNodeEvent) {
        Object source = treeNodeEvent.getSource();
        // Only the dimension tree triggers a rebuild; a double click on other trees is ignored
        // here.
        if (source instanceof TreeView && TREE_DIM.equals(((TreeView) source).getKey())) {
            initViewTree();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        Object source = evt.getSource();
        // Single clicks on the dimension tree also rebuild the view tree, after the base class has
        // handled the click.
        if (source instanceof TreeView && TREE_DIM.equals(((TreeView) source).getKey())) {
            initViewTree();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the add and edit view dialogs refresh the tree, and only when they returned data,
        // so a cancelled dialog leaves it as it is.
        if ((CLOSE_ADDVIEW.equals(actionId) || CLOSE_EDITVIEW.equals(actionId)) && evt.getReturnData() != null) {
            initViewTree();
        }
    }

    /**
     * 选中视图时只查该视图的成员
     */
    @Override
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        QFBuilder builder = super.getQueryMemberBuilder(dimInfo);
        // The view filter applies only when a view is chosen and members come from eb_viewmember;
        // otherwise the base query stands.
        if (IDUtils.isNotNull(dimInfo.getViewId()) && "eb_viewmember".equals(getEntityNumber(dimInfo))) {
            builder.add("view", "=", dimInfo.getViewId());
        }
        return builder;
    }

    // ----------------------------------------------------------------- 成员搜索

    /**
     * 当前维度（或视图）的全部成员，用于搜索和展开
     */
    public DynamicObjectCollection getAllSearchMember() {
        dimInfo = getDimManagerInfo();
        QFBuilder builder = getQueryMemberBuilder(dimInfo);
        // Uses the same filter and order as the member tree, so a search covers exactly the
        // members the tree can show.
        return QueryServiceHelper.query(getEntityNumber(dimInfo), "id,number,name,parent,dseq,level", builder.toArray(),
                getMemberTreeOrderBy());
    }

    /**
     * 成员在成员树中的行号，未加载时为 -1
     */
    public int getEntryEntityRow(Long memberId) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        for (int i = 0; i < rows.size(); i++) {
            // A linear scan of the loaded rows only; memberId is unboxed for the comparison, so it
            // must not be null.
            if (rows.get(i).getLong("id") == memberId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 收集成员的各级上级（不含根），由近到远放入 parentList
     */
    public void findHasLoadParent(Map<Long, DynamicObject> members, long focusId, List<Long> parentList, Long rootId) {
        DynamicObject member = members.get(focusId);
        while (member != null) {
            long parentId = member.getLong("parent");
            // The walk stops at a top-level member (parent 0), at rootId, or when a parent is
            // missing from the map; e.g. C under B under A under 0 gives [B, A] for focus C.
            if (parentId == 0L || parentId == rootId) {
                return;
            }
            parentList.add(parentId);
            member = members.get(parentId);
        }
    }

    /**
     * 加载并展开一行的下级
     */
    public void expendOneEvevt(int focusRow, TreeEntryGrid treeEntryGrid) {
        // A negative row, meaning the parent is not loaded, is ignored.
        if (focusRow < 0) {
            return;
        }
        // A synthetic node event with the row key lets queryTreeNodeChildren load the children
        // exactly as a user expand would.
        TreeNodeEvent event = new TreeNodeEvent(treeEntryGrid, null, null);
        event.setRowKey(focusRow);
        queryTreeNodeChildren(event);
        treeEntryGrid.expandOne(new int[]{focusRow});
    }

    /**
     * 回车搜索：按编码或名称模糊查找成员，再次回车定位下一个
     */
    @Override
    public void doSearch(SearchEnterEvent evt) {
        // Trimmed and lowercased so matching in getSearchResult ignores case and surrounding
        // spaces.
        String text = evt.getText().trim().toLowerCase();
        List<Long> searchResult = getSearchResult(text);
        if (searchResult.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有找到符合条件的成员。", "DimensionManagerList_34", "epm-eb-formplugin"));
            return;
        }
        String focusStr = getPageCache().get(CACHE_CURRENTFOCUS);
        // The position cycles through the matches: with 3 matches and cached position 2, (2 + 1) %
        // 3 = 0 returns to the first; a new search has no cached position and starts at 0.
        int focusIndex = StringUtils.isEmpty(focusStr) ? 0 : (Integer.parseInt(focusStr) + 1) % searchResult.size();
        getPageCache().put(CACHE_CURRENTFOCUS, String.valueOf(focusIndex));
        Long focusId = searchResult.get(focusIndex);

        beforeSearchMemberExpandNode();
        TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRY_ENTITY);
        int row = getEntryEntityRow(focusId);
        // The matched member is not loaded yet, so its ancestors must be expanded first.
        if (row < 0) {
            // Loads the ancestors from the top down so the member's row is created.
            Map<Long, DynamicObject> members = new HashMap<>(16);
            for (DynamicObject member : getAllSearchMember()) {
                members.put(member.getLong("id"), member);
            }
            List<Long> parents = new ArrayList<>(16);
            findHasLoadParent(members, focusId, parents, 0L);
            // parents runs from nearest to farthest, so it is walked backwards to expand from the
            // top down; a child's row exists only after its parent was expanded.
            for (int i = parents.size() - 1; i >= 0; i--) {
                expendOneEvevt(getEntryEntityRow(parents.get(i)), treeEntryGrid);
            }
            // The row is looked up again and stays -1 if an ancestor could not be expanded.
            row = getEntryEntityRow(focusId);
        }
        afterSearchMember(searchResult, focusId, treeEntryGrid, row);
        // Selection and caching happen only for a found row, while afterMemberSearchOperate is
        // called even with -1.
        if (row >= 0) {
            selectRows(treeEntryGrid, row);
            cacheSearchedRow(row);
        }
        afterMemberSearchOperate(row);
    }

    private List<Long> getSearchResult(String text) {
        String cached = getPageCache().get(CACHE_SEARCHRESULT);
        if (StringUtils.isNotEmpty(cached)) {
            Object[] result = (Object[]) SerializationUtils.deSerializeFromBase64(cached);
            // A hit requires the same search text; the cached list is reused so repeated Enter
            // keeps stepping through the same matches.
            if (result.length == 2 && text.equals(result[0])) {
                @SuppressWarnings("unchecked")
                List<Long> ids = (List<Long>) result[1];
                return ids;
            }
            // A different text invalidates the stored position, so the new result list starts from
            // its first match.
            getPageCache().remove(CACHE_CURRENTFOCUS);
        }
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject member : getAllSearchMember()) {
            String number = member.getString("number");
            String name = member.getString("name");
            // A substring match on number or name, null fields skipped; empty text matches every
            // member with a non-null number or name.
            if ((number != null && number.toLowerCase().contains(text)) || (name != null && name.toLowerCase().contains(text))) {
                ids.add(member.getLong("id"));
            }
        }
        // Text and ids are cached together so the next call can tell whether the search changed.
        getPageCache().put(CACHE_SEARCHRESULT, SerializationUtils.serializeToBase64(new Object[]{text, ids}));
        return ids;
    }

    /**
     * 搜索定位前的处理（子类可重写）
     */
    protected void beforeSearchMemberExpandNode() {
    }

    /**
     * 定位到搜索结果后的处理（子类可重写）
     */
    protected void afterSearchMember(List<Long> searchResult, Long focusId, TreeEntryGrid treeEntryGrid, int row) {
    }

    /**
     * 搜索结束后的处理（子类可重写）
     */
    protected void afterMemberSearchOperate(Integer currentRow) {
    }

    /**
     * 记下搜索定位到的行（子类可重写）
     */
    protected void cacheSearchedRow(int searchedRow) {
    }
}
