package kd.epm.eb.formplugin.dimension;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

public class DimensionManagerList {
    public Object dimInfo;
    public Object log;

    public void registerListener(EventObject e) {
        // GAP: body to write
    }

    public void afterBindData(EventObject e) {
        // GAP: body to write
    }

    protected void initMemberTree() {
        // GAP: body to write
    }

    protected DynamicObject[] reGetMember(DynamicObject[] members, String selectFields) {
        // GAP: body to write
        return null;
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // GAP: body to write
    }

    protected List<DynamicObject> queryAllView(long modelId, long dimensionId, String selectFields) {
        // GAP: body to write
        return null;
    }

    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // GAP: body to write
    }

    protected void afterRefreshMemberExpandOne(TreeEntryGrid treeEntry, int focusRowIndex) {
        // GAP: body to write
    }

    protected void beforeSearchMemberExpandNode() {
        // GAP: body to write
    }

    public void cellClick(CellClickEvent evt) {
        // GAP: body to write
    }

    protected void afterSearchMember(List<Long> searchResult, Long focusId, TreeEntryGrid treeEntryGrid, int row) {
        // GAP: body to write
    }

    protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        // GAP: body to write
    }

    protected void setBtnVisible(DimManagerInfo dimInfo) {
        // GAP: body to write
    }

    public void click(EventObject evt) {
        // GAP: body to write
    }

    public void itemClick(ItemClickEvent evt) {
        // GAP: body to write
    }

    public void doSearch(SearchEnterEvent evt) {
        // GAP: body to write
    }

    protected void afterMemberSearchOperate(Integer currentRow) {
        // GAP: body to write
    }

    protected void cacheSearchedRow(int searchedRow) {
        // GAP: body to write
    }

    public void afterCreateNewData(EventObject e) {
        // GAP: body to write
    }

    protected Long getModelIdAfterCreateNewData(Long modelId) {
        // GAP: body to write
        return null;
    }

    protected String getSelectFields(DimManagerInfo dimInfo) {
        // GAP: body to write
        return null;
    }

    protected void selectRows(TreeEntryGrid treeEntry, int rowKey) {
        // GAP: body to write
    }

    protected int[] getSelectRows() {
        // GAP: body to write
        return null;
    }

    public void initViewTree() {
        // GAP: body to write
    }

    public Object getControl(String key) {
        // GAP: body to write
        return null;
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public Object getPageCache() {
        // GAP: body to write
        return null;
    }

    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // GAP: body to write
    }

    public void treeNodeDoubleClick(TreeNodeEvent treeNodeEvent) {
        // GAP: body to write
    }

    public Object getOperateAllKeys() {
        // GAP: body to write
        return null;
    }

    public DimManagerInfo getDimManagerInfo() {
        // GAP: body to write
        return null;
    }

    public String getEntityNumber(Object dimInfo) {
        // GAP: body to write
        return null;
    }

    public Object getMemberTreeOrderBy() {
        // GAP: body to write
        return null;
    }

    public void putCache(String key, Object rowIndex) {
        // GAP: body to write
    }

    public IDataModel getModel() {
        // GAP: body to write
        return null;
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public DynamicObjectCollection getAllSearchMember() {
        // GAP: body to write
        return null;
    }

    public int getEntryEntityRow(Long child) {
        // GAP: body to write
        return 0;
    }

    public void findHasLoadParent(Map map, long focusId, List parentList, Long value) {
        // GAP: body to write
    }

    public void expendOneEvevt(int focusRow, TreeEntryGrid treeentryentity) {
        // GAP: body to write
    }
}
