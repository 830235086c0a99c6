/*
 * Drives a dimension-member picker dialog in single- or multi-select mode. On the left is a lazily
 * expanded member tree, in the middle a paged entry grid of selectable members, and beside it a
 * list showing what has been picked. Nearly all state lives in the page cache as Base64-serialized
 * objects: the pruned member tree under "allMember", the left tree, the current match list, the
 * paging counters and the selected ids. Every handler therefore reloads what it needs and writes
 * changes back. initialize must run first to choose the grid, and afterCreateNewData must cache
 * the member tree before refleshRightList can fill the grid; tree clicks, searches and toggles
 * refill the grid, paging goes through the pageinput field to pageTurn, and grid checks and
 * removals update the cached selection that the OK button returns to the parent.
 */
package kd.epm.eb.budget.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.MemberEntity;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 支持多选的F7
 *
 */
public class EbCustomF7Plugin extends AbstractFormPlugin
        implements TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener,
        SelectRowsEventListener, F7SelectedListRemoveListener{

    /**
     * Grid key in use; initialize switches it to "entrymutil" in multi-select mode, and every row
     * field name is built from it as entryKey plus "_id", "_name", "_number" or "_storagetype".
     */
    private String entryKey = "entrysingle";
    /**
     * Set from the show parameter in initialize; in single mode a grid check replaces the
     * selection instead of adding to it.
     */
    private boolean isMulti = false;

    /**
     * Wires the tree, search box, paging images, OK button and selected-list removals to this
     * plugin; the grid's row-selection listener is added in initialize instead, because the grid
     * key is only known there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 左侧树控件
        TreeView treeView = getLeftTreeControl();
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
        //按钮类监听
        Search search = (Search)getControl("searchap1");
        search.addEnterListener(this);
        addClickListeners("img_first", "img_pre", "img_next", "img_last", "btnok");
        // 右侧选择清单监听
        F7SelectedList selectedList = (F7SelectedList)getControl("f7selectedlistap");
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);
    }

    /**
     * 选择分录内勾选事件
     * @param evt
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // Row indexes refer to rows on the current page, so the diff below turns them into member
        // ids before anything is stored; e.g. old [0,2] and new [2,3] give addRows [3] and
        // removeRows [0].
        List<Integer> newSelectRows = evt.getNewRows();
        List<Integer> oldSelectRows = evt.getOldRows();

        // 新增勾选的行
        List<Integer> addRows = newSelectRows.stream().filter(num -> !oldSelectRows.contains(num)).collect(Collectors.toList());
        // 取消勾选的行
        List<Integer> removeRows = oldSelectRows.stream().filter(num -> !newSelectRows.contains(num)).collect(Collectors.toList());

        List<Long> selectMembIds = null;
        // Multi-select starts from the cached selection so ids checked on other pages or before a
        // search survive; single-select starts empty, so only the newly checked row remains.
        if(isMulti) {
            // 多选
            selectMembIds = getSelectedMembIds();
        }else{
            // 单选
            selectMembIds = new ArrayList<>();
        }
        IDataModel dataModel = this.getModel();
        DynamicObject row = null;

        if(!addRows.isEmpty()){
            for(Integer rowNum : addRows){
                row = dataModel.getEntryRowEntity(entryKey, rowNum);
                selectMembIds.add(row.getLong(entryKey + "_id"));
            }
        }

        if(!removeRows.isEmpty()){
            for(Integer rowNum : removeRows){
                row = dataModel.getEntryRowEntity(entryKey, rowNum);
                // Removal is by value: the boxed Long matches the equal id already in the list
                // rather than being taken as an index.
                selectMembIds.remove(Long.valueOf(row.getLong(entryKey + "_id")));
            }
        }

        // 更新F7SelectedList中的selected
        List<ValueTextItem> valueTextItems = new ArrayList();
        // An empty selection leaves the F7SelectedList untouched; names come from the cached
        // member tree, and ids not found there are left out of the display but still cached.
        if(!selectMembIds.isEmpty()){

            F7SelectedList list = getControl("f7selectedlistap");

            DimMembPermTreeNode allMembs = getCacheMemb();

            for(Long membId : selectMembIds){
                DimMembPermTreeNode m = allMembs.getChildNodeByNodeId(membId);
                if(m != null){
                    ValueTextItem item = new ValueTextItem(String.valueOf(membId), m.getMembName());
                    valueTextItems.add(item);
                }
            }
            list.addItems(valueTextItems);
        }

        // Later handlers and setReturnData read only this cache entry, so without the write the
        // change would be lost at the next request.
        cacheSelectedMembIds(selectMembIds);

    }
    /**
     * Loads every member of the current dimension in the model into a map keyed by id, then links
     * each member to its parent so range rules can walk children; only id, number, parent and
     * sequence are filled.
     */
    private Map<Long, MemberEntity> getAllMemb(){
        Map<Long, MemberEntity> members = new HashMap<>(16);
        MemberEntity memb = null;
        String dimNumber = getDimensionNum();
        Long modelId = getModelId();
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("dimension.number", "=", dimNumber);
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        // Entity members are limited to those whose fisexchangerate is "0", and for AuditTrail
        // four fixed member numbers are excluded before the map is built.
        if(dimensionEnum == SysDimensionEnum.Entity){
            qf.add("fisexchangerate","=","0");
        }
        if(dimensionEnum == SysDimensionEnum.AuditTrail){
            qf.add("number", "not in", Arrays.asList("ADJE","CWP", "ManualJournal", "AutoJournal"));
        }
        // The queried entity comes from the dimension enum, so the dimension number must map to a
        // SysDimensionEnum value.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), dimensionEnum.getMemberTreemodel(), "id,number,parent,dseq", qf.toArray(), null);
        Row row = null;
        while (dataSet.hasNext()){
            row = dataSet.next();
            Long id = row.getLong("id");
            memb = new MemberEntity(id, row.getLong("parent"), null,
                    row.getString("number"), 0 ,row.getInteger("dseq"));
            members.put(id, memb);
        }
        dataSet.close();
        // Linking happens after all rows are read, so parents returned after their children still
        // get them; members whose parent is not in the map stay unlinked.
        if(!members.isEmpty()){
            members.values().forEach(member -> {
                MemberEntity parent = members.get(member.getParentId());
                if(parent != null){
                    parent.getChilds().add(member);
                }
            });
        }
        return members;
    }

    /**
     * 获取维度管控范围
     * @return
     */
    private List<Long> getNeedDimensionMap(){
        List<Long> childNumbers = new ArrayList<>();
        List<Long> children = null;
        List<Long> containsNumber = new ArrayList<>();
        List<Map<String, String>> memberList = getDimmensionRang();
        // An empty result means no range was passed, and buildLeftTree then accepts every queried
        // member.
        if(memberList.isEmpty()){
            return containsNumber;
        }
        Map<Long, MemberEntity> allMembs = getAllMemb();
        // Each entry carries an "id" and a "scope" code: "10" takes just that member and other
        // codes expand through queryMemberByRange; results of all entries are concatenated, so
        // overlapping ranges can repeat an id.
        for(Map<String, String> memberCondition : memberList){
            // Clearing is harmless because addAll has already copied the previous entry's ids into
            // containsNumber.
            childNumbers.clear();
            String range = memberCondition.get("scope");
            if("10".equals(range)){
                childNumbers.add(Long.valueOf(memberCondition.get("id")));
            }else{
                MemberEntity member = allMembs.get(Long.valueOf(memberCondition.get("id")));
                childNumbers = queryMemberByRange(range, member, allMembs);
            }
            containsNumber.addAll(childNumbers);
        }

        return containsNumber;
    }

    /**
     * Expands one member by a scope code into member ids using the links built in getAllMemb;
     * unknown codes give an empty list. Example: for P with children A and B, "20" gives [A, B],
     * "30" gives [P, A, B], and "60" for A gives [B].
     */
    private List<Long> queryMemberByRange(String range, MemberEntity member, Map<Long, MemberEntity> allMembs){

        List<Long> childrenId;
        switch (range){
            case "20":
                childrenId = new ArrayList<>();
                // 下级成员 不含自己
                member.getChilds().forEach(memb -> childrenId.add(memb.getId()));
                break;

            case "30" :
                childrenId = new ArrayList<>();
                // 下级成员 含自己
                childrenId.add(member.getId());
                member.getChilds().forEach(memb -> childrenId.add(memb.getId()));
                break;

            case "40" :
                childrenId = new ArrayList<>();
                // 所有下级成员 不含自己
                member.iterate(20, memb -> {
                    childrenId.add(memb.getId());
                });
                // Dropping the member's own id from what iterate collected is the only difference
                // between this code and "50".
                childrenId.remove(member.getId());
                break;

            case "50" :
                childrenId = new ArrayList<>();
                // 所有下级成员 含自己
                member.iterate(20, memb -> {
                    childrenId.add(memb.getId());
                });
                break;

            case "60" :
                // Sibling codes take the parent's children from the map, skipping the member
                // itself only for "60".
                MemberEntity parent = allMembs.get(member.getParentId());
                childrenId = new ArrayList<>();
                // 同级成员
                parent.getChilds().forEach(memb -> {
                    if(!memb.getId().equals(member.getId())){
                        childrenId.add(memb.getId());
                    }
                });
                break;

            case "70" :
                MemberEntity parent2 = allMembs.get(member.getParentId());
                childrenId = new ArrayList<>();
                // 同级成员 含自己
                parent2.getChilds().forEach(memb -> {
                    childrenId.add(memb.getId());
                });
                break;

            case "90" :
                childrenId = new ArrayList<>();
                // 所有叶子成员
                member.iterate(20, memb -> {
                    if(memb.getChilds().isEmpty()){
                        childrenId.add(memb.getId());
                    }
                });
                break;

            case "110" :
                childrenId = new ArrayList<>();
                // 所有父级成员
                member.iterate(20, memb -> {
                    if(!memb.getChilds().isEmpty()){
                        childrenId.add(memb.getId());
                    }
                });
                break;

            default:
                childrenId = new ArrayList<>();
                break;
        }

        return childrenId;
    }
    /**
     * Reads the "dimRang" custom parameter as a JSON array of maps; when it is absent an empty
     * list is returned, meaning no range restriction.
     */
    private List getDimmensionRang(){
        String memberlist = (String)this.getView().getFormShowParameter().getCustomParam("dimRang");
        if(memberlist != null) {
            return SerializationUtils.fromJsonStringToList(memberlist, Map.class);
        }
        return new ArrayList<>();
    }

    /**
     * Each call deserializes a fresh list, so edits to it persist only once cacheSelectedMembIds
     * writes it back; an absent entry gives an empty list.
     */
    public List<Long> getSelectedMembIds(){
        String cacheStr = getPageCache().get("selectMembIds");
        List<Long> membIds = null;
        if(cacheStr != null){
            membIds = (List<Long>)SerializationUtils.deSerializeFromBase64(cacheStr);
        }else{
            membIds = new ArrayList<>();
        }
        return membIds;
    }

    public void cacheSelectedMembIds(List<Long> membIds){
        getPageCache().put("selectMembIds", SerializationUtils.serializeToBase64(membIds));
    }

    /**
     * Returns one ListSelectedRow per cached id to the parent form and then always closes the
     * dialog; with nothing selected the dialog closes without returning data.
     */
    public void setReturnData(){
        List<Long> selectMembIds = getSelectedMembIds();
        if(!selectMembIds.isEmpty()){
            ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
            ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
            Object needNameAndNum = listShowParameter.getCustomParam("needNameAndNum");
            for(Long membId : selectMembIds){
                selectedRows.add(new ListSelectedRow(membId));
            }
            // 补充number和name
            if(needNameAndNum!=null) {
                DimMembPermTreeNode membs = getCacheMemb();
                for (ListSelectedRow row : selectedRows) {
                    DimMembPermTreeNode memb = membs.getChildNodeByNodeId((Long) row.getPrimaryKeyValue());
                    if(memb != null) {
                        row.setName(memb.getMembName());
                        row.setNumber(memb.getMembNumber());
                    }
                }
            }
            this.getView().returnDataToParent(selectedRows);

        }
        this.getView().close();
    }

    /**
     * Must run before the data events, since entryKey decides which grid gets the row-selection
     * listener and which fields every other method reads and writes.
     */
    @Override
    public void initialize() {
        super.initialize();
        isMulti = ((ListShowParameter)this.getView().getFormShowParameter()).isMultiSelect();
        if(isMulti){
            entryKey="entrymutil";
        }
        EntryGrid entryGrid = this.getControl(entryKey);
        entryGrid.addSelectRowsListener(this);
    }

    public TreeView getLeftTreeControl() {
        TreeView treeView = this.getControl("treeview1");
        return treeView;
    }
    public BillList getRightListControl(){
        BillList billList = this.getControl("billlistap");
        return billList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认值
        this.getModel().setValue("getall", true);
        //绑定左侧树
        buildLeftTree();
        // 绑定显示表格
        initEntity();
        // 设置初始选中成员
        cacheSelectIdsOnInit();
        // 刷新右侧表格
        refleshRightList(true);
    }

    /**
     * Seeds the selection cache from the rows the parent passed in, overwriting anything cached;
     * each primary key is cast to Long.
     */
    public void cacheSelectIdsOnInit(){

        ListShowParameter listShowParameter = (ListShowParameter) this.getView()
                .getFormShowParameter();

        List<Long> selectMembIds = new ArrayList<>();

        for(ListSelectedRow row : listShowParameter.getListSelectedRowCollection()){
            selectMembIds.add((Long)row.getPrimaryKeyValue());
        }
        cacheSelectedMembIds(selectMembIds);

    }

    /**
     * Only multi mode switches grids; single mode keeps the form's default visibility.
     */
    public void initEntity(){
        if(entryKey.equals("entrymutil")){
            this.getView().setVisible(false, "entrysingle");
            this.getView().setVisible(true, "entrymutil");
        }
    }

    /**
     *  构建左侧树
     */
    public void buildLeftTree(){

        ListShowParameter showParameter = (ListShowParameter) this.getView()
                .getFormShowParameter();

        // Both "model" (String or Long) and "dimensionNum" are required; a missing one stops the
        // dialog with a business exception.
        Object model = showParameter.getCustomParam("model");
        if (model == null) {
            throw new KDBizException(
                    ResManager.loadKDString("获取体系失败", "EbCustomF7Plugin_0", "epm-eb-budget", new Object[0]));
        }

        Long modelId = model instanceof String ? Long.valueOf((String) model) : (Long) model;

        String dimNum = (String)showParameter.getCustomParam("dimensionNum");
        if (dimNum == null) {
            throw new KDBizException(
                    ResManager.loadKDString("获取维度编码失败", "EbCustomF7Plugin_1", "epm-eb-budget", new Object[0]));
        }

        // The member tree is requested for the current user id.
        DimMembPermTreeNode permTreeNode = DimMembPermUtil.getMembTreeNodeWithDataPerm(modelId, 0L,
                UserUtils.getUserId(), dimNum);

        // When no tree comes back nothing is cached, so getCacheMemb later yields null and
        // refleshRightList returns at once.
        if (permTreeNode == null) {
            return;
        }
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

        // checkIsOnlyLeft reads the same list filters that the query below applies.
        checkIsOnlyLeft(qFilters);

        Row row=null;
        Long rootId = permTreeNode.getMembId();
        TreeNode leftRoot = new TreeNode();
        leftRoot.setId(String.valueOf(rootId));
        leftRoot.setText(permTreeNode.getMembName());
        //管控范围内
        List<Long> rangeMemb = getNeedDimensionMap();

        // 有效成员及其存储类型
        Map<Long,Integer> validMemb=new HashMap<>(16);
        String selectKeys = "id,storagetype";
        // The parent's list filters decide which members are valid, and rows outside a non-empty
        // range list are skipped.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), showParameter.getBillFormId(), selectKeys,
                qFilters.toArray(new QFilter[1]), null);
        while (dataSet.hasNext()){
            row = dataSet.next();
            Long id = row.getLong("id");
            if(!rangeMemb.isEmpty() && !rangeMemb.contains(id)){
                continue;
            }
            // A member with no storage type is recorded with the index of StorageTypeEnum.STORAGE.
            Object storagetype = row.get("storagetype");
            if(storagetype == null || storagetype.equals("")){
                validMemb.put(id, Integer.parseInt(StorageTypeEnum.STORAGE.getOIndex()));
            }else{
                validMemb.put(id, row.getInteger("storagetype"));
            }
        }
        dataSet.close();
        cutTree(permTreeNode, validMemb);
        // After pruning, each node's children are sorted by DimMembPermTreeNode's own ordering,
        // which both the tree and the grid then follow.
        permTreeNode.iterate(20, node1 -> {
            if(!node1.getChildren().isEmpty()){
                Collections.sort(node1.getChilds());
            }
        });
        // A disabled node marks a valid member: refleshRightList lists only nodes whose enable
        // flag is false, and cutTree sets it for each valid descendant.
        if(validMemb.containsKey(permTreeNode.getMembId())){
            permTreeNode.setEnable(false);
        }

        TreeNode childNode = null;
        Map<String, Object> nodeData = null;
        // Only the root and its direct children go to the control; an empty children list makes a
        // node expandable, and deeper levels are added on demand by expandLeftTreeNode.
        for(DimMembPermTreeNode childMemb : permTreeNode.getChilds()){
            childNode = new TreeNode();
            childNode.setId(String.valueOf(childMemb.getMembId()));
            childNode.setText(childMemb.getMembName());
            childNode.setParentid(rootId.toString());

            nodeData = new HashMap<>();
            childNode.setData(nodeData);
            if(!childMemb.getChilds().isEmpty()){
                childNode.setChildren(new ArrayList<>());
            }
            leftRoot.addChild(childNode);
        }

        TreeView treeView = getLeftTreeControl();
        treeView.deleteAllNodes();
        treeView.addNode(leftRoot);
        treeView.expand(leftRoot.getId());
        treeView.focusNode(leftRoot);
        // Three cache entries are written here: the focused node id, the left TreeNode structure,
        // and the whole pruned member tree, which later handlers deserialize instead of querying
        // again.
        cacheLeftNodeId(leftRoot.getId());
        cacheLeftTree(leftRoot);
        getPageCache().put("allMember",SerializationUtils.serializeToBase64(permTreeNode));
    }

    /**
     * 移除既不是有效成员、也没有下级的节点，并给有效成员记录存储类型
     * @param pNode
     * @param validMembIds
     */
    private void cutTree(DimMembPermTreeNode pNode, Map<Long,Integer> validMembIds){
        // Depth-first: a child's subtree is pruned before deciding whether to drop the child, so
        // an invalid node survives when any descendant is valid. Example: invalid A with invalid
        // leaf C loses C, then A has no children and goes too; if C were valid both stay. The node
        // passed in is never removed here.
        Integer storageType = null;
        Iterator<DimMembPermTreeNode> iterator = pNode.getChildren().iterator();
        while (iterator.hasNext()){
            DimMembPermTreeNode childNode = iterator.next();//当前子节点
            storageType = validMembIds.get(childNode.getMembId());
            boolean currentIsValid = false;//当前是否是有效节点
            if(storageType != null){
                currentIsValid = true;
                childNode.getCustomData().put("storageType",storageType);
                childNode.setEnable(false);
            }
            //循环子节点内部
            cutTree(childNode,validMembIds);
            if(childNode.getChildren().isEmpty() && !currentIsValid){
                // Iterator.remove lets the child list shrink during the loop without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * 判断是否只获取带有isleaf=true的过滤
     * @param qFilters
     */
    private void checkIsOnlyLeft(List<QFilter> qFilters){
        // Walks the filters breadth-first, queueing nested filters, and stops at the first isleaf
        // "=" filter whose value is "true" or "1"; then "getall" is set so the grid lists the
        // whole subtree. Null queue entries are skipped.
        boolean onlyLeaf = false;

        // 存在前置过滤
        if(qFilters != null){
            // 过滤队列
            Queue<QFilter> filtersQueues = new LinkedList<>();
            filtersQueues.addAll(qFilters);
            QFilter qFilter = null;
            while (!filtersQueues.isEmpty()){
                qFilter = filtersQueues.poll();
                if(qFilter == null){
                    continue;
                }
                // 判断前置过滤条件
                String prop = qFilter.getProperty().trim();
                if(prop.equals("isleaf")){
                    String cp = qFilter.getCP().trim();
                    if(cp.equals("=")){
                        String val = qFilter.getValue().toString().trim();
                        if(val.equals("true") || val.equals("1")){
                            onlyLeaf = true;
                            break;
                        }
                    }
                }
                // 加入队列循环
                for(QFilter.QFilterNest nest : qFilter.getNests(false)){
                    filtersQueues.add(nest.getFilter());
                }
            }
        }
        if(onlyLeaf){
            this.getModel().setValue("getall", true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        // Changing the scope toggle or the page size rebuilds the grid from page 1 without
        // replacing the selection.
        switch (propKey){
            case "getall" : refleshRightList(false);break;

            case "page_size_select" : refleshRightList(false);break;

            case "pageinput" :
                // The cast assumes the field holds an Integer.
                int newPageNum = (int)e.getChangeSet()[0].getNewValue();
                if(newPageNum <= 0){
                    return;
                }
                // isinit 系统自动跳转
                if(newPageNum == 1 && getPageCache().get("isinit") != null){
                    return;
                }
                getPageCache().remove("isinit");
                pageTurn(newPageNum);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        String clickKey = ((Control)evt.getSource()).getKey();

        // Paging needs currentPage and allCount from a prior refleshRightList; the OK button sits
        // behind the same guard, so it does nothing until those entries exist.
        String  currentPageStr = getPageCache().get("currentPage");
        String allCountStr = getPageCache().get("allCount");
        String pageSizeStr = (String)this.getModel().getValue("page_size_select");

        if(currentPageStr == null || allCountStr == null || pageSizeStr==null){
            return;
        }

        int currentPage = Integer.parseInt(currentPageStr);
        int allCount = Integer.parseInt(allCountStr);
        int pageSize = Integer.parseInt(pageSizeStr);

        switch (clickKey){
            case "img_first" : firstPage(currentPage, allCount, pageSize);break;
            case "img_pre" : prePage(currentPage, allCount, pageSize);break;
            case "img_next" : nextPage(currentPage, allCount, pageSize);break;
            case "img_last" : lastPage(currentPage, allCount, pageSize);break;
            case "btnok" : setReturnData();break;
        }

    }

    /**
     * Page count is the ceiling of allCount / pageSize: 25 rows at 10 per page give 25/10+1 = 3
     * with remainder 5, so 3; 20 rows give 3-1 = 2; zero rows give 0. Moving sets pageinput, which
     * reaches pageTurn through propertyChanged.
     */
    public void  nextPage(int currentPage , int allCount, int pageSize){
        int allPage =  (allCount/pageSize)+1;
        if((allCount%pageSize)==0){
            allPage -= 1;
        }
        if(currentPage + 1 <= allPage){
            this.getModel().setValue("pageinput", currentPage + 1);
        }
    }
    /**
     * Both previous and first page do nothing while already on page 1.
     */
    public void prePage(int currentPage , int allCount, int pageSize){
        if(currentPage > 1){
            this.getModel().setValue("pageinput", currentPage - 1);
        }
    }
    public void firstPage(int currentPage , int allCount, int pageSize){
        if(currentPage > 1){
            this.getModel().setValue("pageinput", 1);
        }
    }
    /**
     * Uses the same ceiling count as nextPage and jumps only from an earlier page.
     */
    public void lastPage(int currentPage , int allCount, int pageSize){
        int allPage =  (allCount/pageSize)+1;
        if((allCount%pageSize)==0){
            allPage -= 1;
        }
        if(currentPage < allPage){
            this.getModel().setValue("pageinput", allPage);
        }

    }
    /**
     * Redraws the grid from the cached "searchMatch" list saved by refleshRightList, so the scope
     * and filter of the last refresh carry over; an absent or empty list leaves the grid as it is.
     */
    public void pageTurn(int newPageNum){
        int pageSize = Integer.parseInt((String)this.getModel().getValue("page_size_select"));
        String cacheStr = getPageCache().get("searchMatch");
        if(cacheStr != null){
            List<DimMembPermTreeNode> searchMatchMemb = (List<DimMembPermTreeNode>)SerializationUtils.deSerializeFromBase64(cacheStr);
            if(!searchMatchMemb.isEmpty()){

                IDataModel dataModel = getModel();
                dataModel.deleteEntryData(entryKey);
                // Rows for the page: with 25 matches and 10 per page, page 3 gives sub = 25-30 =
                // -5, so 10-5 = 5 rows from index 20; page 2 gives sub = 5, so a full 10 rows from
                // index 10.
                int sub = searchMatchMemb.size()-newPageNum * pageSize;
                int membCounts = sub < 0 ? (pageSize + sub) : pageSize;
                dataModel.batchCreateNewEntryRow(entryKey, membCounts);
                DynamicObject row = null;
                DimMembPermTreeNode memb = null;
                String idFile = entryKey + "_id";
                String nameFile = entryKey+"_name";
                String numberFile = entryKey+"_number";
                String storageFile = entryKey+"_storagetype";
                int beginIndex = (newPageNum-1) * pageSize;

                List<Long> selectMembIds = getSelectedMembIds();
                List<Integer> rowNums = new ArrayList<>();

                for(int i = 0; i<membCounts; i++){
                    row =  dataModel.getEntryRowEntity(entryKey, i);
                    memb = searchMatchMemb.get(beginIndex+i);
                    // 记录选中行
                    if(selectMembIds.contains(memb.getMembId())){
                        rowNums.add(i);
                    }
                    row.set(idFile, memb.getMembId());
                    row.set(nameFile, memb.getMembName());
                    row.set(numberFile, memb.getMembNumber());
                    row.set(storageFile, memb.getCustomData().get("storageType"));
                }

                // 设置选中行
                this.getView().updateView(entryKey);
                if(rowNums.size() > 0){
                    int[] rowIndexs = new int[rowNums.size()];
                    for(int i = 0; i < rowNums.size(); i++){
                        rowIndexs[i] = rowNums.get(i);
                    }
                    EntryGrid entryGrid = this.getControl(entryKey);
                    entryGrid.selectRows(rowIndexs, rowIndexs[0]);
                }

                // currentPage changes only after a successful redraw.
                getPageCache().put("currentPage",String.valueOf(newPageNum));
            }

        }
    }

    /**
     * Rebuilds page 1 from the focused tree node: collects valid members under it, filters by the
     * cached search text, resets paging, checks selected rows and caches the matches and counters
     * for pageTurn and click. selectLeftMemb is true only for tree clicks and the initial load.
     */
    public void refleshRightList(boolean selectLeftMemb){
        TreeView treeView = getLeftTreeControl();
        String leftNodeId = treeView.getTreeState().getFocusNodeId();
        boolean isAll = (boolean)this.getModel().getValue("getall");
        String searchKey = getPageCache().get("searchField");

        DimMembPermTreeNode allMemb = getCacheMemb();

        // No cached tree means buildLeftTree returned early, and the grid is left untouched.
        if(allMemb == null) {
            return;
        }

        DimMembPermTreeNode leftNode =allMemb.getChildNodeByNodeId(Long.valueOf(leftNodeId));
        List<DimMembPermTreeNode> listMemb = new ArrayList<>();

        // iterate(1, …) serves the "only subordinates" case when "getall" is off, and iterate(20,
        // …) the whole-subtree listing.
        if(!isAll){
            // 仅下级
            leftNode.iterate(1,child ->{
                if(!child.isEnable()){
                    listMemb.add(child);
                }
            });
        }else{
            leftNode.iterate(20, child->{
                if(!child.isEnable()){
                    listMemb.add(child);
                }
            });
        }

        // 搜索过滤
        if(searchKey != null && searchKey.trim().length() > 0){
            String searchFile = searchKey.trim();
            listMemb.removeIf(child -> !(child.getMembName().contains(searchFile) || child.getMembNumber().contains(searchFile)));
        }
        int pageSize = Integer.parseInt((String)this.getModel().getValue("page_size_select"));
        int allMembCount = listMemb.size();
        // 重置分页模块
        int maxSize = allMembCount / pageSize + 1;
        if((allMembCount%pageSize)==0){
            maxSize -= 1;
        }
        initPagePanel(allMembCount, maxSize);
        // 绑定显示表格数据
        IDataModel iDataModel = this.getModel();

        iDataModel.deleteEntryData(entryKey);
        if(allMembCount > 0){
            iDataModel.batchCreateNewEntryRow(entryKey, pageSize < allMembCount ? pageSize : allMembCount);
            DynamicObject row = null;
            DimMembPermTreeNode memb = null;
            List<Long> selectMembIds = null;

            // 若为单选 根据当前左树成员选中行
            if(isMulti || !selectLeftMemb){
                selectMembIds = getSelectedMembIds();
            }else {
                selectMembIds = new ArrayList<>();
                selectMembIds.add(Long.parseLong(leftNodeId));
            }
            List<Integer> rowNums = new ArrayList<>();
            String idFile = entryKey + "_id";
            String nameFile = entryKey+"_name";
            String numberFile = entryKey+"_number";
            String storageFile = entryKey+"_storagetype";
            for(int rowIndex=0 ; rowIndex < pageSize && rowIndex < allMembCount; rowIndex++){
                row =  iDataModel.getEntryRowEntity(entryKey, rowIndex);
                memb = listMemb.get(rowIndex);
                // 记录选中行
                if(selectMembIds.contains(memb.getMembId())){
                    rowNums.add(rowIndex);
                }
                row.set(idFile, memb.getMembId());
                row.set(nameFile, memb.getMembName());
                row.set(numberFile, memb.getMembNumber());
                row.set(storageFile, memb.getCustomData().get("storageType"));
            }

            // 设置选中行
            this.getView().updateView(entryKey);
            if(rowNums.size() > 0){
                int[] rowIndexs = new int[rowNums.size()];
                for(int i = 0; i < rowNums.size(); i++){
                    rowIndexs[i] = rowNums.get(i);
                }
                EntryGrid entryGrid = this.getControl(entryKey);
                entryGrid.selectRows(rowIndexs, rowIndexs[0]);
            }

            // 记录当前左树选中行若右侧表格未选中则不记录
            if(!isMulti && selectLeftMemb)
            {
                if(rowNums.isEmpty()){
                    selectMembIds.clear();
                }
                cacheSelectedMembIds(selectMembIds);
            }
        }

        // These entries are overwritten on every refresh, even with zero matches, so paging always
        // follows the latest listing.
        getPageCache().put("searchMatch",SerializationUtils.serializeToBase64(listMemb));
        // 当前页
        getPageCache().put("currentPage","1");
        // 所有数量
        getPageCache().put("allCount",String.valueOf(listMemb.size()));

    }

    /**
     * Returns null until buildLeftTree has cached the tree; each call deserializes a separate
     * copy, so edits to it are not kept.
     */
    public DimMembPermTreeNode getCacheMemb(){
        DimMembPermTreeNode allMembs = null;
        String cacheStr = getPageCache().get("allMember");
        if(cacheStr != null){
            allMembs = (DimMembPermTreeNode)SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return allMembs;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The "firsttime" flag limits the initial row check to the first bind, while the title
        // lookup in epm_dimension by model and number runs on every bind.
        if(getPageCache().get("firsttime")==null){
            // 选择右表
            List<Long> selectIds = getSelectedMembIds();
            selectRowsOnEntity(selectIds);
            getPageCache().put("firsttime","true");
        }

        Long modelId = getModelId();
        String dimNumber = getDimensionNum();

        QFBuilder builder = new QFBuilder();
        builder.add( "model","=", modelId);
        builder.add("number", "=", dimNumber);
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id, name, number", builder.toArray());

        if(dimension!=null){
            Label _title = this.getControl("title");
            if(_title != null) {
                _title.setText(dimension.getString("name"));
            }
        }
    }

    /**
     * pageNum and maxSize are both ceiling page counts of allSize; isinit is set before pageinput
     * is reset so propertyChanged ignores that change.
     */
    public void initPagePanel(int allSize ,int maxSize){
        int pageSize = Integer.parseInt((String)this.getModel().getValue("page_size_select"));
        int pageNum = (allSize/pageSize)+1;
        if((allSize%pageSize)==0){
            pageNum -= 1;
        }
        getPageCache().put("isinit","true");
        this.getModel().setValue("allpage", pageNum);
        this.getModel().setValue("pageinput",1);
        updatePageSize(maxSize);
    }

    /**
     * Replaces the pageinput control metadata so its allowed range is [1, maxSize], keeping typed
     * page numbers within the page count.
     */
    public void updatePageSize(int maxSize){
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey("pageinput");
        IntegerField field = new IntegerField();
        field.setKey("pageinput");
        fieldAp.setField(field);
        field.setDataScope("[1,"+maxSize+"]");
        this.getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());
    }

    /**
     * Reads a set of ids from "NoPermMembIdCache", giving an empty set when the entry is absent.
     */
    public Set<Long> getNoPermMembIdCache(){
        Set<Long> membIds = null;
        String cacheStr = getPageCache().get("NoPermMembIdCache");
        if(cacheStr == null){
            membIds = new HashSet<>();
        }else{
            membIds = (Set<Long>)SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return membIds;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A node whose children list exists but is empty has not been loaded, so it is expanded
        // and focused before the refresh; leaves have a null list and skip this.
        String currentNodeId = evt.getNodeId().toString();
        TreeNode root = getLeftTreeCache();
        // 找到对应的树节点
        TreeNode  currentNode = root.getTreeNode(currentNodeId,20);
        if(currentNode.getChildren() != null && currentNode.getChildren().isEmpty()){
            expandLeftTreeNode(currentNodeId, true);
        }
        refleshRightList(true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        evt.getItemKey();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Fired when a node is expanded; it records the node id and loads the children without
        // moving focus.
        String leftTreeNodeId=(String)treeNodeEvent.getNodeId();
        cacheLeftNodeId(leftTreeNodeId);
        expandLeftTreeNode(leftTreeNodeId, false);
    }

    /**
     * Adds one level of children to a cached tree node from the cached member tree, marks those
     * with their own children as expandable, pushes the node to the control and writes the left
     * tree back; a member with no children changes nothing.
     */
    public void expandLeftTreeNode(String leftTreeNodeId, boolean needFocus){
        TreeNode root = getLeftTreeCache();
        // 找到对应的树节点
        TreeNode  currentNode = root.getTreeNode(leftTreeNodeId,20);
        DimMembPermTreeNode allMember = getCacheMemb();
        List<DimMembPermTreeNode> childMembs = allMember.getChildNodeByNodeId(Long.valueOf(leftTreeNodeId)).getChilds();
        if(childMembs.size() > 0){
            TreeNode node = null;
            for(DimMembPermTreeNode childNode : childMembs){
                node = new TreeNode();
                node.setId(childNode.getMembId().toString());
                node.setText(childNode.getMembName());
                node.setParentid(leftTreeNodeId);
                if(!childNode.getChilds().isEmpty()){
                    node.setChildren(new ArrayList<>());
                }
                currentNode.addChild(node);
            }

            TreeView treeView = getLeftTreeControl();
            treeView.addNode(currentNode);
            treeView.updateNode(currentNode);
            if(needFocus){
                treeView.focusNode(currentNode);
            }
            treeView.expand(currentNode.getId());
            cacheLeftTree(root);
        }
    }
    public String getDimensionNum(){
        ListShowParameter showParameter = (ListShowParameter) this.getView()
                .getFormShowParameter();
        String dimNum = (String)showParameter.getCustomParam("dimensionNum");
        return dimNum;
    }
    /**
     * Same parsing as buildLeftTree: the model id may arrive as a String or a Long, and a missing
     * value raises a business exception.
     */
    public Long getModelId(){
        ListShowParameter showParameter = (ListShowParameter) this.getView()
                .getFormShowParameter();

        Object model = showParameter.getCustomParam("model");
        if (model == null) {
            throw new KDBizException(
                    ResManager.loadKDString("获取体系失败", "EbCustomF7Plugin_0", "epm-eb-budget", new Object[0]));
        }

        Long modelId = model instanceof String ? Long.valueOf((String) model) : (Long) model;
        return modelId;
    }
    /**
     * Throws when called before buildLeftTree has cached the left tree.
     */
    public TreeNode getLeftTreeCache(){
        String cacheStr = getPageCache().get("LeftTreeCache");
        if(cacheStr == null) {
            throw new KDBizException(
                    ResManager.loadKDString("获取左树缓存失败", "EbCustomF7Plugin_2", "epm-eb-budget", new Object[0]));
        }
        TreeNode leftTreeNode = (TreeNode)SerializationUtils.deSerializeFromBase64(cacheStr);
        return leftTreeNode;
    }
    public void cacheLeftTree(TreeNode leftTreeRoot) {
        getPageCache().put("LeftTreeCache", SerializationUtils.serializeToBase64(leftTreeRoot));
    }
    public String getCacheLeftNodeId(){
        String leftNodeId = getPageCache().get("CacheLeftNodeId");
        return leftNodeId;
    }
    public void cacheLeftNodeId(String leftTreeNodeId){
        getPageCache().put("CacheLeftNodeId", leftTreeNodeId);
    }
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Focuses the root so the search covers every valid member, stores the text for this and
        // later refreshes, and passes false so a single-mode selection is not replaced by the
        // root.
        TreeNode leftRoot = getLeftTreeCache();
        getLeftTreeControl().focusNode(leftRoot);
        getPageCache().put("searchField", searchEnterEvent.getText());
        refleshRightList(false);
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        // This one handler is registered for both single removals and remove-all.
        Object param = f7SelectedListRemoveEvent.getParam();
        removeSelectRow(param);
    }

    public void removeSelectRow(Object membId){
        List<Long> selectMembs = getSelectedMembIds();
        // A null parameter clears every selection; otherwise the id, given as a String or a Long,
        // is removed by value.
        if(membId == null){
            selectMembs.clear();
        }else{
            Long id = (membId instanceof String) ? Long.valueOf((String)membId) : (Long)membId;
            selectMembs.remove(id);
        }
        // The grid is re-checked before the cache is written so the visible page matches the new
        // selection.
        selectRowsOnEntity(selectMembs);
        cacheSelectedMembIds(selectMembs);
    }

    /**
     * Checks the grid rows whose id is in the list, turning the 1-based "seq" into a 0-based
     * index, or clears the grid's selection state when the list is empty; only rows on the current
     * page can match.
     */
    public void selectRowsOnEntity(List<Long> selectMembs){

        EntryGrid entryGrid = (EntryGrid)this.getControl(entryKey);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
        if(selectMembs.size() > 0){
            List<Integer> rowNums = new ArrayList<>();
            for(DynamicObject row : rows){
                if(selectMembs.contains(row.getLong(entryKey + "_id"))){
                    rowNums.add(row.getInt("seq")-1);
                }
            }
            // 设置选中行
            if(rowNums.size() > 0){
                int[] rowIndexs = new int[rowNums.size()];
                for(int i = 0; i < rowNums.size(); i++){
                    rowIndexs[i] = rowNums.get(i);
                }
                entryGrid.selectRows(rowIndexs, rowIndexs[0]);
            }
        }else{
            entryGrid.clearEntryState();
        }
    }

}
