/*
 * Shows, for a chosen model, business model, dimension and optional dimension view, that
 * dimension's member tree, and lists which users and user groups hold data permissions on the
 * focused member and through which dimension or dimension group. Changing the dimension or view
 * rebuilds the tree and the grid through initData, and a tree click rebuilds only the grid through
 * initEntry. initEntry collects the focused member's ancestors and their custom property values
 * and loads the matching permission records. parsePermRecord groups the records by dimension
 * string, resolves each group with the single- or multi-dimension rules, and writes one grid row
 * per matched record. Search hits live as JSON in the page cache, shared by the search box, the
 * up/down buttons and initLeftTree, which resets them.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.pojo.serch.SearchType;
import kd.epm.eb.common.pojo.serch.TreeSearchInfo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DataPermByMemberPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener, SearchEnterListener {

    /**
     * Field keys of the form model; the dimension and dimview fields decide both the tree contents
     * and the member whose permissions are listed.
     */
    private static final String modelKey = "model";

    private static final String bizModelKey = "bizmodel";

    private static final String dimensionKey = "dimension";

    private static final String dimViewKey = "dimview";

    private static final String treeViewKey = "treeviewap";

    private static final String entryEntityKey = "entryentity";

    private static final byte allPermVal = 13;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four fields get the F7 hook, but beforeF7Select adds filters only for dimension and
        // dimview, so the model and bizmodel lookups are not narrowed by this class.
        this.addF7SelectListener(this, new String[]{modelKey, bizModelKey, dimensionKey, dimViewKey});
        this.addTreeNodeClickListener(this, treeViewKey);
        // Pressing enter in this box runs search(), which fills the shared search info that the
        // treeup and treedown buttons then step through.
        Search search = this.getControl("treesearch");
        search.addEnterListener(this);
        this.addClickListeners(new String[] { "treeup", "treedown" });
        this.addItemClickListeners(new String[] { "toolbar_main" });
        EntryGrid entryGrid = this.getControl(entryEntityKey);
        // Grid hyperlinks go to hyperLinkClick, which acts only on the permway column.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultVal();
    }

    /**
     * Both ids arrive as string custom parameters, so a non-numeric value makes Long.valueOf
     * throw. Setting model and bizmodel does not build the tree, because propertyChanged reacts
     * only to dimension and dimview.
     */
    private void setDefaultVal() {
        String modelId = (String) getCustomFormParam("modelId");
        String bizModelId = (String) getCustomFormParam("bizModelId");
        if (notEmpty(modelId)) {
            getModel().setValue(modelKey, Long.valueOf(modelId));
            // The business model field is hidden for models that are not BGMD models; the value
            // from the parameters is still written if given.
            if (!ModelServiceHelper.isBGMDModel(Long.valueOf(modelId))) {
                this.getView().setVisible(false, new String[]{bizModelKey});
            }
        }
        if (notEmpty(bizModelId)) {
            getModel().setValue(bizModelKey, Long.valueOf(bizModelId));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_refresh".equals(itemKey)) {
            this.refresh();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        // A null info makes handleSearch read the hits cached by the last search, so the buttons
        // move through that result list.
        if ("treedown".equals(itemKey)) {
            this.handleSearch(null, SearchType.NEXT);
        }else if ("treeup".equals(itemKey)) {
            this.handleSearch(null, SearchType.PRE);
        }


    }

    /**
     * Does nothing until a dimension is chosen and, where the dimension needs a view, a view too.
     * Otherwise it rebuilds tree and grid and keeps the current focus node.
     */
    public void refresh() {
        String dimensionNumber = this.getDimensionNumber();
        Long dimViewId = this.getDimViewId();
        if (!notEmpty(dimensionNumber) || (needDimView() && !notEmpty(dimViewId))) {
            return;
        }
        TreeView treeView = this.getTreeView();
        // May be null when nothing is focused; initLeftTree then expands only the root member.
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        initData(focusNodeId);
    }
    /**
     * Works both ways: a non-null argument is stored as JSON and returned, and null reads the
     * stored value back. With nothing stored it returns a new empty TreeSearchInfo, so it never
     * returns null.
     */
    private TreeSearchInfo getOrCacheTreeSearchInfo(TreeSearchInfo treeSearchInfo) {
        if (treeSearchInfo != null) {
            this.getPageCache().putBigObject("TreeSearchInfo", SerializationUtils.toJsonString(treeSearchInfo));
        } else {
            String cacheStr = this.getPageCache().getBigObject("TreeSearchInfo");
            if (notEmpty(cacheStr)) {
                treeSearchInfo = SerializationUtils.fromJsonString(cacheStr, TreeSearchInfo.class);
            } else {
                treeSearchInfo = new TreeSearchInfo();
            }
        }
        return treeSearchInfo;
    }

    /**
     * ENT jumps to the current hit, PRE and NEXT take the neighbouring hit through getNodeId(true)
     * or getNodeId(false). A null target shows the search type's error tip instead of moving
     * focus.
     */
    private void handleSearch(TreeSearchInfo searchInfo, SearchType searchType) {
        if (searchInfo == null) {
            searchInfo = this.getOrCacheTreeSearchInfo(null);
        }
        if (searchInfo == null || searchInfo.getNodeIds().isEmpty()) {
            this.getView().showTipNotification(searchType.getEmptyTip());
        } else {
            String targetNodeId = null;
            if (searchType == SearchType.ENT) {
                targetNodeId = searchInfo.getCurrentId();
            } else if (searchType == SearchType.PRE) {
                targetNodeId = searchInfo.getNodeId(true);
            } else if (searchType == SearchType.NEXT) {
                targetNodeId = searchInfo.getNodeId(false);
            }
            if (targetNodeId == null) {
                this.getView().showTipNotification(searchType.getErrorTip());
            } else {
                TreeView treeView = this.getControl(treeViewKey);
                // The list starts with the target itself and climbs to the root, so expanding each
                // id opens the whole path down to the target.
                List<Long> allParentNode = getAllParentIds(targetNodeId);
                for (Long nodeId : allParentNode) {
                    treeView.expand(String.valueOf(nodeId));
                }

                TreeNode targetNode = new TreeNode();
                targetNode.setId(targetNodeId);
                treeView.focusNode(targetNode);
                // Written back after focusing so the next up or down click reads this request's
                // state from the page cache.
                this.getOrCacheTreeSearchInfo(searchInfo);
            }
        }
    }

    /**
     * Parses the tree node id back into a member id and walks its ancestors with the dimension and
     * view currently chosen on the form.
     */
    private List<Long> getAllParentIds(String focusId) {
        String dimensionNumber = this.getDimensionNumber();
        Long dimViewId = this.getDimViewId();
        Long memberId = IDUtils.toLong(focusId);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        return this.getAllParentIds(memberId, dimensionNumber, dimViewId, modelCacheHelper);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only dimension and view changes rebuild anything; model and business model changes do
        // not touch the tree or grid.
        if (dimensionKey.equals(propName)) {
            dealDimChange();
        } else if (dimViewKey.equals(propName)) {
            dealDimViewChange();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        // Filters added here are appended to the F7 lookup query for the field being opened.
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        if (dimensionKey.equals(propName)) {
            customQFilters.add(this.getDimFilter());
        } else if (dimViewKey.equals(propName)) {
            customQFilters.add(this.getDimViewFilter());
        }

    }

    /**
     * Limits the dimension lookup to dimensions that are under permission control in the current
     * model.
     */
    private QFilter getDimFilter() {
        List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(this.getModelId());
        List<Long> dimIds = permControlDim.stream().map(BaseCache::getId).collect(Collectors.toList());
        return new QFilter("id", "in", dimIds);
    }

    /**
     * Finds the view that the business model binds to the chosen dimension and offers that view or
     * any view based on it. With no business model, no dimension or no bound view, it filters on
     * id -1L instead of leaving the lookup open.
     */
    private QFilter getDimViewFilter() {
        Long bizModelId = this.getBizModelId();
        String dimNum = this.getDimensionNumber();
        QFilter viewFilter = null;
        Long viewId = null;
        if (notEmpty(bizModelId) && notEmpty(dimNum)) {
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizModelId, true);
            viewId = viewIds.get(dimNum);
        }
        if (notEmpty(viewId)) {
            viewFilter = new QFilter("id", "=", viewId);
            viewFilter.or("baseview", "=", viewId);
        } else {
            viewFilter = new QFilter("id", "=", -1L);
        }
        return viewFilter;
    }

    /**
     * A view bound by the business model is written into the dimview field. Only the branch with
     * no view selected calls initData directly; the other two branches change the dimview field
     * instead, whose change handler here is dealDimViewChange.
     */
    private void dealDimChange() {
        String dimensionNumber = this.getDimensionNumber();
        Long refViewId = BusinessModelServiceHelper.getViewIds(this.getBizModelId(), true).get(dimensionNumber);
        if (notEmpty(refViewId)) {
            this.getModel().setValue(dimViewKey, refViewId);
        } else {
            Long dimViewId = this.getDimViewId();
            if (isEmpty(dimViewId)) {
                this.initData(null);
            } else {
                this.getModel().setValue(dimViewKey, null);
            }
        }
        // Run on every dimension change, so the view field shows only while needDimView holds for
        // the new dimension.
        this.getView().setVisible(this.needDimView(), new String[]{dimViewKey});
    }

    /**
     * True only for a BGMD model with a chosen dimension that has views; the assignment inside the
     * condition is skipped by short-circuit when the model check fails.
     */
    private boolean needDimView() {
        String dimNumber;
        return ModelServiceHelper.isBGMDModel(this.getModelId()) && (dimNumber = this.getDimensionNumber()) != null && DimensionViewServiceHelper.hasView(dimNumber);
    }

    private void dealDimViewChange() {
        this.initData(null);
    }

    public Long getDimViewId() {
        // Read the id or number of the base data picked in the named field; each returns null
        // while the field is empty.
        return (Long) this.getValue(dimViewKey, "id");
    }

    public String getDimensionNumber() {
        return (String) this.getValue(dimensionKey, "number");
    }

    public Long getDimensionId() {
        return (Long) this.getValue(dimensionKey, "id");
    }

    public Long getBizModelId() {
        // An empty business model becomes 0L, so callers such as the view and dataset helpers get
        // 0L rather than null.
        Long bizModelId = (Long) getValue(bizModelKey, "id");
        if (bizModelId == null) {
            bizModelId = 0L;
        }
        return bizModelId;
    }

    @Override
    public Long getModelId() {
        return (Long) this.getValue(modelKey, "id");
    }

    /**
     * Tree first, then grid, both with the same focus id; with null the grid falls back to the
     * tree's focus state.
     */
    private void initData(String focusMember) {
        this.initLeftTree(focusMember);
        this.initEntry(focusMember);
    }

    private void initLeftTree(String focusMember) {
        TreeView treeView = this.getTreeView();
        // Old nodes and old search hits are dropped together, since hits from the previous
        // dimension would point at nodes that no longer exist.
        treeView.deleteAllNodes();
        // Unnamed placeholder node; the dimension's root member, fetched by using the dimension
        // number as the member number, is its only child.
        TreeNode root = new TreeNode();
        String dimensionNumber = this.getDimensionNumber();
        this.getOrCacheTreeSearchInfo(new TreeSearchInfo());

        List<String> expendNodeIds = new LinkedList();
        if (notEmpty(dimensionNumber)) {
            Long dimViewId = this.getDimViewId();
            if (!this.needDimView() || notEmpty(dimViewId)) {
                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                Member rootMember = modelCacheHelper.getMember(dimensionNumber, dimViewId, dimensionNumber);
                if (rootMember != null) {
                    TreeNode rootMemberNode = this.buildNode(rootMember);
                    root.addChild(rootMemberNode);
                    List<Member> children = rootMember.getChildrenNotWithCosmic();
                    if (notEmpty(children)) {
                        Set<Long> dataSetIds = null;
                        // For the Account dimension of a BGMD model, only top-level accounts whose
                        // dataset belongs to the business model are shown. Descendants of a kept
                        // account are all added by buildTree without this check.
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && ModelServiceHelper.isBGMDModel(this.getModelId())) {
                            dataSetIds = new HashSet(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.getBizModelId()));
                        }

                        for (Member child : children) {
                            if (dataSetIds != null && !dataSetIds.contains(child.getDatasetId())) {
                                continue;
                            }
                            this.buildTree(child, rootMemberNode);
                        }
                    }

                    if (focusMember != null) {
                        // The ancestor list includes the focus member itself, so the focused node
                        // is expanded as well as its path. Long.valueOf throws on a non-numeric
                        // id.
                        Iterator itt = getAllParentIds(Long.valueOf(focusMember), dimensionNumber, dimViewId, modelCacheHelper).iterator();

                        while (itt.hasNext()) {
                            Long memberId = (Long) itt.next();
                            expendNodeIds.add(String.valueOf(memberId));
                        }
                    } else {
                        expendNodeIds.add(rootMemberNode.getId());
                    }
                }
            }
        }

        // The whole subtree is built in memory first and added in one call, then expanded and
        // focused.
        treeView.addNode(root);
        if (notEmpty(expendNodeIds)) {
            expendNodeIds.forEach(treeView::expand);
        }
        if (focusMember != null) {
            TreeNode targetNode = new TreeNode();
            targetNode.setId(focusMember);
            treeView.focusNode(targetNode);
        }
    }

    /**
     * Depth-first recursion, so the call depth equals the depth of the member tree; members with a
     * null child list end the branch.
     */
    private void buildTree(Member member, TreeNode parentNode) {
        TreeNode treeNode = this.buildNode(member);
        parentNode.addChild(treeNode);
        if (member.getChildrenNotWithCosmic() != null) {
            for (Member child : member.getChildrenNotWithCosmic()) {
                buildTree(child, treeNode);
            }
        }
    }


    private TreeNode buildNode(Member member) {
        TreeNode treeNode = new TreeNode();
        // The member id string is the node id that search, focus and getAllParentIds later parse
        // back to a Long. The text shows number then name, e.g. "1001 Cash".
        treeNode.setId(member.getId().toString());
        treeNode.setText(member.getNumber() + " " + member.getName());
        return treeNode;
    }

    private void initEntry(String focusNodeId) {

        // The grid is cleared first, so every early return below leaves it empty rather than
        // showing rows of the previous member.
        getModel().deleteEntryData(entryEntityKey);
        TreeView treeView = this.getTreeView();
        if (isEmpty(focusNodeId)) {
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        if (isEmpty(focusNodeId)) {
            return;
        }
        Long focusMemberId = IDUtils.toLong(focusNodeId);
        Long dimViewId = this.getDimViewId();
        Long dimensionId = this.getDimensionId();

        IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
        if(iModelCacheHelper == null || isEmpty(dimensionId)) return;
        Long modelId = iModelCacheHelper.getModelobj().getId();
        Dimension dimension = iModelCacheHelper.getDimension(dimensionId);
        String dimNumber = dimension.getNumber();

        if (this.needDimView() && isEmpty(dimViewId)) {
            return;
        }

        Long bizModelId = this.getBizModelId();
        // The ancestor walk uses the view that the business model maps to this dimension,
        // including base views, not the dimview field value.
        Long viewId = iModelCacheHelper.getViewsByBusModelIncludeBase(bizModelId).get(dimNumber);

        List<Long> allParentIds = this.getAllParentIds(focusMemberId, dimNumber, viewId, iModelCacheHelper);
        // An empty list means the focused member was not found in that view, so no permission can
        // apply.
        if(allParentIds.isEmpty()) {
            return;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // Maps each ancestor to the ids of its custom property values. Permissions can also be
        // granted on property values, so those ids are added to the record search.
        Map<Long, Set<Long>> memberPropValMap = CustomPropertyUtils.queryPropertyValue(allParentIds);
        Set<Long> toSearchMemberIds = new HashSet();
        toSearchMemberIds.addAll(allParentIds);
        memberPropValMap.values().forEach(toSearchMemberIds::addAll);
        List<DimMembPermRecord> permRecordByMemberIds = MembPermRecordUtil.getPermRecordByMemberIds(iModelCacheHelper, dimNumber, bizModelId,  toSearchMemberIds);
        parsePermRecord(permRecordByMemberIds, allParentIds, getIModelCacheHelper(), memberPropCache, bizModelId, dimension, focusMemberId, memberPropValMap);
    }

    /**
     * permTypeList holds every DATA-group type and drives the checkbox columns. The copy without
     * DATAPERMEXTENDS drives matching, where extension is read from each record as a
     * child-inclusion flag instead.
     */
    private void parsePermRecord(List<DimMembPermRecord> permRecordByMemberIds, List<Long> allParentIds, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long bizModelId, Dimension dimension, Long focusMemberId, Map<Long, Set<Long>> memberPropValMap) {
        List<DimMembPermType> permTypeList = DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
        List<DimMembPermType> permTypeNoExtendsList = DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
        permTypeNoExtendsList.remove(DimMembPermType.DATAPERMEXTENDS);

        Map<String, Map<Long, DimMembPermRecord>> permRecordGroup = new HashMap(16);
        Set<Long> userIds = new HashSet(16);
        // Records are keyed first by dimension string and then by uid. A second record for the
        // same pair replaces the first, so each user or group holds at most one record per
        // dimension string.
        permRecordByMemberIds.forEach(record -> {
            userIds.add(record.getUid());
            permRecordGroup.computeIfAbsent(record.getDimNumsStr(), key ->
                    new HashMap(16)).put(record.getUid(), record);
        });

        Map<Long, UserInfo> userInfoMap = new HashMap(16);
        Map<Long, UserInfo> userGroupInfoMap = new HashMap(16);
        Map<Long, Set<Long>> userGroupRefUser = new HashMap(16);
        // Fills the three maps: plain users, user groups, and each group's member user ids.
        selUserInfo(userInfoMap, userGroupInfoMap, userGroupRefUser, userIds);

        Long modelId = modelCacheHelper.getModelobj().getId();
        // Collectors.toMap throws IllegalStateException if two groups share a short string.
        Map<String, PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId).stream().collect(Collectors.toMap(PermDimGroup::getDimShortNumStr, group -> group));
        // Property value ids attached to the focused member; null when it has none, which the
        // single-dimension parser checks.
        Set<Long> refPropValIds = memberPropValMap.get(focusMemberId);
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryEntityKey);
        permRecordGroup.forEach((dimShortStr, userPermRecord) -> {
            // Null when the key is not a configured dimension group; addPermInfo2Entry then labels
            // the row with the single dimension.
            PermDimGroup dimGroup = permControlDimGroup.get(dimShortStr);
            Map<Long, List<Object>> allMatchPermRecords = new HashMap(16);
            List<String> dimNums = DimMembPermUtil.getDimNumsByShortStr(dimShortStr, modelCacheHelper);
            List<Dimension> dimensionList = new ArrayList(dimNums.size());
            dimNums.forEach(dimNum -> dimensionList.add(modelCacheHelper.getDimension(dimNum)));
            // One dimension is resolved along the ancestor chain; several are resolved row by row
            // with the focused member fixed on the current dimension.
            if (dimNums.size() == 1) {
                this.parseSingleDimPermRecord(allMatchPermRecords, permTypeNoExtendsList, userPermRecord, allParentIds, focusMemberId, refPropValIds);
            } else {
                this.parseMultiDimPermRecord(dimGroup, allMatchPermRecords, permTypeNoExtendsList, userPermRecord, modelCacheHelper, memberPropCache, bizModelId, focusMemberId, dimension.getDimNum());
            }
            if (allMatchPermRecords.size() > 0) {
                // A group grant yields one row per member user that has user info, with the group
                // as source. A plain user yields one row with the user as source. Uids found in
                // neither map add nothing.
                allMatchPermRecords.forEach((userId, matchPermInfo) -> {
                    UserInfo userInfo = userGroupInfoMap.get(userId);
                    if (userInfo != null) {
                        Set<Long> refUserIds = userGroupRefUser.get(userId);
                        if (refUserIds != null) {
                            for (Long uId : refUserIds) {
                                UserInfo uInfo = userInfoMap.get(uId);
                                if (uInfo != null) {
                                    this.addPermInfo2Entry(permTypeList, dimGroup, entryRows, userInfo, uInfo, matchPermInfo, dimensionList, memberPropCache);
                                }
                            }
                        }
                    } else {
                        userInfo = userInfoMap.get(userId);
                        if (userInfo != null) {
                            this.addPermInfo2Entry(permTypeList, dimGroup, entryRows, null, userInfo, matchPermInfo, dimensionList, memberPropCache);
                        }
                    }
                });
            }
        });

        // Rows were added to the live collection, so they are pushed to the entry cache and the
        // grid is redrawn, but only when something was added.
        if (entryRows.size() > 0) {
            this.getModel().updateEntryCache(entryRows);
            this.getView().updateView(entryEntityKey);
        }

    }

    /**
     * Writes one grid row for each matched permission record. sourceid is the user or group id and
     * permwaynum the dimension number or group short string; openPermSettingForm later reads both
     * back from the row.
     */
    private void addPermInfo2Entry(List<DimMembPermType> permTypeList, PermDimGroup dimPermGroup, DynamicObjectCollection entryRows, UserInfo userGroupInfo, UserInfo userInfo, List<Object> permInfo, List<Dimension> dimensionList, MemberPropCache memberPropCache) {
        StringBuilder sb = new StringBuilder();
        String source = userGroupInfo == null ? ResManager.loadKDString("用户","DataPermByMemberPlugin_0",
            "epm-eb-formpluin",new Object[0]) : userGroupInfo.getName();
        Long sourceId = userGroupInfo == null ? userInfo.getId() : userGroupInfo.getId();
        String permWay;
        if (dimPermGroup == null) {
            permWay = ResManager.loadResFormat("维度:%1","DataPermByMemberPlugin_1","epm-eb-formpluin",new Object[]{dimensionList.get(0).getName()});
        } else {
            permWay = ResManager.loadResFormat("维度组合:%1","DataPermByMemberPlugin_2","epm-eb-formpluin",new Object[]{dimPermGroup.getName()});
        }
        String permWayNum = dimPermGroup == null ? dimensionList.get(0).getDimNum() : dimPermGroup.getDimShortNumStr();
        // Each element is a RowRecord from the multi-dimension path or a DimMembPermDetailRecord
        // array from the single-dimension path.
        permInfo.forEach((permRowRecord) -> {
            DynamicObject newRow = entryRows.addNew();

            newRow.set("source", source);
            newRow.set("sourceid", sourceId);
            newRow.set("permway", permWay);
            newRow.set("permwaynum", permWayNum);
            newRow.set("user", userInfo.getName());
            byte permVal;
            if (permRowRecord instanceof RowRecord) {
                RowRecord permRow = (RowRecord)permRowRecord;
                permVal = permRow.getPermVal();
                List<MemberRecord> memberRecords = permRow.getMemberRecords();
                // Position i in the record matches position i in dimensionList, so each id is
                // named within its own dimension.
                for(int i = 0; i < memberRecords.size(); ++i) {
                    MemberRecord memberRecord = memberRecords.get(i);
                    sb.append(this.selMemberName(memberRecord.isMember(), memberRecord.getId(), dimensionList, i, memberPropCache)).append(',');
                }
            } else {
                DimMembPermDetailRecord[] permRow = ((DimMembPermDetailRecord[])permRowRecord);
                for(int i = 0; i < permRow.length; ++i) {
                    sb.append(this.selMemberName(permRow[i].isMember(), permRow[i].getMemberId(), dimensionList, i, memberPropCache)).append(',');
                }

                // Array records keep the permission value on their first element.
                permVal = permRow[0].getPermVal();
            }

            if (sb.length() > 0) {
                // Drops the trailing comma; e.g. "Cash,Plan," becomes "Cash,Plan".
                sb.setLength(sb.length() - 1);
            }

            newRow.set("member", sb.toString());
            // The builder is shared across rows, so it is cleared after each row's member text is
            // stored.
            sb.setLength(0);
            Iterator permTypeIterator = permTypeList.iterator();

            while(permTypeIterator.hasNext()) {
                DimMembPermType permType = (DimMembPermType)permTypeIterator.next();
                // One checkbox per DATA-group type, including DATAPERMEXTENDS, ticked when its bit
                // is set in the row's value.
                newRow.set(permType.getBoxKey(), permType.hasPerm(permVal));
            }

        });

    }

    /**
     * Entries that are not members are custom property values and are named from memberPropCache.
     * Members are looked up in the dimension at dimIndex. When neither lookup gives a name, the id
     * is shown, e.g. 42 becomes "42".
     */
    private String selMemberName(boolean isMember, Long memberId, List<Dimension> dimensionList, int dimIndex, MemberPropCache memberPropCache) {
        String name = null;
        if(!isMember) {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(memberId);
            if (propertyValue != null) {
                name = propertyValue.getName();
            }
        } else {
            Member member = dimensionList.get(dimIndex).getMember(memberId);
            if (member != null) {
                name = member.getName();
            }
        }
        if (name == null) {
            name = memberId.toString();
        }
        return name;
    }

    /**
     * Splits the loaded ids into users and groups. It then fetches each group's member users and
     * loads info only for members not already in userInfoMap, so a user who is both granted
     * directly and a group member is looked up once.
     */
    private void selUserInfo(Map<Long, UserInfo> userInfoMap, Map<Long, UserInfo> userGroupInfoMap, Map<Long, Set<Long>> userGroupRefUser, Set<Long> userIds) {
        List<UserInfo> allUserInfo = UserUtils.getUserInfo(userIds, false);
        allUserInfo.forEach(uInfo -> {
            if (uInfo.isUserGroup()) {
                userGroupInfoMap.put(uInfo.getId(), uInfo);
            } else {
                userInfoMap.put(uInfo.getId(), uInfo);
            }

        });
        if (userGroupInfoMap.size() > 0) {
            Map<Long, Set<Long>> allUserGroupMap = UserUtils.queryAllUserGroupMap(userGroupInfoMap.keySet());
            Set<Long> toSearchUserIds = new HashSet(16);
            allUserGroupMap.forEach((groupId, refUserIds) -> {
                userGroupRefUser.put(groupId, refUserIds);
                toSearchUserIds.addAll(refUserIds);
            });
            toSearchUserIds.removeAll(userInfoMap.keySet());
            if (toSearchUserIds.size() > 0) {
                UserUtils.getUserInfo(toSearchUserIds, true).forEach(userInfo -> userInfoMap.put(userInfo.getId(), userInfo));
            }

        }
    }

    /**
     * Switches each user's detail records into rows over the group's dimensions. It scans the rows
     * from last to first, and a type is settled as soon as a row is found that still grants it for
     * the focused member. Settled types are kept in ignoreTypes and skipped for earlier rows. The
     * rows that settled a type become that user's matches.
     */
    private void parseMultiDimPermRecord(PermDimGroup dimGroup, Map<Long, List<Object>> allMatchPermRecords, List<DimMembPermType> permTypeList, Map<Long, DimMembPermRecord> userPermRecord, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long bizModelId, Long focusMemberId, String targetDimNum) {
        List<MemberTree> dimTrees = DimMembPermUtil.getDimViews(dimGroup.getDimNums(), modelCacheHelper, bizModelId);
        Map<String, Set<Long>> memberFilter = new HashMap(1);
        memberFilter.put(targetDimNum, Sets.newHashSet(new Long[]{focusMemberId}));
        userPermRecord.forEach((userId, mainPermRecord) -> {
            List<RowRecord> rowRecords = MembPermRecordUtil.switchPermRecord(mainPermRecord.getAllDetailRecords().values(), dimTrees, true, memberPropCache, true);
            List<DimMembPermType> toCheckPermTypes = new ArrayList(16);
            Set<DimMembPermType> ignoreTypes = new HashSet(16);
            List<Object> matchRows = new LinkedList();
            // Later rows take precedence. E.g. if rows A and B both grant a type and B covers the
            // focused member, B is matched, the type is settled, and A is not considered for it.
            for (int i = rowRecords.size() - 1; i > -1; --i) {
                byte permVal = 0;
                RowRecord rowRecord = rowRecords.get(i);
                Iterator permTypeIterator = permTypeList.iterator();
                while (permTypeIterator.hasNext()) {
                    DimMembPermType permType = (DimMembPermType) permTypeIterator.next();
                    // Collects only types this row grants that no later row has already settled;
                    // permVal holds their bits.
                    if (permType.hasPerm(rowRecord.getPermVal()) && !ignoreTypes.contains(permType)) {
                        toCheckPermTypes.add(permType);
                        permVal = permType.setPermValue(permVal, true);
                    }
                }
                if (!toCheckPermTypes.isEmpty()) {
                    // DATAPERMEXTENDS widens the row to child members and GIVE marks non-data
                    // permission, both passed into member selection.
                    boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(rowRecord.getPermVal());
                    boolean containNotDataPerm = DimMembPermType.GIVE.hasPerm(rowRecord.getPermVal());
                    // Count objects act as mutable holders that lambdas can change. descartesCount
                    // and allMember are passed to selAllDimMember and then read, so they act as
                    // its outputs.
                    Count descartesCount = new Count(1);
                    List<List<PermMemberItem>> allMember = new ArrayList(16);
                    // Index of the first row after this one, the start of the revocation scan for
                    // each combination.
                    Count jCount = new Count(i + 1);
                    // permVal is reassigned in the loop, so an effectively final copy is needed
                    // inside the lambda.
                    byte rowPermVal = permVal;
                    // The last row has nothing after it that could revoke it, so it takes the
                    // direct branch below. That branch only checks that the row covers the
                    // focused member.
                    if (jCount.getCount() < rowRecords.size()) {
                        // Proceeds only when selAllDimMember returns true for this row's members,
                        // with the target dimension limited to the focused member by memberFilter.
                        if (DimMembPermUtil.selAllDimMember(rowRecord.getMemberRecords(), dimTrees, containsChild, containNotDataPerm, memberPropCache, descartesCount, allMember, null, memberFilter)) {
                            Count matchPerm = new Count(0);
                            DimMembPermUtil.parseMemberDKRJ(descartesCount.getCount(), dimTrees, allMember, (memberContext -> {
                                Map<String, PermMemberItem> groupMembers = memberContext.getGroupMembers();
                                // Starts from all bits the row grants and removes data-perm types
                                // if a later row contains the combination.
                                byte pVal = rowPermVal;
                                int j = jCount.getCount();
                                // a later row that contains this member combination revokes the data permissions
                                while (j < rowRecords.size()) {
                                    RowRecord compRow = rowRecords.get(j);
                                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(compRow, dimTrees, groupMembers, memberPropCache, true);
                                    if (!containResult.isMatchMembPerm()) {
                                        ++j;
                                    } else {
                                        // Only types whose isDataPerm is true are cleared; others
                                        // survive the later row.
                                        Iterator revokeIterator = toCheckPermTypes.iterator();

                                        while (revokeIterator.hasNext()) {
                                            DimMembPermType permType = (DimMembPermType) revokeIterator.next();
                                            if (permType.isDataPerm()) {
                                                pVal = permType.setPermValue(pVal, false);
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Bits that survived for earlier combinations; this combination's
                                // surviving bits are added to them.
                                byte matchPermVal = (byte) matchPerm.getCount();
                                if (pVal > 0) {
                                    Iterator matchIterator = toCheckPermTypes.iterator();
                                    while (matchIterator.hasNext()) {
                                        DimMembPermType permType = (DimMembPermType) matchIterator.next();
                                        if (permType.hasPerm(pVal)) {
                                            matchPermVal = permType.setPermValue(matchPermVal, true);
                                        }
                                    }
                                }
                                matchPerm.setCount(matchPermVal);
                                // Returns false once the accumulated bits equal everything the row
                                // granted, true otherwise.
                                if (matchPermVal == rowPermVal) {
                                    return false;
                                } else {
                                    return true;
                                }
                            }));
                            byte matchPermVal = (byte) matchPerm.getCount();
                            // A type that survived for any combination is matched by this row and
                            // settled for all earlier rows.
                            if (matchPermVal > 0) {
                                matchRows.add(rowRecord);
                                permTypeIterator = toCheckPermTypes.iterator();
                                while (permTypeIterator.hasNext()) {
                                    DimMembPermType permType = (DimMembPermType) permTypeIterator.next();
                                    if (permType.hasPerm(matchPermVal)) {
                                        ignoreTypes.add(permType);
                                    }
                                }
                            }
                            // Every matching type is settled, so earlier rows cannot change the
                            // result.
                            if (ignoreTypes.size() == permTypeList.size()) {
                                break;
                            }
                        }
                    } else {
                        // The last row has no later row to revoke it, so it matches as soon as it
                        // grants something and covers the focused member.
                        if (permVal > 0 && DimMembPermUtil.selAllDimMember(rowRecord.getMemberRecords(), dimTrees, containsChild, containNotDataPerm, memberPropCache, descartesCount, allMember, null, memberFilter)) {
                            matchRows.add(rowRecord);
                            permTypeIterator = toCheckPermTypes.iterator();
                            while (permTypeIterator.hasNext()) {
                                DimMembPermType permType = (DimMembPermType) permTypeIterator.next();
                                if (permType.hasPerm(permVal)) {
                                    ignoreTypes.add(permType);
                                }
                            }
                        }
                        if (ignoreTypes.size() == permTypeList.size()) {
                            break;
                        }
                    }
                    // Reset per row, since it collects only the current row's unsettled types.
                    toCheckPermTypes.clear();
                }
            }
            if (matchRows.size() > 0) {
                allMatchPermRecords.put(userId, matchRows);
            }
        });
    }

    /**
     * Indexes the user's detail records by the id of their first entry. Records whose first entry
     * is not a member are grants on property values. Property-value grants are checked first, then
     * the focused member and its ancestors from nearest to farthest. The first record that decides
     * a type settles it in breakPermTypes, and the records that granted a type become matches.
     */
    private void parseSingleDimPermRecord(Map<Long, List<Object>> allMatchPermRecords, List<DimMembPermType> permTypeList, Map<Long, DimMembPermRecord> userPermRecord, List<Long> allParentIds, Long focusMemberId, Set<Long> refPropValIds) {
        userPermRecord.forEach((userId, mainPermRecord) -> {
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            Map<Long, DimMembPermDetailRecord[]> permRecordMap = new HashMap(allDetailRecords.size());
            List<DimMembPermDetailRecord[]> propValRefRecords = new ArrayList(16);
            allDetailRecords.values().forEach(record -> {
                DimMembPermDetailRecord memberRecord = record[0];
                if (!memberRecord.isMember()) {
                    propValRefRecords.add(record);
                }
                permRecordMap.put(memberRecord.getMemberId(), record);
            });
            // Sorted by seq and scanned from the highest seq down, so the latest property-value
            // grant wins.
            propValRefRecords.sort(Comparator.comparingInt(row -> row[0].getSeq()));
            Set<Long> matchMemberIds = new HashSet(permTypeList.size());
            Set<DimMembPermType> breakPermTypes = new HashSet(permTypeList.size());
            if (propValRefRecords.size() > 0) {
                boolean checkedDataPerm = false;
                int end = propValRefRecords.size() - 1;
                for (int index = end; index > -1; --index) {
                    DimMembPermDetailRecord[] rowRecord = propValRefRecords.get(index);
                    byte permVal = rowRecord[0].getPermVal();
                    // The highest-seq property grant carrying GIVE is matched and settles GIVE;
                    // set.add returns false afterwards, so later ones are skipped.
                    if (DimMembPermType.GIVE.hasPerm(permVal) && breakPermTypes.add(DimMembPermType.GIVE)) {
                        matchMemberIds.add(rowRecord[0].getMemberId());
                    }
                    // Only the highest-seq grant on a property value of the focused member decides
                    // data types: it matches if it grants a type, and each data type is settled
                    // either way.
                    if (!checkedDataPerm && refPropValIds != null && refPropValIds.contains(rowRecord[0].getMemberId())) {
                        checkedDataPerm = true;
                        for (DimMembPermType permType : permTypeList) {
                            if (permType.isDataPerm()) {
                                if (permType.hasPerm(permVal)) {
                                    matchMemberIds.add(rowRecord[0].getMemberId());
                                }
                                breakPermTypes.add(permType);
                            }
                        }
                    }
                }
            }
            // Labelled so the inner loop can leave both loops once all types are settled.
            l1:
            for (Long memberId : allParentIds) {
                DimMembPermDetailRecord[] detailRecord = permRecordMap.get(memberId);
                if (detailRecord != null) {
                    byte permVal = detailRecord[0].getPermVal();
                    for (DimMembPermType permType : permTypeList) {
                        if (breakPermTypes.contains(permType)) {
                            continue;
                        }
                        boolean hasPerm = permType.hasPerm(permVal);
                        boolean isGivePerm = permType == DimMembPermType.GIVE;
                        boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal);
                        boolean isFocusMember = memberId.equals(focusMemberId);
                        // A grant counts when it is GIVE, is on the focused member itself, or
                        // extends to children. E.g. focus F has no record and parent P grants a
                        // type with extension: P is matched.
                        if (hasPerm && (isGivePerm || isFocusMember || containsChild)) {
                            breakPermTypes.add(permType);
                            matchMemberIds.add(memberId);
                        } else if (!hasPerm && !isGivePerm && (isFocusMember || containsChild)) {
                            breakPermTypes.add(permType);
                        }
                        if (breakPermTypes.size() == permTypeList.size()) {
                            break l1;
                        }
                    }
                }
            }
            // Matches are looked up back in permRecordMap; being a set, each record appears once
            // per user.
            if (matchMemberIds.size() > 0) {
                List<Object> permRecordRows = new ArrayList(matchMemberIds.size());
                matchMemberIds.forEach(mId -> permRecordRows.add(permRecordMap.get(mId)));
                allMatchPermRecords.put(userId, permRecordRows);
            }
        });
    }

    /**
     * Returns the member, then its parent, and so on upward, e.g. [30, 20, 10] for member 30 under
     * 20 under root 10. The walk ends when the next id is empty or has no member in the given
     * view.
     */
    private List<Long> getAllParentIds(Long memberId, String dimensionNum, Long viewId, IModelCacheHelper modelCacheHelper) {
        List<Long> parentIds = new ArrayList(16);
        while(true) {
            if (notEmpty(memberId)) {
                Member member = modelCacheHelper.getMember(dimensionNum, viewId, memberId);
                if (member != null) {
                    parentIds.add(member.getId());
                    memberId = member.getParentId();
                    continue;
                }

                memberId = null;
            }

            return parentIds;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Passes null so initEntry reads the clicked node from the tree's focus state instead of
        // the event.
        this.initEntry(null);
    }

    private TreeView getTreeView() {
        return (TreeView) this.getControl("treeviewap");
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Matching uses String.contains on number and name, so it is case-sensitive and finds
        // substrings.
        String text = searchEnterEvent.getText();
        if (isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入要搜索的内容","MultiDimMemberF7Plugin_9","epm-eb-formplugin",new Object[0]));
            return;
        }

        String dimensionNumber = this.getDimensionNumber();
        Long dimViewId = this.getDimViewId();
        TreeSearchInfo searchInfo = new TreeSearchInfo();
        // With no dimension, or a required view missing, an empty info is cached and the ENT step
        // below shows the empty tip.
        if (notEmpty(dimensionNumber) && (!this.needDimView() || notEmpty(dimViewId))) {
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            Member rootMember = modelCacheHelper.getMember(dimensionNumber, dimViewId, dimensionNumber);
            if (rootMember != null) {
                List<String> nodeIds = new ArrayList(16);
                if (rootMember.getNumber().contains(text) || rootMember.getName().contains(text)) {
                    nodeIds.add(rootMember.getId().toString());
                }

                if (rootMember.getChildrenNotWithCosmic() != null) {
                    Set<Long> dataSetIds = null;
                    // Uses the same Account dataset filter as initLeftTree, so hits are limited to
                    // nodes the tree can show.
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && ModelServiceHelper.isBGMDModel(this.getModelId())) {
                        dataSetIds = new HashSet(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.getBizModelId()));
                    }

                    Iterator childIterator = rootMember.getChildrenNotWithCosmic().iterator();

                    while(childIterator.hasNext()) {
                        Member child = (Member)childIterator.next();
                        if (dataSetIds != null && !dataSetIds.contains(child.getDatasetId())) {
                            continue;
                        }
                        // Checks the kept child and all its descendants; a member matching on both
                        // number and name is added once.
                        child.iterate(member -> {
                            if (member.getNumber().contains(text) || member.getName().contains(text)) {
                                nodeIds.add(member.getId().toString());
                            }
                        });
                    }
                }
                searchInfo.setNodeIds(nodeIds);
            }
        }
        this.getOrCacheTreeSearchInfo(searchInfo);
        // The new hits are cached first, then ENT focuses the info's current id.
        this.handleSearch(searchInfo, SearchType.ENT);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("permway".equals(fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            this.openPermSettingForm(rowIndex);
        }
    }

    private void openPermSettingForm(int rowIndex) {
        DynamicObject row = this.getModel().getEntryRowEntity(entryEntityKey, rowIndex);
        // Holds a user id or group id, taken from the row written in addPermInfo2Entry.
        String sourceUserId = row.getString("sourceid");
        String dimShortNumStr = row.getString("permwaynum");
        // A "!" prefix marks a group short string, which is expanded to comma-joined dimension
        // numbers; a single dimension number is passed as it is.
        if (dimShortNumStr.startsWith("!")) {
            List<String> dimNumsByShortStr = DimMembPermUtil.getDimNumsByShortStr(dimShortNumStr, this.getIModelCacheHelper());
            dimShortNumStr = String.join(",", dimNumsByShortStr);
        }
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        // Opens the eb_dimmembdataperm form in a new main tab, passing all values as string custom
        // parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_dimmembdataperm");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("modelId", String.valueOf(modelId));
        formShowParameter.setCustomParam("bizModelId", String.valueOf(bizModelId));
        formShowParameter.setCustomParam("userId", sourceUserId);
        formShowParameter.setCustomParam("dimNumStr", dimShortNumStr);
        this.getView().showForm(formShowParameter);
    }

}
