/*
 * Backs a multi-select dimension member picker with a left tree ("lefttree") and a right entry
 * grid ("entryentity"), where each chosen member carries a range (scope), an optional level and an
 * exclude flag. The selection lives in two places that must stay in step: the grid rows and a
 * page-cache map from member id to a list of strings. The tree-check, remove, delete and
 * property-change handlers each read that map, change it and write it back. The F7 parameter is
 * held in a field, reloaded from the page cache when its version changes, and on submit the cached
 * lists are returned in grid row order with a few extra form values.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractRangeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;

import org.jetbrains.annotations.NotNull;

/**
 * 成员多选，带有范围选择框的F7
 */
public class MemberRangeF7 extends AbstractRangeF7 implements IMemberF7Parameter, ITreeCache, IF7Base, ISelectedF7Cache, TreeNodeCheckListener {

    /**
     * 参数
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * Returns the held parameter, rebuilding it when needed. If the page cache holds a version
     * that differs from the held parameter's version, the held copy is dropped. Otherwise it is
     * kept, including when no version is cached. The version text is read with Long.valueOf, so it
     * must be numeric.
     */
    protected MemberF7Parameter getF7Parameter() {
        if(f7Parameter != null){
            String version = this.getF7ParamVersion(this.getPageCache());
            if(version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0){
                f7Parameter = null;
            }
        }

        // Rebuild path: take the parameter from the page cache, or a new empty one if none is
        // cached, then run check and loadData on it. The method therefore never returns null.
        if (f7Parameter == null) {
            f7Parameter = this.getF7FromCache(this.getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }

    /**
     * 模型缓存
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Once a helper is built it is reused for every later modelId. A different model is only
     * picked up when reBuilder is true.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if (modelCacheHelper == null ||  reBuilder) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return this.modelCacheHelper;
    }



    @Override
    public void initialize() {
        super.initialize();
        // Loads the parameter into the field before initUI and initData run through
        // getF7Parameter. The caption is only set when this load returns a parameter.
        this.f7Parameter = loadF7Parameter(this.getView(),this.getPageCache());

        Label caption = this.getControl("caption");
        if(caption != null && this.f7Parameter != null){
            caption.setText(ResManager.loadResFormat("%1维度成员", "MemberListF7_3", "epm-eb-formplugin", this.f7Parameter.getDimensionName()));
        }
        TreeView treeView = this.getControl("lefttree");
        if (treeView != null) {
            // Registers this plugin as the tree's check listener, so checking or unchecking a node
            // calls treeNodeCheck below.
            treeView.addTreeNodeCheckListener(this);
        }
    }

    /**
     * 左侧树勾选成员：加入已选成员（取消勾选则移出）
     * @param evt
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        String memberId = String.valueOf(evt.getNodeId());
        Map<String, List<String>> selected = this.getSelectedIdsFromCache(this.getPageCache());
        // Uncheck path: delete every grid row for this member, then drop the member from the
        // cached map.
        if (!evt.isChecked()) {
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            // Walks the rows from the end, so deleting row i does not shift the rows still to be
            // visited.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (memberId.equals(rows.get(i).getString("memberid"))) {
                    this.getModel().deleteEntryRow("entryentity", i);
                }
            }
            selected.remove(memberId);
        } else if (!selected.containsKey(memberId)) {
            MemberF7Parameter f7Param = this.getF7Parameter();
            // The new row uses the parameter's default range, or ONLY when none is set.
            RangeEnum range = f7Param.getDefRangeValue() != null ? f7Param.getDefRangeValue() : RangeEnum.ONLY;
            F7CommonUtils.get().addMember(this.getView(), this.getModel(), this.getPageCache(),
                    Collections.singletonMap(IDUtils.toLong(memberId), range.getIndex()),
                    f7Param.getModelId(), f7Param.getDimensionId(), f7Param.getViewId(), "entryentity", f7Param);
            // Re-reads the page cache after addMember and merges it into the local map. Any
            // entries stored there during the add are then kept when the map is written back
            // below.
            selected.putAll(this.getSelectedIdsFromCache(this.getPageCache()));
        }
        this.cacheSelectMember(this.getPageCache(), selected);
    }

    /**
     * 初始化视图参数
     * @param e
     */
    @Override
    protected void initUI(EventObject e) {

        MemberF7Parameter f7Param = this.getF7Parameter();

        //范围
        ComboEdit rangeEdit = (ComboEdit) this.getControl("scope");
        // The scope combo offers only the range items allowed by the parameter.
        rangeEdit.setComboItems(f7Param.getRangeItems());

        //层级
        this.getView().setVisible(f7Param.isShowLevel(), "level");

        //排除
        this.getView().setVisible(f7Param.isShowExclude(), "exclude");
    }

    @Override
    protected void showUI() {
    }

    /**
     * 初始化已选成员
     */
    @Override
    protected void initData() {

        MemberF7Parameter f7Param = this.getF7Parameter();
        if (f7Param == null) {
            return;
        }

        //初始成员
        if (CollectionUtils.isNotEmpty(f7Param.getSelectIds())) {
            // Fills the grid with the members passed in through the parameter's selected data,
            // using the same add routine as a tree check.
            F7CommonUtils.get().addMember(this.getView(),this.getModel(),this.getPageCache(),
                    f7Param.getSelectedData(),
                    f7Param.getModelId(),
                    f7Param.getDimensionId(),
                    f7Param.getViewId(),
                    "entryentity",f7Param);


        }

    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Runs after the base binding, then disables the scope and/or level cells row by row.
        super.entryGridBindData(e);

        MemberF7Parameter f7Param = this.getF7Parameter();

        //锁定范围
        boolean isLockRange = f7Param.isLockRangeSelect();

        //是否显示层级
        boolean isShowLevel = f7Param.isShowLevel();

        //都为false,不需要处理
        if( (!isLockRange && !isShowLevel) || e.getRows() == null ){
            // Nothing is locked when neither range locking nor level display is on, or when no
            // rows are bound.
            return;
        }

        for(RowDataEntity entity : e.getRows()){

            int rowIndex = entity.getRowIndex();
            DynamicObject selected = entity.getDataEntity();

            if( selected == null ){
                continue;
            }

            boolean lockScope = false;
            boolean lockLevel = false;

            // 设置范围锁定
            if( isLockRange
                || RangeF7PropertyCataEnum.Property.getIndex().equals(
                    selected.get("type")) ){
                // Scope is locked on every row when range selection is locked. It is also locked
                // on any row whose type is Property.
                lockScope = true;
            }

            //层级
            if( isShowLevel ){

                String scope = (String) selected.get("scope");
                if( scope != null  ){

                    // Level stays editable only for LEVEL and LEVEL_EXCLUDE ranges. For example,
                    // with level shown, range lock off and a member row whose scope is some other
                    // range, only "level" is disabled. A row with a null scope keeps level
                    // enabled.
                    RangeEnum range = RangeEnum.getRangeByVal(scope);
                    if( RangeEnum.LEVEL != range && RangeEnum.LEVEL_EXCLUDE != range ){
                        lockLevel = true;
                    }

                }

            }

            if( lockScope && lockLevel ){
                getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"scope","level"});
            }else if( lockScope ){
                getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"scope"});
            }else if( lockLevel ){
                getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"level"});
            }

        }

    }

    /**
     * 操作前事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // Only the "donothing" operation key is handled here; it is used as the grid's delete
            // action to keep the left tree in step.
            switch (operateKey) {
                case "donothing" :
                    this.beforeDoOperation_delete(args);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 删除，右侧跟左侧树联动
     * @param args
     */
    private void beforeDoOperation_delete(BeforeDoOperationEventArgs args){

        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {

            // Acts on the focused row only, not on every selected row.
            int rowIndex = entryGrid.getEntryState().getFocusRow();
            DynamicObject selMember = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (selMember != null) {

                TreeView treeView = this.getControl("lefttree");
                if (treeView != null) {
                    String nodeId = selMember.getString("memberid");
                    // Unchecks the member's tree node, then reports the node as unchecked through
                    // treeNodeCheck with an empty parent id.
                    treeView.uncheckNode(nodeId);
                    treeView.treeNodeCheck("",nodeId, Boolean.FALSE);
                }
            }

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyKey = e.getProperty().getName();
        // Dispatches scope, level and exclude edits to handlers that mirror the new value into the
        // cached member list.
        switch (propertyKey) {
            case "scope":
                this.propertyChanged_scope(e);
                break;
            case "level":
                this.propertyChanged_level(e);
                break;
            case "exclude":
                this.propertyChanged_exclude(e);
                break;
            default: break;
        }

    }

    /**
     * 当范围变更时
     * @param e
     */
    protected void propertyChanged_scope(PropertyChangedArgs e){

        ChangeData[] changeDatas = e.getChangeSet();
        if(changeDatas == null||changeDatas.length==0){
            return;
        }

        // Locks on this plugin object while the cached map is read, changed and written back, so
        // one handler's update does not overwrite another's.
        synchronized (this){
            //维度成员缓存
            Map<String, List<String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

            for (ChangeData changeData : changeDatas) {

                DynamicObject member = changeData.getDataEntity();
                // Rows whose member id has no cached entry are skipped. Position 3 of the cached
                // list holds the scope value.
                List<String> memberData = selectedMembers.get(member.getString("memberid"));
                if (memberData != null) {
                    String scopeIndex = (String) changeData.getNewValue();
                    memberData.set(3, scopeIndex);
                    // An empty new scope only updates position 3; the level cell and cached level
                    // are left as they were.
                    if(StringUtils.isNotEmpty(scopeIndex)){

                        Integer _rangeLevel = null;
                        RangeEnum _range = RangeEnum.getRangeByVal(scopeIndex);
                        // A level range enables the level cell and resets it to 1. Any other range
                        // disables it and clears it to null.
                        if (RangeEnum.LEVEL == _range || RangeEnum.LEVEL_EXCLUDE == _range) {
                            this.getView().setEnable(Boolean.TRUE, changeData.getRowIndex(), new String[]{"level"});
                            _rangeLevel = 1;
                        } else {
                            this.getView().setEnable(Boolean.FALSE, changeData.getRowIndex(), new String[]{"level"});
                        }
                        this.getModel().setValue("level", _rangeLevel, changeData.getRowIndex());

                        //缓存中的层级
                        memberData.set(6, _rangeLevel != null? String.valueOf(_rangeLevel):"0");


                    }
                }
            }

            //缓存维度成员
            this.cacheSelectMember(this.getPageCache(), selectedMembers);
        }
    }

    /**
     * 当层级变更时
     * @param e
     */
    protected void propertyChanged_level(PropertyChangedArgs e) {

        ChangeData[] changeDatas = e.getChangeSet();
        if(changeDatas == null||changeDatas.length==0){
            return;
        }

        synchronized (this) {
            //维度成员缓存
            Map<String, List<String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
            for (ChangeData changeData : changeDatas) {
                DynamicObject member = changeData.getDataEntity();
                List<String> memberData = selectedMembers.get(member.getString("memberid"));
                if (memberData != null) {
                    String scopeIndex = (String) changeData.getNewValue();
                    // Stores the raw new level value at position 6, the same slot the scope
                    // handler resets.
                    memberData.set(6, scopeIndex);
                }
            }
            //缓存维度成员
            this.cacheSelectMember(this.getPageCache(), selectedMembers);
        }


    }

    /**
     * 当排除变更时
     * @param e
     */
    protected void propertyChanged_exclude(PropertyChangedArgs e) {

        ChangeData[] changeDatas = e.getChangeSet();
        if(changeDatas == null||changeDatas.length==0){
            return;
        }

        synchronized (this) {
            //维度成员缓存
            Map<String, List<String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
            for (ChangeData changeData : changeDatas) {
                DynamicObject member = changeData.getDataEntity();
                List<String> memberData = selectedMembers.get(member.getString("memberid"));
                if (memberData != null) {
                    // Position 7 holds the exclude flag as "1" or "0". The new value is unboxed,
                    // so it must be a non-null Boolean.
                    Boolean exclude = (Boolean) changeData.getNewValue();
                    memberData.set(7, exclude ? "1" : "0");
                }
            }
            //缓存维度成员
            this.cacheSelectMember(this.getPageCache(), selectedMembers);
        }
    }

    /**
     * 上移
     * @param evt
     */
    @Override
    protected void click_moveUp(EventObject evt) {

        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {

            // Moving needs at least one selected row; otherwise a tip asks the user to pick a
            // member.
            int[] rows = entryGrid.getSelectRows();
            if (rows == null||rows.length==0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
                return;
            }

            Arrays.stream(rows).forEach(rowIndex -> {
                if(rowIndex==0){
                    this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移", "MultipleMemberF7BasePlugin_7", "epm-eb-formplugin"));
                    return;
                }
            });

            this.getModel().moveEntryRowsUp("entryentity",rows);



        }

    }

    /**
     * 下移
     * @param evt
     */
    @Override
    protected void click_moveDown(EventObject evt) {

        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {

            int[] rows = entryGrid.getSelectRows();
            if (rows == null||rows.length==0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
                return;
            }

            // Row count is read once so the last-row check compares against the last index, e.g.
            // rows 0..4 give count-1 = 4.
            int count = this.getModel().getEntryRowCount("entryentity");
            Arrays.stream(rows).forEach(rowIndex -> {
                if(rowIndex==count-1){
                    this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移", "MultipleMemberF7BasePlugin_8", "epm-eb-formplugin"));
                    return;
                }
            });

            this.getModel().moveEntryRowsDown("entryentity",rows);


        }

    }

    /**
     * 移除
     * @param evt
     */
    @Override
    protected void click_remove(EventObject evt) {

        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {

            int[] rows = entryGrid.getSelectRows();
            if (rows == null||rows.length==0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
                return;
            }

            // Collects the member ids of the selected rows, dropping duplicates and rows with no
            // entity.
            Set<String> unCheckedIds = new HashSet<>(rows.length);
            for(int row : rows){
                DynamicObject member = this.getModel().getEntryRowEntity("entryentity",row);
                if(member != null){
                    unCheckedIds.add(member.getString("memberid"));
                }
            }

            synchronized (this){
                Map<String, List<String>> selectData = this.getSelectedIdsFromCache(this.getPageCache());
                // The tree nodes are unchecked while the cached map still holds the removed ids.
                // The rows and the cache entries are only dropped after that.
                F7CommonUtils.get().unClearTreeNode(this.getView(),new ArrayList<>(unCheckedIds),selectData);
                this.getModel().deleteEntryRows("entryentity",rows);
                unCheckedIds.forEach(selectData::remove);
                this.cacheSelectMember(this.getPageCache(),selectData);
            }


            // 删除缓存选择的参数
            MemberF7Parameter f7Param = this.getF7Parameter();
            // The parameter's selected ids appear to start with the member id followed by '@'.
            // Matching on that prefix removes "100@2" for member 100 but not "1001@2".
            List<String> selectIds =  f7Param.getSelectIds();
            if(selectIds != null){
                Set<String> removes = new HashSet<>(selectIds.size());
                for(String selectId : selectIds){
                    for(String unCheckedId : unCheckedIds){
                        if(selectId.startsWith(unCheckedId + '@')){
                            removes.add(selectId);
                            break;
                        }
                    }
                }
                if(!removes.isEmpty()){
                    selectIds.removeAll(removes);
                    // The parameter is written back to the page cache only when something was
                    // removed.
                    cacheF7Parameter(this.getPageCache(),f7Param);
                }
            }

        }

    }


    /**
     * 清空已选
     * @param evt
     */
    @Override
    protected void click_clearSelected(EventObject evt) {

        MemberF7Parameter f7Param = this.getF7Parameter();

        //清空选择数据，更新缓存
        f7Param.setSelectIds(new ArrayList<String>());
        this.cacheF7Parameter(this.getPageCache(),f7Param);

        //前台页面：选择的维度成员信息进行清空
        F7CommonUtils utils = F7CommonUtils.get();
        utils.clearMemberRange(this.getView(),this.getModel(),this.getPageCache());

    }

    /**
     * 确定按钮
     * @param evt
     */
    @Override
    protected void click_submit(EventObject evt) {
        MemberF7Parameter f7Param = this.getF7Parameter();
        // The cached member lists go back to the caller in grid order, along with the extra values
        // from getDataParams.
        Map<String, List<String>> selectData = this.getSelectedData();
        returnSelectedData(this.getView(), f7Param, selectData, this.getDataParams());
    }

    /**
     * 根据当前选中的顺序而获取，缓存数据如下::<br>
     *      key = memberId<br>
     */
    protected Map<String, List<String>> getSelectedData() {

        // Builds a LinkedHashMap in grid row order, so moving rows up or down changes the order
        // returned. Grid rows with no cached entry are left out. Example: rows B, A with only A
        // cached return just {A}.
        Map<String, List<String>> cacheSelected = this.getSelectedIdsFromCache(this.getPageCache());
        Map<String, List<String>> selectDatas = Maps.newLinkedHashMapWithExpectedSize(cacheSelected.size());
        DynamicObjectCollection selectedObj = this.getModel().getEntryEntity("entryentity");
        for(DynamicObject selected: selectedObj){
            String memberId = selected.getString("memberid");
            List<String> selectData = cacheSelected.get(memberId);
            if(selectData != null){
                selectDatas.put(memberId,selectData);
            }
        }

        return selectDatas;

    }

    /**
     * 获取参数<br>
     *
     */
    protected Map<String, Object> getDataParams() {

        // Each key is added only when the form defines that property and its value has the
        // expected type: Boolean for chkfloat and chkaddnew, DynamicObject for parent. Missing
        // keys mean the field is absent or unset.
        Map<String, Object> dataParams = Maps.newHashMap();

        IDataEntityProperty property = this.getModel().getProperty("chkfloat");
        if(property != null){
            Object isFloat = this.getModel().getValue("chkfloat");
            if(isFloat instanceof Boolean){
                dataParams.put("chkfloat",isFloat);
            }
        }

        property = this.getModel().getProperty("chkaddnew");
        if(property != null){
            Object isAddNew = this.getModel().getValue("chkaddnew");
            if(isAddNew instanceof Boolean){
                dataParams.put("chkaddnew",isAddNew);
            }
        }

        property = this.getModel().getProperty("parent");
        if(property != null){
            Object parent = this.getModel().getValue("parent");
            if(parent instanceof DynamicObject){
                dataParams.put("parent",parent);
            }
        }


        return dataParams;

    }

    /**
     * 取消按钮，不返回数据
     * @param evt
     */
    @Override
    protected void click_cancel(EventObject evt) {
        // Returns null to the parent so the caller can tell cancel apart from a submit, then
        // closes the page.
        this.getView().returnDataToParent(null);
        this.getView().close();
    }

    /**
     * 右侧列表查询
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {

        super.search(evt);

        String searchTxt = evt.getText();
        // Entering text searches downward from the anchor row; empty text does nothing here.
        if (StringUtils.isNotEmpty(searchTxt)) {
            this.searchList(searchTxt, true);
        }

    }

    /**
     * 行数据列表搜索
     * @param searchTxt
     * @param isDown
     */
    protected void searchList(@NotNull String searchTxt, boolean isDown){

        DynamicObjectCollection selMembers = this.getModel().getEntryEntity("entryentity");
        List<Integer> selectRows = new ArrayList<>();
        if(selMembers != null && !selMembers.isEmpty()){

            int selRowIndex = -1;
            // CACHE_LIST_ROW_INDEX is the search anchor, set by the last match or the last row
            // click. If it is missing or not a number, it is treated as -1, meaning no anchor.
            String _selRowIndex = getPageCache().get("CACHE_LIST_ROW_INDEX");
            if(StringUtils.isNotEmpty(_selRowIndex)){
                try{
                    selRowIndex = Integer.parseInt(_selRowIndex);
                }catch (Exception err){

                }
            }

            if(isDown){//向下检索

                // Down search starts just after the anchor, or at row 0 with no anchor, and stops
                // at the first match. Example: 5 rows, anchor 2, scans rows 3 and 4 and does not
                // wrap around.
                int rowIndex = selRowIndex != -1 ?selRowIndex + 1 : 0;
                for(int i = rowIndex, in = selMembers.size(); i < in; i++){
                    DynamicObject selMember = selMembers.get(i);
                    if(selMember != null && this.equalsSearchText(selMember,searchTxt)){
                        // The match becomes the new anchor, so repeated searches step through
                        // matches one at a time.
                        getPageCache().put("CACHE_LIST_ROW_INDEX",String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            }else {//向上检索

                // Up search starts just before the anchor, capped at the last row, or at the last
                // row with no anchor. Example: 5 rows, anchor 2, scans rows 1 and 0. With anchor 0
                // nothing is scanned and "not found" is shown.
                int rowIndex = selRowIndex != -1 ?Math.min(selRowIndex - 1, selMembers.size() - 1) :  selMembers.size() - 1;
                for (int i = rowIndex; i >= 0; i--){
                    DynamicObject selMember = selMembers.get(i);
                    if(selMember != null && this.equalsSearchText(selMember,searchTxt)){
                        getPageCache().put("CACHE_LIST_ROW_INDEX",String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }


            }

        }


        // When no row matches, a tip is shown for 1000 ms and the anchor is left unchanged.
        if(selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项",
                    "MemberSingleTreeF7_2", "epm-eb-formplugin"), 1000);
        }else{

            //選中行
            EntryGrid entry = this.getControl("entryentity");
            if (entry != null) {
                int[] rows = selectRows.stream().mapToInt(x -> x).toArray();
                // Selects the matched row in the grid.
                entry.selectRows(rows,0);

            }

        }


    }

    /**
     * 根据搜索关键字，匹配选择的维度成员行，名称区分大小写，编码不区分大小写
     * @param member
     * @param searchTxt
     * @return
     */
    private boolean equalsSearchText(@NotNull DynamicObject member, @NotNull String searchTxt){

        String name = member.getString("name");
        String number = member.getString("number");
        String _searchTxt = searchTxt.toLowerCase();
        // The name is matched case-sensitively and the number case-insensitively. Example: "ab"
        // matches number "XABY" but not name "xAby".
        return (StringUtils.isNotEmpty(name) && name.contains(searchTxt)) || (StringUtils.isNotEmpty(number) && number.toLowerCase().contains(_searchTxt));

    }

    /**
     * 向上搜索
     * @param evt
     */
    @Override
    protected void click_searchUp(EventObject evt) {
        // The up and down buttons reuse the key currently in the "searchlist" box and do nothing
        // when it is empty.
        Search search = this.getControl("searchlist");
        if(search != null && StringUtils.isNotEmpty(search.getSearchKey())){
            this.searchList(search.getSearchKey(),false);
        }
    }

    /**
     * 向下搜索
     * @param evt
     */
    @Override
    protected void click_searchDown(EventObject evt) {
        Search search = this.getControl("searchlist");
        if(search != null && StringUtils.isNotEmpty(search.getSearchKey())){
            this.searchList(search.getSearchKey(),true);
        }
    }

    /**
     * 列表中的选择
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A row click moves the search anchor, so the next up or down search continues from the
        // clicked row.
        getPageCache().put("CACHE_LIST_ROW_INDEX",String.valueOf(evt.getRow()));
    }

    /**
     * 属性行超链接：打开属性成员详情
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);

        DynamicObject object = getModel().getEntryRowEntity("entryentity",event.getRowIndex());
        if (object != null) {

            // Only rows whose type is Property open a detail form; any other row shows a tip.
            RangeF7PropertyCataEnum cataEnum = RangeF7PropertyCataEnum.ofIndex(object.getString("type"));
            if(RangeF7PropertyCataEnum.Property == cataEnum) {
                // For a Property row, memberid holds the property value id that is passed to the
                // detail form.
                Long propValueId = object.getLong("memberid");
                MemberF7Parameter f7Param = this.getF7Parameter();
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_customproperty_member");
                Map<String, Object> customMap = new HashMap<>(4);
                customMap.put("model", f7Param.getModelId());
                customMap.put("propertyValueId", propValueId);
                customMap.put("dimId", f7Param.getDimensionId());
                customMap.put("dimNumber", f7Param.getDimensionNumber());
                customMap.put("needCheckPerm", f7Param.isVerifyPermission());
                // The business model id and view id are passed as strings, while the model id and
                // dimension id keep their own types.
                customMap.put("bizModel", String.valueOf(f7Param.getBusModelId()));
                customMap.put("viewId", String.valueOf(f7Param.getViewId()));
                formShowParameter.setCustomParams(customMap);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("仅属性支持查看详情。","MultiMemberRangeF7Plugin_22","epm-eb-formplugin"));
            }

        }

    }
}
