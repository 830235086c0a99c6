/*
 * Lets the user pick dimension members for a main/sub-model setup, extending the dimension manager
 * list. A view tree ("viewtree") sits beside a member tree grid ("treeentryentity"). Picks are
 * kept per dimension number and per focused view node through MainSubModelHelper. On creation the
 * plugin caches default and scheme selections, turning member ids into per-view maps with
 * getSelectMap. Grid loading, clicks, searches and the expand, collapse, include and clear toolbar
 * items then reapply those selections through setDefaultSelectedData. Handlers share page cache
 * keys, chiefly "entryRow" (the anchor row for toolbar actions), "expandAll", "isEntryRow" and the
 * searched row, plus the isSearchQueryTreeNodeChildren flag.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 编辑维度成员的主体
 *
 */

public class MainSubModelDimension extends DimensionManagerList implements CellClickListener {
    /**
     * Keys of the previous and next search buttons and of the search box; click and doSearch
     * compare control keys against them to decide when reSels must reapply selections at the
     * searched row.
     */
    private static final String MEMBER_PREVIOUS = "upmember";
    private static final String MEMBER_DOWN = "downmember";
    private static final String SEARCH_MEMBER = "searchmember";
    /**
     * Page cache key for the grid row index that the last member search landed on;
     * cacheSearchedRow writes it and reSels reads it.
     */
    private static final String SEARCHED_ROW = "SEARCHED_ROW";


    /**
     * Besides the parent's listeners, this registers the plugin as cell click listener of the
     * member grid, so grid single clicks reach cellClick and update the selection.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid treeentryentity = this.getControl("treeentryentity");
        treeentryentity.addCellClickListener(this);
    }

    /**
     * 主模型时定位到传入的维度，并按来源控制操作按钮
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // The source check runs on the panel for every form; the remaining steps apply only when
        // the view is the main model.
        MainSubModelService.getInstance().checkSource(this.getView(), "flexpanelap");
        if (MainSubModelService.getInstance().isMainModel(this.getView())) {
            String dimId = (String) this.getView().getFormShowParameter().getCustomParam("dimension");
            // The dimension tree was stored Base64-serialized under dimTreeCache; it is restored
            // and searched for the node whose id is the dimension custom parameter.
            TreeNode treeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("dimTreeCache"));
            TreeNode node = treeNode.getTreeNode(dimId, 20);
            TreeView dimTree = this.getControl("dimtree");
            dimTree.focusNode(node);
            // One node event built from the found node is fed to both the click and the
            // double-click handler, so the member grid loads as if the user had picked that
            // dimension in the tree.
            TreeNodeEvent treeNodeEvent = new TreeNodeEvent(dimTree, node.getParentid(), node.getId());
            treeNodeClick(treeNodeEvent);
            treeNodeDoubleClick(treeNodeEvent);
            // After the simulated clicks the source check runs again over all operation keys, and
            // the four tree toolbar items hidden by setBtnVisible are shown again.
            MainSubModelService.getInstance().checkSource(this.getView(), getOperateAllKeys());
            this.getView().setVisible(true, new String[]{"expandall", "collapseall", "includeall", "clearall"});
        }
    }

    /**
     * After the parent builds the member grid, the sync date and status columns are shown only in
     * sub-model sync mode. treeSelectRow then ticks the rows cached for the focused view node.
     */
    @Override
    protected void initMemberTree() {
        super.initMemberTree();
        this.getView().setVisible(isSubModelSync(), "syncdate", "syncstatus");
        treeSelectRow();
    }

    @Override
    protected DynamicObject[] reGetMember(DynamicObject[] members, String selectFields) {
        // Only in sync mode with a non-empty sub-model number are members passed to the sync
        // service, which returns them rendered with sync data. The view id defaults to 0 and the
        // dimension number to null when there is no manager info. In any other case the array is
        // returned unchanged.
        String subModelNumber = getSubModelNumber();
        // 子模型同步节点  渲染同步数据
        if (isSubModelSync() && StringUtils.isNotEmpty(subModelNumber)) {
            DimManagerInfo dimManagerInfo = getDimManagerInfo();
            Long viewId = 0L;
            String dimensionNum = null;
            if (dimManagerInfo != null) {
                viewId = dimManagerInfo.getViewId();
                dimensionNum = dimManagerInfo.getDimension().getNumber();
            }
            return new BgmdMainSubModelSyncService().renderDimMemberSyncList(subModelNumber, members, viewId, dimensionNum, getEntityNumber(dimInfo), selectFields, getMemberTreeOrderBy());
        }
        return members;
    }

    /**
     * 记录点击的行号
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked row index is cached before the parent runs, so getSelectRows returns that
        // single row while the parent handles the link.
        this.putCache("ClickRowIndex", evt.getRowIndex());
        super.hyperLinkClick(evt);
    }

    private String getSubModelNumber() {
        // Yields the subModelNumber parameter as text, or an empty string when it is absent;
        // reGetMember skips sync rendering on the empty string.
        Object subModelNumber = this.getView().getFormShowParameter().getCustomParam("subModelNumber");
        if (subModelNumber == null)
            return "";
        return subModelNumber.toString();
    }

    private boolean isSubModelSync() {
        // Sync mode is on only when the isSync parameter is a Boolean true; a missing value or any
        // other type counts as false.
        Object isSync = this.getView().getFormShowParameter().getCustomParam("isSync");
        if (isSync instanceof Boolean) {
            return (Boolean) isSync;
        }
        return false;
    }

    @Override
    protected List<DynamicObject> queryAllView(long modelId, long dimensionId, String selectFields) {
        // Limits the offered views to those used by the business models in the bizmodel parameter
        // that belong to this model. It collects the view ids of each record's view entries whose
        // dimension matches the requested one.
        Set<Long> viewId = new HashSet<Long>(16);
        List<Long> bizmodel = (List<Long>) this.getView().getFormShowParameter().getCustomParam("bizmodel");
        QFilter qFilter = new QFilter("id", "in", bizmodel);
        qFilter.and(new QFilter("model", "=", modelId));
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_businessmodel", "id,viewentry,viewentry.dimension,viewentry.view", qFilter.toArray());
        for (DynamicObject object : load) {
            DynamicObjectCollection viewentry = object.getDynamicObjectCollection("viewentry");
            for (DynamicObject dynamicObject : viewentry) {
                if (dynamicObject.getLong("dimension_id") == dimensionId) {
                    viewId.add(dynamicObject.getLong("view_id"));
                }
            }
        }
        // The query returns those views together with their direct child views (parent in the
        // set), leaves out views whose source is 1, and sorts by level and then dseq.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("parent", "in", viewId).or("id", "in", viewId);
        qf.add("source", "!=", "1");
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", selectFields, qf.toArrays(), "level,dseq");
        List<DynamicObject> allviews = new ArrayList<DynamicObject>(views.size());
        allviews.addAll(views);
        return allviews;
    }

    /**
     * 获取帮助类
     *
     * @return
     */
    private MainSubModelHelper getMainSubModelHelper() {
        // A new helper is created on each call; no helper instance is kept in a field.
        return new MainSubModelHelper();
    }

    /**
     * 树的选定焦点
     */
    public void treeSelectRow() {
        // Nothing is ticked unless the view tree has a state and a focused node with an id; that
        // id keys every cached selection used below.
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        TreeView.TreeState treeState = treeView.getTreeState();
        if (treeState == null) {
            return;
        }
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return;
        }
        Object nodeId = focusNode.get("id");
        if (nodeId == null) {
            return;
        }
        String leftFocusNodeId = nodeId.toString();
        // The dimension number comes from the model cache first and otherwise from the manager
        // info; without one no cached selection can be found, so the method stops.
        String dimNumber = getDimensionNumber();
        if (StringUtils.isEmpty(dimNumber)) {
            DimManagerInfo dimManagerInfo = getDimManagerInfo();
            if (dimManagerInfo != null) {
                DimensionInfo dimension = dimManagerInfo.getDimension();
                dimNumber = dimension.getNumber();
            }
        }
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        Set<Long> leftNodeSelectIds = new HashSet<>(16);

        // The ids recorded by the helper for this dimension and focused left node are collected; a
        // null map or a missing entry leaves the set empty.
        Map<String, Set<Long>> allSelectedIdMap = getMainSubModelHelper()
                .getAllSelectedIdMap(this.getView(), dimNumber);
        if (allSelectedIdMap != null) {
            Set<Long> longs = allSelectedIdMap.get(leftFocusNodeId);
            if (CollectionUtils.isNotEmpty(longs)) {
                leftNodeSelectIds.addAll(longs);
            }
        }

        // The first grid row, taken as the root member, is added so the root row is ticked as
        // well. This call throws a business exception if the grid has no rows.
        Long leftTreeFocusRightRootId = getLeftTreeFocusRightRootId();
        leftNodeSelectIds.add(leftTreeFocusRightRootId);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        Set<Long> viewRelationIds = new HashSet<>(16);
        // Ids that the helper links through view relations for the focused node are collected
        // separately. They are ticked in the grid but not stored as the user's selection below.
        Map<String, Set<Long>> viewRelationSelectIdMap = getMainSubModelHelper().getViewRelationSelectIdMap(this.getView(), dimNumber, allSelectedIdMap);
        if (viewRelationSelectIdMap != null) {
            Set<Long> longs = viewRelationSelectIdMap.get(leftFocusNodeId);
            if (CollectionUtils.isNotEmpty(longs)) {
                viewRelationIds.addAll(longs);
            }
        }

        // Grid row indexes come from the 1-based seq field: a member with seq 3 maps to row index
        // 2.
        int[] selectIndexList = entity.stream().filter(d -> leftNodeSelectIds.contains(d.getLong("id"))
                || viewRelationIds.contains(d.getLong("id")))
                .mapToInt(d -> (d.getInt("seq")) - 1).toArray();
        // The helper applies the row selection with 0 passed as its second argument. Afterwards
        // the ticked ids, without the view-relation ids, are recorded as userSelect for the
        // focused node.
        getMainSubModelHelper().setTreeEntitySelect(selectIndexList, 0, treeentryentity, this.getView(), leftFocusNodeId,
                dimNumber, this.getModel(), entity);
        getMainSubModelHelper().addSelectedIdsCache(this.getView(), dimNumber, leftFocusNodeId, "userSelect", leftNodeSelectIds);
    }

    /**
     * 右树根节点
     *
     * @return
     */
    private Long getLeftTreeFocusRightRootId() {
        // The first grid row is read as the root member. An empty grid raises a business exception
        // that asks the user to check that the hierarchy was created.
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        if (CollectionUtils.isEmpty(entity)) {
            throw new KDBizException(ResManager.loadKDString("没有根成员，请检查此体系是否正确创建。", "MainSubModelDimension_5", "epm-eb-formplugin"));
        }
        DynamicObject dynamicObject = entity.get(0);
        return dynamicObject.getLong("id");
    }

    /**
     * Expands a set of selected ids into a map of selections keyed by view id, by "0" for plain
     * members and by the dimension number for everything. Ids found as view members of this model
     * are grouped by their view, and their underlying member ids are collected.
     */
    private Map<String, Set<Long>> getSelectMap(Set<Long> selectDataId, String number) {
        QFBuilder qfBuilder = new QFBuilder("id", "in", selectDataId);
        qfBuilder.add("model", "=", getModelId());
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("eb_viewmember", "id,number,name,view,memberid", qfBuilder.toArray());
        Set<Long> memberid = new HashSet<>(loadFromCache.size());
        Set<Long> ids = new HashSet<>(loadFromCache.size());
        Map<Long, Set<DynamicObject>> viewCll = new HashMap<>(16);
        loadFromCache.forEach((key, member) -> memberid.add(member.getLong("memberid")));
        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            long viewId = entry.getValue().getDynamicObject("view").getLong("id");
            ids.add(entry.getValue().getLong("id"));
            memberid.add(entry.getValue().getLong("memberid"));
            if (viewCll.get(viewId) == null) {
                Set<DynamicObject> viewMemberId = new HashSet<>(16);
                viewMemberId.add(entry.getValue());
                viewCll.put(viewId, viewMemberId);
            } else {
                Set<DynamicObject> set = viewCll.get(viewId);
                set.add(entry.getValue());
            }
        }

        // 非叶子、汇总
        Set<Long> viewId = viewCll.keySet();
        QFBuilder qfBuilder1 = new QFBuilder("id", "in", viewId);
        qfBuilder1.add("model", "=", getModelId());
        qfBuilder1.add("usage", "=", "1");
        Map<Long, Long> analyzePar = new HashMap<>(16);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id,usage,parent", qfBuilder1.toArray());
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            long id = value.getLong("id");
            DynamicObject parent = value.getDynamicObject("parent");
            analyzePar.put(id, parent.getLong("id"));
        }

        // 非叶子、汇总子对应的父
        Map<Long, Set<Long>> parMemberId = new HashMap<>(16);
        for (Map.Entry<Long, Long> entry : analyzePar.entrySet()) {
            Set<DynamicObject> viewSet = viewCll.get(entry.getKey());
            Set<Long> collect = viewSet.stream().map(d -> d.getLong("memberid")).collect(Collectors.toSet());
            Set<Long> set = parMemberId.get(entry.getValue());
            if (set == null) {
                parMemberId.put(entry.getValue(), collect);
            } else {
                set.addAll(collect);
            }
        }

        Set<Long> parMember = new HashSet<>(16);
        parMemberId.forEach((key, memberIds) -> parMember.addAll(memberIds));

        Set<Long> viewIdPar = parMemberId.keySet();

        // View members of each parent view that carry those member ids are loaded and added to the
        // parent's group, and their member ids join the member set. A pick in a child view
        // therefore also marks the same member in its parent view.
        QFBuilder qfBuilder2 = new QFBuilder("view", "in", viewIdPar);
        qfBuilder2.add("memberid", "in", parMember);
        qfBuilder2.add("model", "=", getModelId());
        Map<Object, DynamicObject> fromCache = BusinessDataServiceHelper.loadFromCache("eb_viewmember", "id,number,name,view,memberid", qfBuilder2.toArray());
        for (Map.Entry<Object, DynamicObject> entry : fromCache.entrySet()) {
            DynamicObject value = entry.getValue();
            memberid.add(value.getLong("memberid"));
            DynamicObject view = value.getDynamicObject("view");
            Set<DynamicObject> dynamicObjects = viewCll.get(view.getLong("id"));
            if (dynamicObjects != null) {
                dynamicObjects.add(value);
            } else {
                Set<DynamicObject> parent = new HashSet<>(16);
                parent.add(value);
                viewCll.put(view.getLong("id"), parent);
            }
        }
        // Key "0" holds the member-level ids: passed ids that were not view member ids, plus every
        // member id gathered above. Example: passing {5, 100}, where 100 is a view member of view
        // 7 for member 9, gives "0" = {5, 9} and "7" containing 100.
        Set<Long> collect = selectDataId.stream().filter(d -> !ids.contains(d)).collect(Collectors.toSet());
        collect.addAll(memberid);
        Set<Long> rootView = new HashSet<>(16);
        Set<Long> allSelect = new HashSet<>(16);
        Map<String, Set<Long>> defSelect = new HashMap<>(16);
        defSelect.put("0", collect);
        allSelect.addAll(collect);
        // Each view id found becomes its own key holding the ids of its view members, and every id
        // also goes into the combined set.
        for (Map.Entry<Long, Set<DynamicObject>> entry : viewCll.entrySet()) {
            Set<Long> id = entry.getValue().stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            defSelect.put(String.valueOf(entry.getKey()), id);
            rootView.add(entry.getKey());
            allSelect.addAll(id);
        }
        // In each of those views, the view member whose number equals the dimension number is
        // added to that view's set and to the combined set.
        QFBuilder qfBuilder3 = new QFBuilder("view", "in", rootView);
        qfBuilder3.add("number", "=", number);
        qfBuilder3.add("model", "=", getModelId());
        Map<Object, DynamicObject> rootId = BusinessDataServiceHelper.loadFromCache("eb_viewmember", "id,view", qfBuilder3.toArray());
        for (Map.Entry<Object, DynamicObject> entry : rootId.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObject view = value.getDynamicObject("view");
            Set<Long> set = defSelect.get(String.valueOf(view.getLong("id")));
            if (set != null) {
                set.add(value.getLong("id"));
                allSelect.add(value.getLong("id"));
            }
        }
        // The dimension number key maps to the union of all sets, so member ids and view member
        // ids are mixed under it.
        defSelect.put(number, allSelect);
        return defSelect;
    }

    /**
     * 树形节点
     *
     * @param evt
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // After the parent loads the children of an expanded row, default selections are applied
        // for that row. This is skipped while a search expands nodes and while expandAll has set
        // its cache flag; in that case expandAll applies selections once at the end.
        super.queryTreeNodeChildren(evt);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl("treeentryentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        // 查询
        if (isSearchQueryTreeNodeChildren) {
            return;
        }
        String expandAll = getPageCache().get("expandAll");
        if (StringUtils.isEmpty(expandAll)) {
            new MainSubModelHelper().setDefaultSelectedData(false, evt.getRowKey(),
                    this.getView(), treeEntryGrid, treeView, this.getModel(), entity,
                    number);
        }

    }

    /**
     * The parent hook is replaced with no action, so no parent step runs after a single member row
     * is refreshed and expanded.
     */
    @Override
    protected void afterRefreshMemberExpandOne(TreeEntryGrid treeEntry, int focusRowIndex) {

    }

    /**
     * Set to true before a search expands nodes and reset in afterSearchMember; while it is true,
     * queryTreeNodeChildren does not apply default selections.
     */
    private boolean isSearchQueryTreeNodeChildren = false;

    @Override
    protected void beforeSearchMemberExpandNode() {
        // The parent's preparation runs first, then the flag is raised for the expansions that
        // follow.
        super.beforeSearchMemberExpandNode();
        isSearchQueryTreeNodeChildren = true;
    }

    /**
     * 单击
     *
     * @param evt
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl("treeentryentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        // 背景色
        setRowBackcolor(evt.getRow());
        // A normal click passes true; reSels sets isEntryRow to a non-empty value during its
        // simulated click, so false is passed instead.
        String isEntryRowStr = this.getPageCache().get("isEntryRow");
        boolean isEntryRow = true;
        if (StringUtils.isNotEmpty(isEntryRowStr)) {
            isEntryRow = false;
        }
        new MainSubModelHelper().setDefaultSelectedData(isEntryRow, evt.getRow(),
                this.getView(), treeEntryGrid, treeView, this.getModel(), entity,
                number);
    }

    /**
     * The selected rows are read before updateView refreshes the grid and are reapplied after it
     * with -1 as focus, so the refresh keeps them. The clicked row is then tinted and stored as
     * entryRow.
     */
    private void setRowBackcolor(int row) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        this.getView().updateView("treeentryentity");
        treeEntryGrid.selectRows(selectRows, -1);
        treeEntryGrid.setRowBackcolor("#e5ffe5", new int[]{row});
        this.getPageCache().put("entryRow", String.valueOf(row));
    }

    /**
     * 双击事件
     *
     * @param evt
     */
    public void cellDoubleClick(CellClickEvent evt) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl("treeentryentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        // A double click on the number column reapplies selections with no row. Any other column
        // passes the clicked row with true.
        String fieldKey = evt.getFieldKey();
        if (fieldKey.compareTo("number") == 0) {
            new MainSubModelHelper().setDefaultSelectedData(false, null, this.getView(),
                    treeEntryGrid, treeView,
                    this.getModel(), entity, number);
            return;
        } else {
            new MainSubModelHelper().setDefaultSelectedData(true, evt.getRow(), this.getView(),
                    treeEntryGrid, treeView,
                    this.getModel(), entity, number);
        }
    }

    @Override
    protected void afterSearchMember(List<Long> searchResult, Long focusId, TreeEntryGrid treeEntryGrid, int row) {
        // Once the parent has positioned the search result, selections are applied for the found
        // row, and the search flag is cleared so later node expansions apply default selections
        // again.
        super.afterSearchMember(searchResult, focusId, treeEntryGrid, row);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        new MainSubModelHelper().setDefaultSelectedData(false, row, this.getView(), treeEntryGrid, treeView, this.getModel(), entity, number);
        isSearchQueryTreeNodeChildren = false;
    }

    private int[] getInts(Set<Integer> set) {
        Integer[] arr = new Integer[]{};
        Integer[] integers = set.toArray(arr);
        return ArrayUtils.toPrimitive(integers);
    }

    /**
     * 用户选择值
     *
     * @param select
     */
    private void putSelect(Map<String, Set<Long>> select) {
        this.getPageCache().put("select", SerializationUtils.serializeToBase64(select));
    }

    private Map<String, Set<Long>> getSelect() {
        String data = this.getPageCache().get("select");
        Map<String, Set<Long>> select;
        if (StringUtils.isNotEmpty(data)) {
            select = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(data);
        } else {
            select = new HashMap<>(16);
        }
        return select;
    }

    /**
     * 单击左侧树，记录当前视图
     *
     * @param evt
     * @param dimInfo
     * @param focusNode
     */
    @Override
    protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        super.viewTreeNodeClick(evt, dimInfo, focusNode);
        // The id of the clicked view is recorded under treeNodeClick after the parent handles the
        // click.
        this.getPageCache().put("treeNodeClick", String.valueOf(dimInfo.getView().getId()));
    }

    @Override
    protected void setBtnVisible(DimManagerInfo dimInfo) {
        super.setBtnVisible(dimInfo);
        // The parent's visibility rules run first, then every operation button is hidden;
        // afterBindData shows the four tree toolbar items again for the main model.
        this.getView().setVisible(Boolean.FALSE, getOperateAllKeys());
    }

    /**
     * 临时存储
     *
     * @return
     */
    private Map<String, Set<Long>> getTemporary() {
        String temporary = this.getPageCache().get("temporary");
        if (StringUtils.isNotEmpty(temporary)) {
            return (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(temporary);
        }
        return new HashMap<>(16);
    }

    /**
     * 一对一的关系
     *
     * @return
     */
    private Map<Long, Long> getOneByOne() {
        String oneByOne = this.getPageCache().get("oneByOne");
        if (StringUtils.isNotEmpty(oneByOne)) {
            return (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(oneByOne);
        }
        return new HashMap<>(16);
    }

    private Long getDimensionView() {
        String dimViewId = this.getPageCache().get("dimViewId");
        if (StringUtils.isNotEmpty(dimViewId)) {
            return IDUtils.toLong(dimViewId);
        } else {
            long dimension = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("dimension"));
            return MainSubModelService.getInstance().queryDimViewId(dimension, getModelId());
        }

    }

    private boolean isBas() {

        return (boolean) this.getView().getFormShowParameter().getCustomParam("isBas");
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Both the previous and the next button reapply selections at the searched row after the
        // parent handles the click.
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case MEMBER_PREVIOUS:
            case MEMBER_DOWN:
                reSels();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Each toolbar item calls a subtree action anchored on the row cached as entryRow; other
        // item keys are left to the parent.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "expandall":
                expandAll();
                break;
            case "collapseall":
                collapseAll();
                break;
            case "includeall":
                includeAll();
                break;
            case "clearall":
                clearAll();
                break;
            default:
                break;
        }
    }

    /**
     * 全部取消当前行及其所有下级
     */
    private void clearAll() {
        // A row must have been clicked first; without an entryRow entry the user is asked to click
        // a row.
        String entryRow = this.getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先点击一行数据再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin"));
            return;
        }
        TreeEntryGrid treeentryentity = (TreeEntryGrid) this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        // Descendants of the anchor are found through the grouped member list from
        // getAllSearchMember, so they include members not yet loaded into the grid.
        Map<Long, List<DynamicObject>> parentKeyMap = getParentKeyMap();
        Set<Long> children = findChildren(parentKeyMap, focusId, true);
        // 子模型同步时，在根节点处理差异成员
        if (isSubModelSync() && focusRow == 0) {
            for (DynamicObject object : entryEntity) {
                String syncstatus = object.getString("syncstatus");
                //排除差异
                if (StringUtils.equals("2", syncstatus)) {
                    long id = object.getLong("id");
                    children.add(id);
                }
            }
        }
        // The anchor member itself is included in the ids to clear.
        DynamicObject focusDynamic = entryEntity.get(focusRow);
        if (focusDynamic != null) {
            children.add(focusDynamic.getLong("id"));
        }

        String dimNumber = this.getDimManagerInfo().getDimension().getNumber();
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        // The helper receives the ids through the clearSelectAll cache entry, which exists only
        // during this setDefaultSelectedData call and is removed right after it.
        getView().getPageCache().put("clearSelectAll", SerializationUtils.serializeToBase64(children));
        new MainSubModelHelper().setDefaultSelectedData(true, focusRow, this.getView(), treeentryentity,
                treeView, this.getModel(), entryEntity, dimNumber);
        getView().getPageCache().remove("clearSelectAll");

    }


    /**
     * 全部选中, 选中当前行的所有子节点
     */
    private void includeAll() {
        String entryRow = this.getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先点击一行数据再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin"));
            return;
        }
        TreeEntryGrid treeentryentity = (TreeEntryGrid) this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = getParentKeyMap();
        // All descendants of the anchor are collected, including ones not loaded into the grid.
        Set<Long> children = findChildren(parentKeyMap, focusId, true);

        // 子模型同步时，在根节点处理差异成员
        if (isSubModelSync() && focusRow == 0) {
            for (DynamicObject object : entryEntity) {
                String syncstatus = object.getString("syncstatus");
                if (StringUtils.equals("2", syncstatus)) {
                    long id = object.getLong("id");
                    children.add(id);
                }
            }
        }
        // 当前树已选中的数据
        Set<Long> cacheCurrentSelectIds = new HashSet<>(16);
        // The target rows are the descendants' rows, the rows already selected and the anchor.
        // Descendants with no grid row give -1, which is removed before selecting. When there are
        // no descendants this block is skipped.
        if (children.size() > 0) {
            Set<Integer> allIndexById = getAllIndexById(children);
            Set<Integer> needSelectIds = new HashSet<>(16);
            needSelectIds.addAll(allIndexById);

            int[] selectRows = treeentryentity.getSelectRows();
            for (int selectRow : selectRows) {
                needSelectIds.add(selectRow);
            }
            needSelectIds.remove(-1);
            needSelectIds.add(focusRow);
            DynamicObject focusDynamic = entryEntity.get(focusRow);
            if (focusDynamic != null) {
                children.add(focusDynamic.getLong("id"));
            }

            // The rows are selected with the anchor as focus row.
            treeentryentity.selectRows(needSelectIds.stream().mapToInt(Integer::intValue).toArray(), focusRow);
        }
        //分发对应数据
        String dimNumber = getDimManagerInfo().getDimension().getNumber();
        String leftTreeFocusId = getLeftTreeFocusId();
        // All descendant ids, loaded or not, are stored as userSelect for the focused left node.
        // The grid's selected rows are then read back and stored separately as currentTreeSelect.
        getMainSubModelHelper().addSelectedIdsCache(this.getView(), dimNumber, leftTreeFocusId, "userSelect", children);

        int[] selectRows = treeentryentity.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject selectedObject = entryEntity.get(selectRow);
            if (selectedObject != null) {
                cacheCurrentSelectIds.add(selectedObject.getLong("id"));
            }
        }
        getMainSubModelHelper().addSelectedIdsCache(this.getView(), dimNumber, leftTreeFocusId, "currentTreeSelect", cacheCurrentSelectIds);
    }

    /**
     * 左侧焦点ID
     *
     * @return
     */
    private String getLeftTreeFocusId() {
        // Returns the view tree's focused node id as text, or null when there is no tree, no
        // focused node or no id.
        TreeView treeView = (TreeView) this.getControl("viewtree");
        if (treeView == null) {
            return null;
        }
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return null;
        }
        Object id = focusNode.get("id");
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    private void collapseAll() {
        // Like the other toolbar actions, this needs a clicked row cached under entryRow.
        String entryRow = this.getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先点击一行数据再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin"));
            return;
        }
        TreeEntryGrid treeentryentity = (TreeEntryGrid) this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = getParentKeyMap();
        Set<Long> children = findChildren(parentKeyMap, focusId, true);
        // The anchor row and its descendants' rows are collapsed; nothing happens when the anchor
        // has no descendants.
        if (children.size() > 0) {
            Set<Integer> allIndexById = getAllIndexById(children);
            allIndexById.add(focusRow);
            treeentryentity.collapseOne(allIndexById.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * 获取一个成员与父映射的关系（已排序）
     *
     * @return
     */
    private Map<Long, List<DynamicObject>> getParentKeyMap() {
        // Members are grouped by parent id, and each child list is sorted with the dseq comparator
        // so walks follow display order. expandAll reads the first member under key 0 as the root.
        DynamicObjectCollection members = getAllSearchMember();
        Map<Long, List<DynamicObject>> parentKeyMap = members.stream().collect(Collectors.groupingBy(m -> m.getLong("parent")));
        for (Map.Entry<Long, List<DynamicObject>> entry : parentKeyMap.entrySet()) {
            entry.getValue().sort(TreeEntryEntityUtils.getMembDseqComparator());
        }
        return parentKeyMap;
    }

    /**
     * 查找所有孩子
     *
     * @param parentKeyMap
     * @param focusId
     * @param all
     * @return
     */
    private Set<Long> findChildren(Map<Long, List<DynamicObject>> parentKeyMap, Long focusId, boolean all) {
        // Collects the direct children of focusId, or all descendants when all is true, into a new
        // set; focusId itself is not included.
        Set<Long> children = new HashSet<>(16);
        doFindChildren(parentKeyMap, focusId, children, all);
        return children;
    }

    private Set<Integer> getAllIndexById(Set<Long> children) {
        // Each member id is mapped to its grid row through getEntryEntityRow. Being a set, equal
        // results such as several -1 values collapse into one entry.
        Set<Integer> index = new HashSet<>(children.size());
        for (Long child : children) {
            int entryEntityRow = getEntryEntityRow(child);
            index.add(entryEntityRow);
        }
        return index;
    }


    private void doFindChildren(Map<Long, List<DynamicObject>> parentKeyMap, Long id, Set<Long> children, boolean all) {
        // A depth-first walk: each child is added before its own children, and it recurses only
        // when all is true and the child has children of its own.
        List<DynamicObject> dynamicObjects = parentKeyMap.get(id);
        if (dynamicObjects == null) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long childId = dynamicObject.getLong("id");
            children.add(childId);
            if (all && parentKeyMap.containsKey(childId)) {
                doFindChildren(parentKeyMap, childId, children, true);
            }
        }

    }

    /**
     * 全部展开当前行的所有下级，未加载的行超过5000条时不展开
     */
    private void expandAll() {
        // Needs a clicked row cached under entryRow, like the other toolbar actions.
        String entryRow = this.getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先点击一行数据再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin"));
            return;
        }
        TreeEntryGrid treeentryentity = (TreeEntryGrid) this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");

        Map<Long, List<DynamicObject>> parentKeyMap = getParentKeyMap();

        Set<Long> allChildren = findChildren(parentKeyMap, focusId, true);

        // 已加载到分录中的下级行号，二者之差为尚未加载的行数
        Set<Integer> allIndexById = getAllIndexById(allChildren);
        Set<Long> needExpandId = new HashSet<>(16);

        allIndexById.remove(-1);
        if (allChildren.size() - allIndexById.size() >= 5000) {
            throw new KDBizException(ResManager.loadKDString("展开超过5000条数据，可能会影响性能，建议逐层展开。", "MainSubModelDimension_3", "epm-eb-formplugin"));
        }
        if (allChildren.size() - allIndexById.size() > 1000) {
            log.info("当前维度" + dimInfo.getDimension().getNumber() + "所选节点展开所有下级需要展开：" + (allChildren.size() - allIndexById.size()) + " 行");
        }
        //展开期间跳过节点展开时的默认选中处理
        getPageCache().put("expandAll", "true");
        doExpandAll(parentKeyMap, allChildren, focusRow, focusId, needExpandId);
        this.getView().updateView("treeentryentity");

        this.getPageCache().put("expandAll", null);

        // A member map by id is built, and the ids findHasLoadParent puts into parentList for the
        // anchor and root id join the set of expanded ids.
        List<Long> parentList = new ArrayList<>(10);
        DynamicObjectCollection members = getAllSearchMember();
        Map<Long, DynamicObject> map = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            map.put(member.getLong("id"), member);
        }
        DynamicObject root = parentKeyMap.get(0L).get(0);
        findHasLoadParent(map, focusId, parentList, root.getLong("id"));
        needExpandId.addAll(parentList);
        Set<Integer> index = getAllIndexById(needExpandId);

        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();

        // Row indexes are sorted so the last element is the highest row. Selections are applied
        // for that row, then the rows are expanded and the anchor is tinted and cached again.
        int[] array = index.stream().sorted().mapToInt(Integer::intValue).toArray();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        new MainSubModelHelper().setDefaultSelectedData(false, array[array.length - 1], this.getView(), treeentryentity,
                treeView, this.getModel(), entity, number);

        treeentryentity.expandOne(array);
        setRowBackcolor(focusRow);
    }

    private void doExpandAll(Map<Long, List<DynamicObject>> parentKeyMap, Set<Long> allChildren, int focusRow, long focusId, Set<Long> needExpandId) {
        // Fires the expand event on the given row and records its id. It then recurses into each
        // member of the set that has children of its own, using that member's current row; each
        // level finds only direct children.
        TreeEntryGrid treeentryentity = (TreeEntryGrid) getControl("treeentryentity");
        expendOneEvevt(focusRow, treeentryentity);
        needExpandId.add(focusId);
        for (Long child : allChildren) {
            Set<Long> children = findChildren(parentKeyMap, child, false);
            if (children.size() > 0) {
                doExpandAll(parentKeyMap, children, getEntryEntityRow(child), child, needExpandId);
            }
        }
    }

    /**
     * 查询事件
     *
     * @param evt
     */
    @Override
    public void doSearch(SearchEnterEvent evt) {
        // After the parent runs the search, reSels runs for the two navigation keys and for the
        // search box.
        super.doSearch(evt);
        Search source = (Search) evt.getSource();
        String key = source.getKey();
        if (MEMBER_PREVIOUS.equals(key) || MEMBER_DOWN.equals(key) || SEARCH_MEMBER.equals(key)) {
            reSels();
        }
    }

    @Override
    protected void afterMemberSearchOperate(Integer currentRow) {
        // Selections are reapplied with no specific row after a search operation.
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl("treeentryentity");
        new MainSubModelHelper().setDefaultSelectedData(false, null, this
                        .getView(), treeEntryGrid, treeView,
                this.getModel(), entity, number);
    }

    /**
     * 重新选中并定位到搜索到的行
     */
    private void reSels() {
        // The isEntryRow entry makes the simulated click below pass false; it is removed at the
        // end.
        this.getPageCache().put("isEntryRow", "false");
        String focusId = this.getPageCache().get(SEARCHED_ROW);
        // Simulates a click on the name column of the searched row, or of row 0 when no search row
        // is cached.
        cellClick(new CellClickEvent(new Object(), focusId == null ? 0 : Integer.parseInt(focusId), "name"));

        // When a searched row exists, the current selection is reapplied with it as focus, and the
        // row is tinted and stored as the toolbar anchor.
        if (StringUtils.isNotEmpty(focusId)) {
            EntryGrid treeEntryGrid = this.getControl("treeentryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            treeEntryGrid.selectRows(selectRows, Integer.parseInt(focusId));
            treeEntryGrid.setRowBackcolor("#e5ffe5", new int[]{Integer.parseInt(focusId)});
            this.getPageCache().put("entryRow", focusId);
        }
        this.getPageCache().remove("isEntryRow");
    }

    @Override
    protected void cacheSearchedRow(int searchedRow) {
        // Stores the row found by the parent's search so reSels can return to it.
        this.getPageCache().put(SEARCHED_ROW, String.valueOf(searchedRow));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Default and scheme selections are cached before the header select-all box is hidden.
        super.afterCreateNewData(e);
        cacheDefaultSelectIdData();
        suppressSelectAll();
    }

    /**
     * 抑制全选框
     */
    private void suppressSelectAll() {
        // Sends control metadata that turns off the grid's select-all checkbox, so rows are ticked
        // only through the handlers in this class.
        Map<String, Object> item = new HashMap<>(16);
        item.put("suppressSelectAll", true);
        this.getView().updateControlMetadata("treeentryentity", item);
    }

    /**
     * 获取模型缓存
     *
     * @return
     */
    private IModelCacheHelper getModelCacheHelper() {
        // Returns the cache helper for the current model, creating it when missing.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * 获取当前路径的维度编码
     *
     * @return 维度编码
     */
    private String getDimensionNumber() {
        // The dimension parameter is looked up in the model cache; when no such dimension exists,
        // the dimNumber page cache entry is returned instead.
        String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimension");
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(IDUtils.toLong(dimensionId));
        if (dimension == null) {
            return getPageCache().get("dimNumber");
        }
        return dimension.getNumber();
    }

    /**
     * 缓存默认值
     */
    private void cacheDefaultSelectIdData() {
        String firstenter = this.getPageCache().get("firstenter");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object btnClick = customParams.get("btnClick");
        String dimNumber = getDimensionNumber();
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        // 按维度编码从方案中加载已选成员，每个维度只加载一次
        String formId = getView().getFormShowParameter().getFormId();
        // The flag lives in the parent view's page cache, keyed by form id and dimension number,
        // so scheme selections load once per dimension even when this form is reopened.
        String cacheKey = formId + "#" + dimNumber + "#" + "reloadFromScheme";
        String reloadFromScheme = getView().getParentView().getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(reloadFromScheme)) {
            String modelEntity = getView().getParentView().getPageCache().get("modelEntity");
            if (StringUtils.isNotEmpty(modelEntity)) {
                // The parent's modelEntity holds a serialized object whose upDimensionMap maps
                // dimension numbers to serialized id maps. Each id set is expanded with
                // getSelectMap and merged key by key into one map, stored as schemeSelect.
                MainSubModelPoJo mainSubModelPoJo = (MainSubModelPoJo) SerializationUtils.deSerializeFromBase64(modelEntity);
                Map<String, String> upDimensionMap = mainSubModelPoJo.getUpDimensionMap();
                if (upDimensionMap != null) {
                    String entityFromSchme = upDimensionMap.get(dimNumber);
                    if (StringUtils.isNotEmpty(entityFromSchme)) {
                        Map<String, Set<Long>> memberIdMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(entityFromSchme);
                        Map<String, Set<Long>> fromSchemeMapCache = new HashMap<>(16);
                        for (Map.Entry<String, Set<Long>> entry : memberIdMap.entrySet()) {
                            Set<Long> value = entry.getValue();
                            Map<String, Set<Long>> selectMap = getSelectMap(value, dimNumber);
                            for (Map.Entry<String, Set<Long>> stringSetEntry : selectMap.entrySet()) {
                                Set<Long> longs = fromSchemeMapCache.computeIfAbsent(stringSetEntry.getKey(), t -> new HashSet<>(16));
                                longs.addAll(stringSetEntry.getValue());
                            }
                        }
                        getMainSubModelHelper().setSelectedIdMap(this.getView(), "schemeSelect", dimNumber, fromSchemeMapCache);
                    }
                }
            }

            // The flag is set even when no scheme data was found, so the lookup is not repeated.
            getView().getParentView().getPageCache().put(cacheKey, "true");
        }

        // Default selections are rebuilt on first entry into this page, or when the form was
        // opened with btnClick equal to btn_down (case ignored). firstenter is then set so later
        // calls skip the rebuild.
        if (StringUtils.isEmpty(firstenter) || (btnClick != null && "btn_down".equalsIgnoreCase(btnClick.toString()))) {
            Map<String, Set<Long>> selectMap = new HashMap<>(16);
            // The helper returns the dimension's default ids, which getSelectMap expands into
            // per-view keys before they are stored as defaultSelect.
            Set<Long> selectDataId = getMainSubModelHelper().getDimensionDefaultSelectIds(this.getView(), dimNumber, selectMap);
            Map<String, Set<Long>> defaultSelectMap = getSelectMap(selectDataId, dimNumber);
            getMainSubModelHelper().setSelectedIdMap(this.getView(), "defaultSelect", dimNumber, defaultSelectMap);
        }
        this.getPageCache().put("firstenter", "1");
    }

    @Override
    protected Long getModelIdAfterCreateNewData(Long modelId) {
        // Both panels go through the source check. In the main model the source model id is
        // returned in place of the model id; otherwise null goes back to the parent hook.
        MainSubModelService.getInstance().checkSource(this.getView(), "flexpanelap", "flexpanelap1");
        if (MainSubModelService.getInstance().isMainModel(this.getView())) {
            return MainSubModelService.getInstance().getSourceModelId(this.getView());
        }
        return null;
    }

    @Override
    protected String getSelectFields(DimManagerInfo dimInfo) {
        // Both branches append the syncdate and syncstatus columns to the parent's field list;
        // clearAll and includeAll read syncstatus from the grid rows.
        String entityNumber = getEntityNumber(dimInfo);
        if ("eb_viewmember".equals(entityNumber)) {
            return super.getSelectFields(dimInfo) + " ,syncdate, syncstatus";
        }
        String selectFields = super.getSelectFields(dimInfo) + " ,syncdate, syncstatus";
        if (selectFields != null && selectFields.indexOf("createtime") == 0) {
            selectFields += ", createtime";
        }

        return selectFields;
    }

    @Override
    protected void selectRows(TreeEntryGrid treeEntry, int rowKey) {
        // Selecting a row by key is done only outside the main model; in the main model the
        // request is ignored.
        if (!MainSubModelService.getInstance().isMainModel(this.getView())) {
            treeEntry.selectRows(rowKey);
        }
    }

    @Override
    protected int[] getSelectRows() {
        // When hyperLinkClick has cached a row index, only that row is returned; for example, a
        // cached "4" yields {4}. Otherwise the parent's selection is used.
        String row = this.getPageCache().get("ClickRowIndex");
        if (StringUtil.isNotEmpty(row)) {
            return new int[]{Integer.parseInt(row)};
        }
        return super.getSelectRows();
    }
}
