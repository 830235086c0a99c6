/*
 * Backs a member picker in which dimension members are chosen from a bill list and variables from
 * an entry grid, and both are kept as one selection in the page cache. Each selected item maps its
 * id string to a five-element list [id, number, name, count, tag], where tag "A" marks a member
 * row and "B" a variable row. Every event handler reads the cached map, edits it, writes it back
 * inside a block synchronized on this instance, then calls updateSelected to rebuild the
 * right-hand list from the cache. initData restores earlier choices before any click, looking ids
 * up first among base-entity members and then among period variables.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * 维度成员 F7
 */
public class MemberSelectedF7 extends AbstractSelectedF7 implements IMemberF7Parameter, ISelectedF7Cache {
    /**
     * Loaded by initialize; getF7Parameter fills it lazily if it is read before that.
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * Never returns null: it tries the field, then the page cache, and finally falls back to an
     * empty MemberF7Parameter.
     */
    protected MemberF7Parameter getF7Parameter() {
        if(f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if(f7Parameter == null)
                f7Parameter = new MemberF7Parameter();
        }
        return f7Parameter;
    }

    private IModelCacheHelper modelCacheHelper = null;

    /**
     * The helper is held per instance, so modelId is only consulted when nothing is held yet or
     * reBuilder is true; otherwise the helper built first is returned whatever modelId is passed.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Replaces any parameter that getF7Parameter may have loaded lazily before this point.
        f7Parameter = loadF7Parameter(this.getView(), this.getPageCache());
    }

    @Override
    protected void initData() {
        MemberF7Parameter _f7Param = getF7Parameter();
        if(CollectionUtils.isNotEmpty(_f7Param.getSelectIds())){
            // 上次选择的
            LinkedHashMap<String, List<String>> selectedIds = new LinkedHashMap<>(_f7Param.getSelectIds().size());
            // The keys of getSelectedData drive both the query filter and the loop order, while
            // the completeness check below compares against getSelectIds.
            Set<Long> _memberIds = _f7Param.getSelectedData().keySet();
            // 从成员和变量中加载选择的数据
            QFilter[] filters = {new QFilter("id", "in", _memberIds)};
            List<DynamicObject> selValues = new ArrayList<>(_f7Param.getSelectIds().size());
            // 优先加载成员
            Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(_f7Param.baseEntityNumber(),
                    "id,name,number", filters, null);
            // Walking the requested ids rather than the query result keeps their order and skips
            // ids that are not members.
            for(Long _selectId : _memberIds){
                DynamicObject selValue = members.get(_selectId);
                if(selValue != null){
                    selValues.add(selValue);
                }
            }
            // 放入结果缓存中，并标记为成员
            putSelectedMember(selectedIds, selValues, "A");
            // 判断是不是都查到了
            if(_f7Param.getSelectIds().size() != selectedIds.size()){
                // 再从 变量中加载
                Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
                        "id,name,number", filters, null);
                // Only reached when fewer entries were found as members than were requested; e.g.
                // 3 ids with 2 members found leaves the third to be looked up among variables.
                // Clearing first stops the members from being tagged "B" as well.
                selValues.clear();
                for(Long _selectId : _memberIds){
                    DynamicObject selValue = vars.get(_selectId);
                    if(selValue != null){
                        selValues.add(selValue);
                    }
                }
                // 放入结果缓存中，标记为变量
                putSelectedMember(selectedIds, selValues, "B");
            }

            // 放入缓存
            cacheSelectMember(getPageCache(), selectedIds);

            // 更新右侧显示
            this.updateSelected();
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // The base handling runs first, then the click is merged into the cached selection.
        this.rowClick(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // 单选时,双击直接关闭
        this.rowClick(evt);
        // In single-select mode a double click applies the row through rowClick and then hands the
        // cached selection straight back.
        MemberF7Parameter f7Param = getF7Parameter();
        if( !f7Param.isMultiSelect() ){
            Map<String, List<String>> selected = getSelectedIdsFromCache(this.getPageCache());
            // With nothing selected and a selection required, nothing is returned.
            if( selected.isEmpty() && f7Param.isMustSelected() ){
                return;
            }
            returnSelectedData(getView(), f7Param, selected, getDataParams());
        }
    }

    /**
     * 扩展参数
     * @return
     */
    protected Map<String, Object> getDataParams(){
        // Returns an empty mutable map; subclasses can override it to pass extra data along with
        // the selection.
        return Maps.newHashMap();
    }

    @Override
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        super.ListRowSelectAllEvent(event);
        BillList billList = (BillList) event.getSource();
        // The member rows in the cache are replaced with the list's selected rows, all tagged A;
        // variables picked before stay in it.
        Map<String, List<String>> selectedIds = getSelectRows(billList.getSelectedRows());

        // Reading, editing and writing the cached map is one step guarded by the instance lock, so
        // two handlers on this instance cannot interleave their writes.
        synchronized (this) {
            Map<String, List<String>> cachedIds = getSelectedIdsFromCache(getPageCache());
            cachedIds.values().removeIf(v -> "A".equals(v.get(4)));
            cachedIds.putAll(selectedIds);
            // 放入缓存
            cacheSelectMember(getPageCache(), cachedIds);
        }
        this.updateSelected();
    }

    @Override
    public void ListRowClearAllEvent(EventObject event) {
        super.ListRowClearAllEvent(event);
        // Passing null empties the cached selection, removing variables as well as members.
        cacheSelectMember(getPageCache(), null);
        this.updateSelected();
    }

    /**
     * 行选择点击处理
     * @param evt
     */
    private void rowClick(ListRowClickEvent evt){
        MemberF7Parameter _f7Param = getF7Parameter();
        synchronized (this) {
            // 获取缓存中已选择的结果
            Map<String, List<String>> selectedIds = getSelectedIdsFromCache(getPageCache());
            // 单选下只保留1个
            if(!_f7Param.isMultiSelect()){
                // In single-select mode everything, variables included, is dropped before this
                // click's rows are added.
                selectedIds.clear();
            }
            // Only clicks from a BillList change the map; any other source writes back the map
            // unchanged, or empty in single-select mode.
            if (evt.getSource() instanceof BillList ) {
                BillList billList = (BillList) evt.getSource();
                if (billList != null) {
                    // 先找出需要删除的行
                    Set<String> removeIds = new HashSet<>(selectedIds.size());
                    // 再获取本次操作的id
                    Map<String, List<String>> _selectedIds = getSelectRows(evt.getListSelectedRowCollection());
                    // 删除不在本次选择的缓存行
                    for(Map.Entry<String, List<String>> entry : selectedIds.entrySet()){
                        // 成员才删除
                        if("A".equals(entry.getValue().get(4))
                                && !_selectedIds.containsKey(entry.getKey())){
                            // Only member rows missing from this click's selection are dropped;
                            // e.g. cache {1:A, 2:A, 9:B} and click rows {2, 3} remove 1, keep 9,
                            // and putAll leaves 2, 9 and 3.
                            removeIds.add(entry.getKey());
                        }
                    }
                    // Removing in a second loop avoids changing the map while its entry set is
                    // being iterated.
                    for(String removeId : removeIds){
                        selectedIds.remove(removeId);
                    }
                    // 更新结果
                    selectedIds.putAll(_selectedIds);
                }
            }

            // 放入缓存
            cacheSelectMember(getPageCache(), selectedIds);
        }
        this.updateSelected();
    }

    /**
     * 找出列表中所有被选标记
     * @param rows
     * @return
     */
    private Map<String, List<String>> getSelectRows(ListSelectedRowCollection rows) {
        if(rows == null || rows.isEmpty()){
            // The empty map is immutable; callers only read from it through putAll and
            // containsKey.
            return Collections.emptyMap();
        }
        Map<String, List<String>> selectedIds = Maps.newLinkedHashMapWithExpectedSize(rows.size());
        for(ListSelectedRow row : rows){
            // Keys are the string form of the primary key, so they can be compared with the var_id
            // strings used for variables.
            String pk = IDUtils.toString(row.getPrimaryKeyValue());
            String number = row.getNumber();
            String name = row.getName();
            // key=id, vlaue[id,number,name,count,A/B] A=成员, B=变量
            selectedIds.put(pk, Arrays.asList(pk, number, name, null,"A"));
        }
        return selectedIds;
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        super.selectRowsChange(evt);
        MemberF7Parameter _f7Param = getF7Parameter();
        synchronized (this) {
            // 获取缓存中已选择的结果
            Map<String, List<String>> selectedIds = getSelectedIdsFromCache(getPageCache());
            // 单选下只保留1个
            if(!_f7Param.isMultiSelect()){
                selectedIds.clear();
            }
            // 变量选择时,更新变量结果
            EntryGrid entryGrid = (EntryGrid) evt.getSource();
            // A null grid skips the variable update, but the cache is still rewritten below.
            if (entryGrid != null) {
                DynamicObjectCollection vars = this.getModel().getEntryEntity("entryentity");
                if(vars != null){
                    // 先删除不再选择的项
                    Set<Integer> newSel = new HashSet<>(evt.getNewRows());
                    Set<Integer> oldSel = new HashSet<>(evt.getOldRows());
                    // What remains is the rows that were unticked; e.g. old {0, 1, 2} and new {1,
                    // 3} remove rows 0 and 2, then rows 1 and 3 are put back in with fresh data.
                    oldSel.removeAll(newSel);
                    for(int rowIndex : oldSel){
                        DynamicObject var = vars.get(rowIndex);
                        if(var != null){
                            selectedIds.remove(var.getString("var_id"));
                        }
                    }
                    // 在添加 新勾选的项
                    for(int rowIndex : evt.getNewRows()){
                        // Rows of the entry entity are matched to grid indexes by position, so row
                        // order in the model and in the grid must agree.
                        DynamicObject var = vars.get(rowIndex);
                        if(var != null){
                            String id = var.getString("var_id");
                            // key=id, vlaue[id,number,name,count,A/B] A=成员, B=变量
                            String number = var.getString("var_number");
                            String name = var.getString("var_name");
                            selectedIds.put(id, Arrays.asList(id, number, name, null,"B"));
                        }
                    }
                }
            }

            // 放入缓存
            cacheSelectMember(getPageCache(), selectedIds);

        }
        this.updateSelected();
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        super.RemoveClick(evt);
        this.f7Select_remove_click( evt);
    }

    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        // A null parameter means remove everything; otherwise it carries the id of the one item to
        // remove.
        Object _param = evt.getParam();
        if(_param == null){
            // 清空
            this.cacheSelectMember(getPageCache(), null);
            // 清空选择的行
            this.removeSelectRowState(null, null);
        }else{
            // 删除指定项
            String removeId = _param.toString();
            Map<String, List<String>> selectedIds = null;
            // The key set read after removal is passed on so the variable grid can be re-ticked
            // with the items that remain.
            synchronized (this) {
                // 从缓存中获取选择的数据
                selectedIds = getSelectedIdsFromCache(getPageCache());
                // 从选择中中移除
                selectedIds.remove(removeId);
                // 写入缓存
                this.cacheSelectMember(getPageCache(), selectedIds);
            }
            // 删除指定行的状态
            this.removeSelectRowState(removeId, selectedIds.keySet());
        }
    }

    /**
     * 删除选择的状态
     * @param rowId : null - 全部删除
     * @param selectIds
     */
    protected void removeSelectRowState(String rowId, Set<String> selectIds) {
        // 确定成员列表
        MemberF7Parameter f7Param = getF7Parameter();
        BillList list;
        // Members are listed in a different control when the picker is in view mode.
        if(f7Param.isView()){
            list = this.getControl("viewmembers");
        }else{
            list = this.getControl("billlistap");
        }
        if(rowId == null){
            // 取消选择
            list.clearSelection();
        }else{
            // 取消行选择
            list.restoreSelection(rowId);
            // Writes the list's changed selection state back to the page cache after one row is
            // unticked.
            new ListCache(this.getPageCache()).savePageCache();
        }

        // 删除变量选择
        EntryGrid entryGrid = this.getControl("entryentity");
        if(entryGrid != null){
            // 先取消选择
            entryGrid.clearEntryState();
            if(rowId != null && selectIds != null && !selectIds.isEmpty()){
                // 再更新选择
                int[] selRows = new int[selectIds.size()];
                DynamicObjectCollection vars = this.getModel().getEntryEntity("entryentity");
                int index = 0;
                // The variable rows are re-read from the model, and the rows whose var_id is still
                // selected are collected.
                for(int i = 0, in = vars.size(); i < in; i++){
                    if(selectIds.contains(vars.get(i).getString("var_id"))){
                        selRows[index++] = i;
                    }
                }
                // 只传入实际匹配到的变量行
                entryGrid.selectRows(Arrays.copyOf(selRows, index), 0);
            }
        }
    }

    /**
     * 更新已选数据
     */
    protected void updateSelected(){
        // 获取已经选存的列表
        F7SelectedList selectedF7 = this.getControl("rightselect");
        // 获取缓存中已选择的结果
        Map<String, List<String>> selectedMembers = getSelectedIdsFromCache(getPageCache());

        // 右侧列表显示选择的数据
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        // The iteration order of the cached map sets the display order.
        for(List<String> member : selectedMembers.values()){
            // The value is the id and the label is "name(number)"; e.g. name Sales with number S01
            // shows as "Sales(S01)".
            valueTextItems.add(new ValueTextItem(member.get(0), member.get(2) + "(" + member.get(1) + ")"));
        }
        selectedF7.addItems(valueTextItems);
    }

}
