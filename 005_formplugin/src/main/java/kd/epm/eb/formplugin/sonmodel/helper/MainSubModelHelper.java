/*
 * Tracks, per dimension, which members the user has ticked in a member tree grid for each node of
 * a left-hand view tree. The state is kept as Base64-serialized maps from left node id to member
 * id sets in the parent view's page cache. Keys join the form id, the dimension number and an
 * optional category prefix with "#", giving one map per category: user picks, select-all,
 * defaults, scheme and the current tree state. setDefaultSelectedData is the main entry. It works
 * out cancelled ids by comparing the current-tree snapshot with the grid's selection, refuses
 * cancellations of default or view-derived members, updates the caches, and then re-applies ticks
 * through setTreeEntitySelect, which writes a new snapshot. View-related members are found by
 * walking the view tree stored in the form's own page cache and querying the eb_dimensionview and
 * eb_viewmember entities.
 */
package kd.epm.eb.formplugin.sonmodel.helper;

import java.util.ArrayList;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no instance state beyond constants; every selection lives in page caches, so any instance
 * sees the same data for the same view.
 */
public class MainSubModelHelper {
    /**
     * Each prefix names one selection map category; getSelectedIdMap and setSelectedIdMap append
     * it after the form id and dimension number, so formId#dim#defaultSelect holds the defaults.
     */
    public static final String CACHE_PREFIX_DEFAULT = "defaultSelect";
    /**
     * Snapshot of the rows ticked after the last refresh; getCancelSelectId compares it with the
     * grid to find members that were just unticked.
     */
    public static final String CACHE_PREFIX_CURRENT_TREE_SELECT = "currentTreeSelect";
    /**
     * User picks per node; setDefaultSelectedData overwrites the focused node's entry with the
     * merged set it computes.
     */
    public static final String CACHE_PREFIX_USER_SELECT = "userSelect";
    public static final String CACHE_PREFIX_VIEW_RELATION = "viewRelation";
    public static final String CACHE_PREFIX_SELECT_ALL = "selectAll";
    public static final String CACHE_PREFIX_SCHEME_SELECT = "schemeSelect";

    private static final Log log =  LogFactory.getLog(MainSubModelHelper.class);

    /**
     * 获取当前维度缺省带出成员
     *
     * @param formView
     * @param dimNumber
     * @param selectedDataIdMap
     * @return
     */
    public Set<Long> getDimensionDefaultSelectIds(IFormView formView, String dimNumber, Map<String, Set<Long>> selectedDataIdMap) {
        // Collects the ids passed for this dimension in the forbidCancelIds show parameter into a
        // new set, so callers can change the result without touching the parameter map; it is
        // empty when the parameter is absent or has no entry for the dimension.
        Set<Long> selectDataIds = new HashSet<>(16);
        String forbidCancelIds = (String) formView.getFormShowParameter().getCustomParam("forbidCancelIds");
        if (StringUtils.isNotEmpty(forbidCancelIds)) {
            // The parameter holds a Base64-serialized map from dimension number to member ids.
            Map<String, Set<Long>> forbidCancelMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(forbidCancelIds);
            if (forbidCancelMap != null) {
                Set<Long> longs = forbidCancelMap.get(dimNumber);
                if (CollectionUtils.isNotEmpty(longs)) {
                    selectDataIds.addAll(longs);
                }
            }
        }
        return selectDataIds;
    }

    private Set<String> getLeftTreeNodeAllChildIds(List<TreeNode> children) {
        // Walks depth-first and adds each node's descendants before the node itself, leaving out
        // the parent whose children are passed in; for children A (with child A1) and B the order
        // is A1, A, B. Null or empty input yields an empty set.
        Set<String> result = new LinkedHashSet<>(16);
        if (CollectionUtils.isEmpty(children)) {
            return result;
        }
        for (TreeNode child : children) {
            result.addAll(getLeftTreeNodeAllChildIds(child.getChildren()));
            result.add(child.getId());
        }
        return result;
    }

    private TreeNode getLeftTreeNode(String nodeId, TreeNode viewTreeRootNode) {
        // Depth-first search that checks the given node first, then each child and its subtree in
        // order; it returns the first node whose id matches, or null when none does.
        if (StringUtils.equals(viewTreeRootNode.getId(), nodeId)) {
            return viewTreeRootNode;
        }
        List<TreeNode> children = viewTreeRootNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return null;
        }
        for (TreeNode child : children) {
            if (StringUtils.equals(child.getId(), nodeId)) {
                return child;
            }
            TreeNode leftTreeNode = getLeftTreeNode(nodeId, child);
            if (leftTreeNode != null) {
                return leftTreeNode;
            }
        }
        return null;
    }


    // 获取视图树
    private TreeNode getViewTreeRootNode(IFormView formView) {
        // The view tree is read from this form's own page cache under viewTreeCache, unlike the
        // selection maps, which live in the parent view's cache.
        return (TreeNode)SerializationUtils.deSerializeFromBase64(formView.getPageCache().get("viewTreeCache"));
    }


    /**
     * Recomputes and applies the ticked rows of the member grid for the focused left tree node.
     * The rows shown ticked are the root row plus every row whose id is in the merged selection or
     * in the view-related set, and focus goes to the first cancelled row when there is one.
     */
    public void setDefaultSelectedData(boolean isEntryRowClick, Integer currentRow, IFormView formView, TreeEntryGrid treeEntryGrid
            , TreeView treeView, IDataModel dataModel, DynamicObjectCollection entity, String dimNumber) {
        // 获取所有已经选择过的数据
        String cacheSelectedIdsKey = getCacheSelectedIdsKey(treeView);
        // Without a focused node there is no map key to read or write, so nothing changes.
        if (StringUtils.isEmpty(cacheSelectedIdsKey)) {
            return;
        }
        // Must run before any cache write here, because it compares the grid with the current-tree
        // snapshot written by the previous call.
        Set<Long> cancelSelectIdSet = getCancelSelectId(treeEntryGrid, entity, dimNumber, treeView);
        Map<String, Set<Long>> allSelectedIdMap = getAllSelectedIdMap(formView, dimNumber);
        Map<String, Set<Long>> defaultSelectMap = getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_DEFAULT);
        Map<String, Set<Long>> viewRelationMap = null;
        // View relations are not computed for the Account dimension, so Account cancellations are
        // only checked against the defaults.
        if (!StringUtils.equals(dimNumber, SysDimensionEnum.Account.getNumber())) {
            viewRelationMap = getViewRelationSelectIdMap(formView,dimNumber,allSelectedIdMap);
        }

        boolean cancelInDefault = false;
        log.info("mainSubModelSelectedAllCache:" + dimNumber + ":" + SerializationUtils.toJsonString(allSelectedIdMap));
        Set<Long> cacheSelectIds = new HashSet<>(16);
        if (allSelectedIdMap != null) {
            // Sets in the merged map are new sets built by mergeSelectMap, so changing
            // cacheSelectIds below alters no cached map until putSelectedIds stores it.
            cacheSelectIds = allSelectedIdMap.get(cacheSelectedIdsKey);
        }
        if (cacheSelectIds == null) {
            cacheSelectIds = new HashSet<>(16);
        }
        // 勾选的行
        int[] selectRows = treeEntryGrid.getSelectRows();
        // Only a row click changes the cache; other calls just redraw from what is cached. After
        // the branch the merged set is stored as the node's user pick, so default, scheme and
        // select-all ids in it become user picks too, and then cancelled ids are stripped from the
        // user, scheme and select-all maps.
        if (isEntryRowClick) {
            if (CollectionUtils.isNotEmpty(cancelSelectIdSet)) {
                // True when a cancelled id is a default or view-derived member; checkDefaultSelect
                // has then already shown the tip, and the cancellation is ignored.
                cancelInDefault = checkDefaultSelect(defaultSelectMap, viewRelationMap, cacheSelectedIdsKey, cancelSelectIdSet, formView);
                // 取消不在默认带出时
                if (!cancelInDefault) {
                    // 如果是取消根节点，给出提示
                    if (selectRows.length == 0) {
                        // No ticked rows at all means the root row was unticked too.
                        formView.showTipNotification(ResManager.loadKDString("根成员无法取消勾选。", "MainSubModelDimension_6", "epm-eb-formplugin"));
                    }else{
                        // Row 0 is taken as the root member; if it was unticked a tip is shown,
                        // and it is re-ticked below because index 0 is always selected.
                        DynamicObject dynamicObject = entity.get(0);
                        long rootId = 0L;
                        if(dynamicObject!=null){
                            rootId = dynamicObject.getLong("id");
                        }
                        if(cancelSelectIdSet.contains(rootId)){
                            formView.showTipNotification(ResManager.loadKDString("根成员无法取消勾选。", "MainSubModelDimension_6", "epm-eb-formplugin"));
                        }
                    }
                    // Removes the cancelled ids even when a root tip was shown; the root still
                    // ends up ticked through index 0.
                    cacheSelectIds.removeIf(cancelSelectIdSet::contains);
                }
            } else {
                // With nothing cancelled the change was a new tick, so the id of every ticked row
                // is added; ids already present stay once in the set.
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = entity.get(selectRow);
                    cacheSelectIds.add(dynamicObject.getLong("id"));
                }
            }
            // 更新当前树用户点击选择的内容
            putSelectedIds(formView, dimNumber, cacheSelectedIdsKey, CACHE_PREFIX_USER_SELECT, cacheSelectIds);
            // 处理关联选择
            removeRelationSelectedIdMap(formView, cancelSelectIdSet, cacheSelectedIdsKey, cancelInDefault, dimNumber);
        }

        Set<Long> viewRelationIds = null;
        if(!StringUtils.equals(SysDimensionEnum.Account.getNumber(),dimNumber)){
            // Recomputed after the cache update above, so view-related members follow the
            // selection just stored rather than the one read at the start.
            Map<String, Set<Long>> viewRelationSelectIdMap = getViewRelationSelectIdMap(formView,dimNumber,allSelectedIdMap);
            if(viewRelationSelectIdMap!=null){
                viewRelationIds = viewRelationSelectIdMap.get(cacheSelectedIdsKey);
            }
        }
        if(viewRelationIds==null){
            viewRelationIds = new HashSet<>(16);
        }

        List<Integer> selectIndexs = new ArrayList<>(16);
        // Index 0 is always ticked, so the root row cannot end up unticked and the array passed on
        // is never empty; row 0 may appear twice when its id also matches.
        selectIndexs.add(0);
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            long id = dynamicObject.getLong("id");
            // A row is ticked when its member is in the node's merged selection or is pulled in by
            // a view relation.
            if (cacheSelectIds.contains(id) || viewRelationIds.contains(id)) {
                selectIndexs.add(i);
            }
        }
        int focusRow = 0;
        if (currentRow != null) {
            focusRow = currentRow;
        }
        // Focus moves to the first row whose id was cancelled. Example: currentRow 5 and a
        // cancelled id on row 3 give focus 3.
        if (CollectionUtils.isNotEmpty(cancelSelectIdSet)) {
            for (int i = 0; i < entity.size(); i++) {
                long id = entity.get(i).getLong("id");
                if (cancelSelectIdSet.contains(id)) {
                    focusRow = i;
                    break;
                }
            }
        }
        // A result of 0 cannot be told apart from no match, so with a cancelled root row and
        // currentRow 5 focus falls back to 5.
        if (focusRow == 0 && currentRow != null) {
            focusRow = currentRow;
        }

        int[] ints = selectIndexs.stream().mapToInt(t -> t).toArray();
        setTreeEntitySelect(ints, focusRow, treeEntryGrid, formView, cacheSelectedIdsKey, dimNumber, dataModel, entity);
    }

    /**
     * 选择保存进缓存
     *
     * @param formView
     * @param dimNumber
     * @param cacheSelectedIdsKey 左树id
     * @param cacheKey
     * @param cacheSelectIds
     */
    public void putSelectedIds(IFormView formView, String dimNumber, String cacheSelectedIdsKey, String cacheKey, Set<Long> cacheSelectIds) {
        // Replaces the whole set stored under the node key, unlike addSelectedIdsCache, which
        // unions into it; the map is read, changed and serialized back in one call.
        Map<String, Set<Long>> selectedIdMap = getSelectedIdMap(formView, dimNumber, cacheKey);
        // getSelectedIdMap returns an empty map when nothing is cached, so this guard only covers
        // a null result from deserialization.
        if (selectedIdMap == null) {
            selectedIdMap = new HashMap<>(16);
        }
        selectedIdMap.put(cacheSelectedIdsKey, cacheSelectIds);
        setSelectedIdMap(formView, cacheKey, dimNumber, selectedIdMap);
    }

    /**
     * 选择保存进缓存
     * <p>
     *
     * @param formView
     * @param dimNumber
     * @param cacheSelectedIdsKey 左树id
     * @param cacheKey
     * @param cacheSelectIds
     */
    public void addSelectedIdsCache(IFormView formView, String dimNumber, String cacheSelectedIdsKey, String cacheKey, Set<Long> cacheSelectIds) {
        Map<String, Set<Long>> selectedIdMap = getSelectedIdMap(formView, dimNumber, cacheKey);
        if (selectedIdMap == null) {
            selectedIdMap = new HashMap<>(16);
        }
        // Creates the node's set on first use, then adds the new ids; ids already stored for the
        // node are kept.
        Set<Long> longs = selectedIdMap.computeIfAbsent(cacheSelectedIdsKey, t -> new HashSet<>(16));
        longs.addAll(cacheSelectIds);
        setSelectedIdMap(formView, cacheKey, dimNumber, selectedIdMap);
    }


    /**
     * 处理关联选择
     *
     * @param formView
     * @param cancelSelectIdSet
     * @param cacheSelectedIdsKey
     * @param cancelInDefault
     * @param dimNumber
     */
    private void removeRelationSelectedIdMap(IFormView formView, Set<Long> cancelSelectIdSet, String cacheSelectedIdsKey, boolean cancelInDefault, String dimNumber) {
        // A refused cancellation leaves every map untouched. Otherwise the cancelled ids are
        // removed from the user, scheme and select-all maps for this node only; the default map is
        // not pruned here.
        if (!cancelInDefault) {
            removeSelectedIdMap(dimNumber, CACHE_PREFIX_USER_SELECT, formView, cacheSelectedIdsKey, cancelSelectIdSet);
            // 方案
            removeSelectedIdMap(dimNumber, CACHE_PREFIX_SCHEME_SELECT, formView, cacheSelectedIdsKey, cancelSelectIdSet);
            // 全选
            removeSelectedIdMap(dimNumber, CACHE_PREFIX_SELECT_ALL, formView, cacheSelectedIdsKey, cancelSelectIdSet);
        }
    }

    /**
     * 移除
     *
     * @param dimNumber
     * @param cacheKey
     * @param formView
     * @param leftFocusId
     * @param cancelIds
     */
    private void removeSelectedIdMap(String dimNumber, String cacheKey, IFormView formView, String leftFocusId, Set<Long> cancelIds) {
        Map<String, Set<Long>> selectedIdMap = getSelectedIdMap(formView, dimNumber, cacheKey);
        // Writes back only when the node has a non-empty set and there are ids to cancel, so an
        // unknown node costs one read and no write.
        if (selectedIdMap != null && selectedIdMap.size() > 0) {
            if (CollectionUtils.isNotEmpty(cancelIds)) {
                Set<Long> value = selectedIdMap.get(leftFocusId);
                if (CollectionUtils.isNotEmpty(value)) {
                    value.removeIf(cancelIds::contains);
                    setSelectedIdMap(formView, cacheKey, dimNumber, selectedIdMap);
                }
            }
        }
    }

    /**
     * @param defaultSelectMap
     * @param viewRelationMap
     * @param cacheSelectedIdsKey
     * @param cancelSelectIdSet
     * @param formView
     */
    public boolean checkDefaultSelect(Map<String, Set<Long>> defaultSelectMap,
                                      Map<String, Set<Long>> viewRelationMap,
                                      String cacheSelectedIdsKey,
                                      Set<Long> cancelSelectIdSet,
                                      IFormView formView) {
        // Checks the defaults first, then the view relations, and stops at the first hit, so at
        // most one tip is shown; an empty cancel set returns false with no tip. Example: defaults
        // {10, 11} for the node and cancelled {11} return true with the default tip.
        boolean cancelInDefault = false;
        if (CollectionUtils.isEmpty(cancelSelectIdSet)) {
            return cancelInDefault;
        }
        if (defaultSelectMap != null) {
            Set<Long> leftSelectId = defaultSelectMap.get(cacheSelectedIdsKey);
            if (CollectionUtils.isNotEmpty(leftSelectId)) {
                for (Long cancelSelect : cancelSelectIdSet) {
                    if (leftSelectId.contains(cancelSelect)) {
                        cancelInDefault = true;
                        formView.showTipNotification(ResManager.loadKDString("前几步默认带出当前选中，无法取消勾选；如需取消勾选，请点击上一步返回",
                                "MainSubModelDimension_2", "epm-eb-formplugin"));
                        break;
                    }
                }
            }
        }
        // Skipped when the defaults already matched, and when the caller passed null, as
        // setDefaultSelectedData does for the Account dimension.
        if (viewRelationMap != null && !cancelInDefault) {
            Set<Long> leftSelectId = viewRelationMap.get(cacheSelectedIdsKey);
            if (CollectionUtils.isNotEmpty(leftSelectId)) {
                for (Long cancelSelect : cancelSelectIdSet) {
                    if (leftSelectId.contains(cancelSelect)) {
                        cancelInDefault = true;
                        formView.showTipNotification(ResManager.loadKDString("视图带出的成员，无法取消勾选；如需取消勾选，请先将视图成员取消勾选。",
                                "MainSubModelDimension_7", "epm-eb-formplugin"));
                        break;
                    }
                }
            }
        }
        return cancelInDefault;
    }

    /**
     * 设置树勾选项
     *
     * @param selectIndexArray
     * @param focusIndex
     * @param treeEntryGrid
     * @param formView
     * @param leftFocusNodeId
     * @param dimNumber
     * @param entity
     */
    public void setTreeEntitySelect(int[] selectIndexArray, int focusIndex, TreeEntryGrid treeEntryGrid,
                                    IFormView formView, String leftFocusNodeId, String dimNumber, IDataModel dataModel,
                                    DynamicObjectCollection entity) {
        // 有勾选项才设置
        if (selectIndexArray == null || selectIndexArray.length == 0 ) {
            return;
        }
        // The grid selection is set first; the select field is then cleared on every row and set
        // on the chosen rows, so the model matches the grid.
        treeEntryGrid.selectRows(selectIndexArray, focusIndex);
        for (int i = 0; i < entity.size(); i++) {
            dataModel.setValue("select", false, i);
        }
        Set<Long> userSelectIds = new HashSet<>(16);
        for (int i : selectIndexArray) {
            dataModel.setValue("select", true, i);
            DynamicObject dynamicObject = entity.get(i);
            userSelectIds.add(dynamicObject.getLong("id"));
        }
        // These ids become the current-tree snapshot that getCancelSelectId compares with the grid
        // on the next click; they replace the node's previous snapshot.
        putSelectedIds(formView, dimNumber, leftFocusNodeId, CACHE_PREFIX_CURRENT_TREE_SELECT, userSelectIds);
    }

    // 获取视图关联的成员
    private Map<String, Set<Long>> getViewRelationMemberIds(IFormView formView, String dimNumber, String focusId, Map<String, Set<Long>> allSelectedIdMap) {
        // Resolves the members that view-tree node focusId pulls in and returns a map with at most
        // one entry, keyed by focusId. For id "0" it takes the selections of the other tree nodes,
        // looks them up as view members whose number differs from dimNumber, and returns their
        // member ids. For another node whose dimension view has usage "0", it maps the selections
        // of the node's descendants to view member numbers and returns the ids of this view's
        // members with those numbers.
        TreeNode rootNode = getViewTreeRootNode(formView);
        Set<String> allChildIds = getLeftTreeNodeAllChildIds(rootNode.getChildren());
        long[] leftNodeIds = allChildIds.stream().mapToLong(IDUtils::toLong).toArray();
        // Looks up the usage of every node in the tree on each call, even though only the focused
        // node's usage is read.
        DynamicObjectCollection dimensionViewList = QueryServiceHelper.query("eb_dimensionview", "usage,id", new QFilter[]{new QFilter("id", "in", leftNodeIds)});
        Map<Long, String> dimensionViewIdUsageMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dimensionViewList) {
            dimensionViewIdUsageMap.put(dynamicObject.getLong("id"), dynamicObject.getString("usage"));
        }
        Map<String, Set<Long>> selectedIdMap = new HashMap<>(16);
        // 当前是根节点，关联左树下所有视图成员
        if (StringUtils.equals("0", focusId)) {
            Set<Long> allViewMemberIds = new HashSet<>(16);
            for (String leftTreeNodeAllChildId : allChildIds) {
                // Skips a node whose id is "0", the key used for the root.
                if(StringUtils.equals("0",leftTreeNodeAllChildId)){
                    continue;
                }
                // With no selection map the loop stops at once, the collected set stays empty, and
                // an empty map is returned.
                if(allSelectedIdMap==null){
                    break;
                }
                Set<Long> selectedIds = allSelectedIdMap.get(leftTreeNodeAllChildId);
                if(selectedIds!=null){
                    allViewMemberIds.addAll(selectedIds);
                }
            }
            if(CollectionUtils.isEmpty(allViewMemberIds)){
                return selectedIdMap;
            }
            QFilter filter = new QFilter("id", "in", allViewMemberIds);
            // Leaves out view members whose number equals the dimension number being edited.
            filter.and("number", "!=", dimNumber);
            DynamicObjectCollection query = queryViewMemberList(filter);
            if(CollectionUtils.isNotEmpty(query)){
                Set<Long> relationIds = new HashSet<>(16);
                for (DynamicObject object : query) {
                    // This branch returns memberid values, whereas the view branch below returns
                    // the view member ids themselves.
                    long memberid = object.getLong("memberid");
                    relationIds.add(memberid);
                }
                selectedIdMap.put(focusId,relationIds);
            }
            return selectedIdMap;
        } else if (CollectionUtils.isNotEmpty(dimensionViewList)) {
            // Usage is null when focusId is not among the queried views, and the node then yields
            // an empty map.
            String usage = dimensionViewIdUsageMap.get(IDUtils.toLong(focusId));
            // 只有用途为 0 才关联成员
            if (StringUtils.equals("0", usage)) {
                TreeNode viewTreeRootNode = getViewTreeRootNode(formView);
                // The focused node is looked up so that only its subtree, not the whole tree,
                // feeds the selection.
                TreeNode leftTreeNode = getLeftTreeNode(focusId, viewTreeRootNode);
                if (leftTreeNode != null) {
                    Set<String> leftTreeNodeAllChildIds = getLeftTreeNodeAllChildIds(leftTreeNode.getChildren());
                    if(CollectionUtils.isNotEmpty(leftTreeNodeAllChildIds)){
                        // 获取所有视图成员
                        Set<Long> allViewMemberIds = new HashSet<>(16);
                        for (String leftTreeNodeAllChildId : leftTreeNodeAllChildIds) {
                            if(allSelectedIdMap==null){
                                break;
                            }
                            Set<Long> selectedIds = allSelectedIdMap.get(leftTreeNodeAllChildId);
                            if(selectedIds!=null){
                                allViewMemberIds.addAll(selectedIds);
                            }
                        }
                        if(CollectionUtils.isEmpty(allViewMemberIds)){
                            return selectedIdMap;
                        }

                        // Turns the descendants' selected view member ids into member numbers so
                        // they can be matched inside the focused view.
                        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember","number", new QFilter[]{new QFilter("id", "in", allViewMemberIds)});
                        if (CollectionUtils.isNotEmpty(query)) {
                            Set<String> numbers = new HashSet<>(16);
                            for (DynamicObject object : query) {
                                numbers.add(object.getString("number"));
                            }
                            // Restricting to view focusId finds this view's own entries for the
                            // same numbers. Example: a child selection whose view member has
                            // number X yields the id of the member numbered X in the focused view,
                            // unless X equals dimNumber.
                            QFilter filter = new QFilter("view", "=", IDUtils.toLong(focusId));
                            filter.and("number", "in", numbers);
                            filter.and("number", "!=", dimNumber);
                            DynamicObjectCollection realViewIds = queryViewMemberList(filter);
                            Set<Long> relationIds = new HashSet<>(16);
                            for (DynamicObject realViewId : realViewIds) {
                                long id = realViewId.getLong("id");
                                relationIds.add(id);
                            }
                            // The key is set even when no member matched, which gives the node an
                            // empty set.
                            selectedIdMap.put(focusId,relationIds);
                        }
                        return selectedIdMap;
                    }

                }
            }
        }
        return selectedIdMap;
    }

    /**
     * 查询视图成员
     *
     * @param filter
     * @return
     */
    private DynamicObjectCollection queryViewMemberList(QFilter filter) {
        // Returns only the id and memberid columns; callers read one or the other.
        return QueryServiceHelper.query("eb_viewmember", "id, memberid", filter.toArray());
    }

    // 获取所有勾选视图
    public Map<String, Set<Long>> getAllSelectedIdMapToSave(IFormView formView, String dimNumber){
        // Adds the view-derived members into the newly merged selection map, so a node key may
        // gain ids that none of the caches held for it.
        Map<String, Set<Long>> allSelectedIdMap = getAllSelectedIdMap(formView, dimNumber);
        Map<String, Set<Long>> viewRelationSelectIdMap = getViewRelationSelectIdMap(formView,dimNumber,allSelectedIdMap);
        mergeSelectMap(viewRelationSelectIdMap,allSelectedIdMap);
        return allSelectedIdMap;
    }

    // 获取所有选择的值
    public Map<String, Set<Long>> getAllSelectedIdMap(IFormView formView, String dimNumber) {
        // Unions the user, select-all, default and scheme maps into a new map with a new set per
        // node, so callers may change the result freely; the current-tree snapshot is not
        // included.
        Map<String, Set<Long>> result = new HashMap<>(16);
        Map<String, Set<Long>> userSelectIdMap = getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_USER_SELECT);
        Map<String, Set<Long>> userSelectIdAllMap = getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_SELECT_ALL);
        Map<String, Set<Long>> defaultSelectIdEntityRelationMap = getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_DEFAULT);
        Map<String, Set<Long>> schemeSelectIdEntityRelationMap = getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_SCHEME_SELECT);

        // 合并选中树选择
        mergeSelectMap(userSelectIdMap, result);
        mergeSelectMap(userSelectIdAllMap, result);
        mergeSelectMap(defaultSelectIdEntityRelationMap, result);
        mergeSelectMap(schemeSelectIdEntityRelationMap, result);
        return result;
    }

    public Map<String, Set<Long>> getViewRelationSelectIdMap(IFormView formView, String dimNumber,Map<String, Set<Long>> allSelectedIdMap){
        // Calls getViewRelationMemberIds once for each node below the view tree root and unions
        // the per-node maps; each call runs database queries, so the cost grows with the size of
        // the tree.
        Map<String, Set<Long>> result = new HashMap<>(16);
        Map<String, Set<Long>> userSelectIdEntityRelationMap = new HashMap<>(16);
        // 视图关联成员
        TreeNode rootNode = getViewTreeRootNode(formView);
        Set<String> allChildIds = getLeftTreeNodeAllChildIds(rootNode.getChildren());
        for (String allChildId : allChildIds) {
            Map<String, Set<Long>> viewRelationMemberIds = getViewRelationMemberIds(formView, dimNumber, allChildId,allSelectedIdMap);
            mergeSelectMap(viewRelationMemberIds, userSelectIdEntityRelationMap);
        }
        mergeSelectMap(userSelectIdEntityRelationMap,result);
        return result;
    }

    /**
     * 合并选择缓存
     */
    public void mergeSelectMap(Map<String, Set<Long>> selectMap, Map<String, Set<Long>> toSelectMap) {
        // A null source is ignored. For each node key the target set is created on demand and the
        // source ids are added, so ids already there are never removed. Example: target {a: {1}}
        // merged with {a: {2}, b: {3}} gives {a: {1, 2}, b: {3}}.
        if (selectMap != null) {
            for (Map.Entry<String, Set<Long>> entry : selectMap.entrySet()) {
                Set<Long> longs = toSelectMap.computeIfAbsent(entry.getKey(), t -> new HashSet<>(16));
                longs.addAll(entry.getValue());
            }
        }
    }

    public Map<String, Set<Long>> getSelectedIdMap(IFormView formView, String dimNumber, String prefix) {
        // The key uses this form's id but is kept in the parent view's page cache, so maps are
        // kept apart by form id and dimension. A null prefix gives formId#dim, otherwise
        // formId#dim#prefix; an absent or empty entry yields an empty map.
        String formId = formView.getFormShowParameter().getFormId();
        Map<String, Set<Long>> userSelectIdsMap = new HashMap<>(16);
        String cacheKey = formId + "#" + dimNumber;
        if(prefix!=null){
            cacheKey = formId + "#" + dimNumber+ "#" + prefix;
        }
        String userSelectIdsStr = formView.getParentView().getPageCache().get(cacheKey);
        if (StringUtils.isNotEmpty(userSelectIdsStr)) {
            userSelectIdsMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(userSelectIdsStr);
        }
        return userSelectIdsMap;
    }


    /**
     * Takes prefix before dimNumber, the reverse of getSelectedIdMap, and builds the same key, so
     * a map written here is read back by getSelectedIdMap with matching values.
     */
    public void setSelectedIdMap(IFormView formView, String prefix, String dimNumber, Map<String, Set<Long>> selectMap) {
        String formId = formView.getFormShowParameter().getFormId();
        String cacheKey = formId + "#" + dimNumber;
        if(prefix!=null){
            cacheKey = formId + "#" + dimNumber + "#" + prefix;
        }
        formView.getParentView().getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(selectMap));
    }



    public void removeSelectedMap(String formId, IFormView formView, String dimNumber) {
        // A null form id leaves the cache unchanged.
        if(formId==null){
            return;
        }
        // For the account member tree form the dimension number is forced to Account, so the
        // removed keys match the ones written for that dimension.
        if(StringUtils.equals(formId,MainSubModelEnum.Account.getMemberTreemodel())){
            dimNumber = SysDimensionEnum.Account.getNumber();
        }
        // Clears the key without a prefix and the default, current tree, select-all, scheme and
        // user keys for this form and dimension.
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_DEFAULT);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_CURRENT_TREE_SELECT);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_SELECT_ALL);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_SCHEME_SELECT);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_USER_SELECT);
    }

    private String getCacheSelectedIdsKey(TreeView tree) {
        // Yields an empty string when there is no tree, tree state, focused node or node id;
        // setDefaultSelectedData treats that as having no key and stops.
        if (tree == null) {
            return "";
        }
        TreeView.TreeState state = tree.getTreeState();
        if (state == null) {
            return "";
        }
        Map<String, Object> focusNode = state.getFocusNode();
        if (focusNode == null) {
            return "";
        }
        Object id = focusNode.get("id");
        return getLeftFocusSelectIdsCacheKey(id);
    }

    private String getLeftFocusSelectIdsCacheKey(Object leftNodeId) {
        // The map key is the node id in string form.
        return leftNodeId == null ? "" : leftNodeId.toString();
    }

    /**
     * 获取当前选择的成员
     *
     * @param treeentryentity
     * @return
     */
    public Set<Long> getCurrentMemberTreeSelect(TreeEntryGrid treeentryentity, DynamicObjectCollection entity) {
        // Maps each ticked row index to that row's id, and a null grid gives an empty set; the
        // indexes come from the grid, so they must line up with the rows of entity.
        Set<Long> result = new HashSet<>(16);
        if (treeentryentity == null) {
            return result;
        }
        // 勾选的行
        int[] selectRows = treeentryentity.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * 获取缓存已经勾选的成员
     *
     * @param treeView
     * @param treeentryentity
     * @return
     */
    public Set<Long> getCacheMemberTreeSelect(TreeView treeView, TreeEntryGrid treeentryentity, String dimNumber) {
        // Reads the current-tree snapshot for the focused node. It may return null when the
        // snapshot map has no entry for that node; callers check with CollectionUtils.isEmpty,
        // which accepts null.
        Set<Long> result = new HashSet<>(16);
        if (treeView == null || treeentryentity == null) {
            return result;
        }
        IFormView formView = treeView.getView();
        // Unlike getCacheSelectedIdsKey, this uses the tree state without a null check.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode != null) {
            Object id = focusNode.get("id");
            if (id != null) {
                String leftNodeId = id.toString();
                Map<String, Set<Long>> userSelectMap = getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_CURRENT_TREE_SELECT);
                if (userSelectMap != null) {
                    return userSelectMap.get(leftNodeId);
                }
            }
        }
        return result;
    }


    /**
     * 获取取消勾选的成员id
     *
     * @param treeentryentity
     * @param entity
     * @return
     */
    public Set<Long> getCancelSelectId(TreeEntryGrid treeentryentity, DynamicObjectCollection entity, String dimNumber, TreeView treeView) {
        // Compares the last written snapshot with the grid's ticked rows to find the members the
        // user has just unticked.
        IFormView view = treeView.getView();
        // A non-empty clearSelectAll entry in the tree view's own cache takes precedence and is
        // returned directly as the cancel set.
        String clearSelectAll = view.getPageCache().get("clearSelectAll");
        if (StringUtils.isNotEmpty(clearSelectAll)) {
            return (Set<Long>) SerializationUtils.deSerializeFromBase64(clearSelectAll);
        }
        // 缓存已经勾选的成员
        Set<Long> cacheMemberTreeSelect = getCacheMemberTreeSelect(treeView, treeentryentity, dimNumber);
        // With no snapshot, nothing can have been cancelled.
        if (CollectionUtils.isEmpty(cacheMemberTreeSelect)) {
            return new HashSet<>(16);
        }
        // 当前行已经勾选的成员
        Set<Long> currentMemberTreeSelect = getCurrentMemberTreeSelect(treeentryentity, entity);
        // 如果没有勾选项，则缓存中勾选项全部取消
        if (CollectionUtils.isEmpty(currentMemberTreeSelect)) {
            // No ticked rows means every snapshot id found among the grid's rows was unticked;
            // snapshot ids not shown in the grid are left out.
            Set<Long> result = new HashSet<>(16);
            for (DynamicObject dynamicObject : entity) {
                long id = dynamicObject.getLong("id");
                if (cacheMemberTreeSelect.contains(id)) {
                    result.add(id);
                }
            }
            return result;
        }
        // 返回取消的勾选项
        cacheMemberTreeSelect.removeIf(currentMemberTreeSelect::contains);
        return cacheMemberTreeSelect;
    }

}
