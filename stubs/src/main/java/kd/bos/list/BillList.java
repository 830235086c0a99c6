/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import kd.bos.form.control.Control;
import java.util.List;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.form.control.AbstractGrid;
public class BillList extends Control {

    private String entityId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection currentListAllRows = new ListSelectedRowCollection();
    private final List<Control> items = new java.util.ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void refresh() {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
    }

    public void addAfterBindDataListener(AfterBindDataListener afterBindDataListener) {
    }

    public void setFilter(QFilter filter) {
    }

    public void setCellStyle(List cellStyles) {
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentListAllRows;
    }

    public void setOrderBy(String orderBy) {
    }

    public kd.bos.entity.MainEntityType getEntityType() {
        return entityId == null ? null : kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId);
    }

    public void setBillFormId(String billFormId) {
    }

    public void addPagerClickListener(PagerClickListener pagerClickListener) {
    }

    public void setClearSelection(boolean clearSelection) {
    }

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
    }

    public void addCreateListColumnsListener(CreateListColumnsListener createListColumnsListener) {
    }

    private FilterParameter filterParameter = new FilterParameter();

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter fp) {
        this.filterParameter = fp;
    }

    public Object getFocusRowPkId() {
        return null;
    }

    public void setPageRow(Object pageRow) {
    }

    public Object getPageRow() {
        return null;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<Control> getItems() {
        return items;
    }

    public void addHyperClickListener(Object reportQueryProcess) {
    }

    public void selectRows(int value, boolean value2) {
    }

    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return null;
    }

    public void addCreateListColumnsListener(Object value) {
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
    }

    public void refreshData() {
    }

    public void selectRows(Object value) {
    }

    public void addListRowClickListener(Object targetSchemeListPlugin) {
    }

    public void addListRowSortListeners(kd.bos.list.events.ListRowSortListener listener) {
    }

    public ListContext getContext() {
        return new ListContext();
    }

    /** The list's own settings. */
    public static class ListContext {

        public void setBillFormId(String billFormId) {
        }

        public void setLookup(boolean lookup) {
        }

        public void setBillListId(String billListId) {
        }

        public void setIsolationOrg(boolean isolationOrg) {
        }
    }

    public void putSelectedRows(ListSelectedRowCollection listSelectedRowCollection) {
        this.selectedRows = listSelectedRowCollection == null ? new ListSelectedRowCollection() : listSelectedRowCollection;
    }

    public void setMulti(boolean multiSelect) {
    }

    public FilterParameter getQueryFilterParameter() {
        return new FilterParameter();
    }

    public AbstractGrid.GridState getEntryState() {
        return null;
    }

    public void restoreSelection(String rowId) {
    }

    public void addBeforePackageDataListener(kd.bos.entity.datamodel.events.BeforePackageDataListener listener) {
    }

    public void addPackageDataListener(Consumer consumer) {
    }


    public void addBeforeBindDataListener(Object mobReportListPlugin) {
    }

    public ListModel getListModel() {
        return new ListModel();
    }

    /** The model behind a bill list: how many rows it may return. */
    public static class ListModel {

        private int maxReturnData;

        public void setMaxReturnData(int maxReturnData) {
            this.maxReturnData = maxReturnData;
        }

        public int getMaxReturnData() {
            return maxReturnData;
        }
    }

    public void clearData() {
    }

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return null;
    }

    public void setListFieldsControlColumns(List temp) {
    }

    public String getEntryEntity() {
        return null;
    }

    public void addListRowDoubleClickListener(Object fixTemplateHyperLinkF7Plugin) {
    }

    private final java.util.List<kd.bos.orm.query.QFilter> dataPermQFilters = new java.util.ArrayList<>();

    public java.util.List<kd.bos.orm.query.QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void addCreateListDataProviderListener(Function function) {
    }
}
