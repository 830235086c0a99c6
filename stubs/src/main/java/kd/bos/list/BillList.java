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
    private final List<Control> items = new java.util.ArrayList<>();

    /** The entity listed: the one set, else the bill form its list view was opened for. */
    public String getEntityId() {
        if (entityId == null && view != null && view.getFormShowParameter() instanceof ListShowParameter) {
            return ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
        }
        return entityId;
    }

    /** Lists the rows again: its list view's saved records (a row deleted leaves the list, one added joins it). */
    public void refresh() {
        if (view instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) view).refresh();
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        focusRow = null;
        selectedRows = new ListSelectedRowCollection();
    }

    public void addAfterBindDataListener(AfterBindDataListener afterBindDataListener) {
    }

    private QFilter filter;

    /** The filter of the rows listed. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setCellStyle(List cellStyles) {
    }

    private ListSelectedRowCollection listed;

    /** The rows its list view lists (those its opener's list filter keeps, in its order). */
    public void putCurrentListAllRows(ListSelectedRowCollection rows) {
        this.listed = rows;
    }

    /** The rows listed: those its list view put, else the saved records of the listed entity that meet the list's filter. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        if (listed != null) {
            return listed;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (getEntityId() != null) {
            List<QFilter> filters = new java.util.ArrayList<>(filterParameter.getQFilters());
            java.util.stream.Stream.of(filter, filterParameter.getFilter()).filter(java.util.Objects::nonNull).forEach(filters::add);
            for (kd.bos.dataentity.entity.DynamicObject record : loadRows(loadFilters(filters), orderBy)) {
                kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(record.getPkValue());
                // a bill's number is its bill number field
                row.setNumber(record.containsProperty("number") ? record.getString("number")
                        : record.containsProperty("billno") ? record.getString("billno") : null);
                row.setName(record.containsProperty("name") ? record.getString("name") : null);
                rows.add(row);
            }
        }
        return rows;
    }

    private String orderBy;

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The order of its rows, as a plug-in set it on the list or when it loaded its rows (setFilter). */
    public String getOrderBy() {
        return orderBy;
    }

    public kd.bos.entity.MainEntityType getEntityType() {
        return getEntityId() == null ? null : kd.bos.entity.EntityMetadataCache.getDataEntityType(getEntityId());
    }

    public void setBillFormId(String billFormId) {
    }

    public void addPagerClickListener(PagerClickListener pagerClickListener) {
    }

    public void setClearSelection(boolean clearSelection) {
    }

    private final List<kd.bos.form.events.SetFilterListener> setFilterListeners = new java.util.ArrayList<>();

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** The filters of the rows the list loads: those given, its main-org filter, and what setFilter adds when it loads (its set filter
     * listeners hear of it, and the list plug-ins of its view when it is the view's list, billlistap, as a list view raises it). */
    public QFilter[] loadFilters(List<QFilter> given) {
        kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(this);
        event.setQFilters(new java.util.ArrayList<>(given));
        // a list view's main-org filter: its entity's main org in the main orgs chosen in its filter
        String mainOrg = getEntityType() == null ? null : getEntityType().getMainOrg();
        if (mainOrg != null && view instanceof kd.bos.mvc.list.ListView && "billlistap".equals(getKey())
                && !((kd.bos.mvc.list.ListView) view).getSelectedMainOrgIds().isEmpty()) {
            event.setMainOrgQFilter(new QFilter(mainOrg, "in", new java.util.ArrayList<Object>(((kd.bos.mvc.list.ListView) view).getSelectedMainOrgIds())));
        }
        for (kd.bos.form.events.SetFilterListener listener : new java.util.ArrayList<>(setFilterListeners)) {
            listener.setFilter(event);
        }
        if (view != null && "billlistap".equals(getKey())) {
            for (Object plugin : view.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
                if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin && !setFilterListeners.contains(plugin)) {
                    ((kd.bos.list.plugin.AbstractListPlugin) plugin).setFilter(event);
                }
            }
        }
        if (event.getOrderBy() != null) {
            orderBy = event.getOrderBy();
        }
        return event.getMergeQFilters().stream().filter(java.util.Objects::nonNull).toArray(QFilter[]::new);
    }

    /** The rows the list loads by these filters, in this order: first its view's list plug-ins hear beforeCreateListDataProvider
     * (when it is the view's list, billlistap), then the create list data provider listeners registered on the list, and the
     * rows are those of the data provider one of them set (its order expression the list's order), else of the host's. */
    public List<kd.bos.dataentity.entity.DynamicObject> loadRows(QFilter[] filters, String orderBy) {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
        if (view != null && "billlistap".equals(getKey())) {
            for (Object plugin : view.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
                if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
                }
            }
        }
        for (Object listener : new java.util.ArrayList<>(createListDataProviderListeners)) {
            if (listener instanceof kd.bos.list.events.CreateListDataProviderListener) {
                ((kd.bos.list.events.CreateListDataProviderListener) listener).createListDataProvider(args);
            } else {
                ((Function) listener).apply(args);
            }
        }
        kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider() instanceof kd.bos.mvc.list.ListDataProvider
                ? (kd.bos.mvc.list.ListDataProvider) args.getListDataProvider() : new kd.bos.mvc.list.ListDataProvider();
        provider.setQuery(getEntityId(), filters, orderBy);
        provider.setOrderByExpr(orderBy);
        List<kd.bos.dataentity.entity.DynamicObject> rows = provider.getData(0, -1);
        provided = new java.util.HashMap<>();
        if (args.getListDataProvider() != null) {
            rows.forEach(row -> provided.put(row.getPkValue(), row));
        }
        return rows;
    }

    private Map<Object, kd.bos.dataentity.entity.DynamicObject> provided = new java.util.HashMap<>();

    /** The row of this key as the data provider a plug-in set gave it when the list last loaded its rows (with the fields it
     * computes); null when the list listed through the host's own. */
    public kd.bos.dataentity.entity.DynamicObject getProvidedRow(Object pk) {
        return provided.get(pk);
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

    private kd.bos.entity.datamodel.ListSelectedRow focusRow;

    /** The row the user clicked last (its hyperlink, say), until the selection changes. */
    public void focusRow(kd.bos.entity.datamodel.ListSelectedRow row) {
        focusRow = row;
    }

    /** The key of the row the user clicked last, else of the row last selected; null when none is. */
    public Object getFocusRowPkId() {
        kd.bos.entity.datamodel.ListSelectedRow row = focusRow != null ? focusRow : getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    private Object pageRow;

    public void setPageRow(Object pageRow) {
        this.pageRow = pageRow;
    }

    public Object getPageRow() {
        return pageRow;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<Control> getItems() {
        return items;
    }

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperLinkClickListeners = new java.util.ArrayList<>();

    public void addHyperClickListener(Object listener) {
        if (listener instanceof kd.bos.form.events.HyperLinkClickListener) {
            hyperLinkClickListeners.add((kd.bos.form.events.HyperLinkClickListener) listener);
        }
    }

    /** A hyperlink of a row is clicked: the listeners that registered on the list hear of it. */
    public void hyperLinkClick(kd.bos.form.events.HyperLinkClickEvent event) {
        for (kd.bos.form.events.HyperLinkClickListener listener : new java.util.ArrayList<>(hyperLinkClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    /** Selects the row at that index of the rows the list shows: alone, or added to the selection. */
    public void selectRows(int rowIndex, boolean clearOldSelection) {
        if (clearOldSelection) {
            clearSelection();
        }
        ListSelectedRowCollection listed = getCurrentListAllRowCollection();
        if (rowIndex >= 0 && rowIndex < listed.size() && selectedRows.stream().noneMatch(r -> listed.get(rowIndex).getPrimaryKeyValue().equals(r.getPrimaryKeyValue()))) {
            selectedRows.add(listed.get(rowIndex));
        }
    }

    /** The row last selected; null when none is. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /** The list's model: loads the listed entity's records from the store. */
    @Override
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return model != null ? model : LIST_MODEL;
    }

    private static final kd.bos.entity.datamodel.IDataModel LIST_MODEL = new kd.bos.entity.datamodel.IDataModel() {
    };

    public void addCreateListColumnsListener(Object listener) {
    }

    private final List<Object> createListDataProviderListeners = new java.util.ArrayList<>();

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    /** Loads the list's rows again from the store, as refresh does. */
    public void refreshData() {
        refresh();
    }

    /** Selects the listed rows at these indexes (one index, or an int[]). */
    public void selectRows(Object indexes) {
        for (int index : indexes instanceof int[] ? (int[]) indexes : indexes instanceof Integer ? new int[] {(Integer) indexes} : new int[0]) {
            selectRows(index, false);
        }
    }

    private final List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new java.util.ArrayList<>();

    public void addListRowClickListener(Object listener) {
        if (listener instanceof kd.bos.list.events.ListRowClickListener) {
            rowClickListeners.add((kd.bos.list.events.ListRowClickListener) listener);
        }
    }

    /** A row of the list is clicked: the listeners that registered on the list hear of it (a list form's own plug-ins
     * hear of it from their view). */
    public void listRowClick(kd.bos.list.events.ListRowClickEvent event) {
        for (kd.bos.list.events.ListRowClickListener listener : new java.util.ArrayList<>(rowClickListeners)) {
            if (!(listener instanceof kd.bos.list.plugin.AbstractListPlugin)) {
                listener.listRowClick(event);
            }
        }
    }

    public void addListRowSortListeners(kd.bos.list.events.ListRowSortListener listener) {
    }

    private final ListContext context = new ListContext();

    public ListContext getContext() {
        return context;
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
        focusRow = null;
        this.selectedRows = listSelectedRowCollection == null ? new ListSelectedRowCollection() : listSelectedRowCollection;
    }

    private boolean multi;

    /** Whether rows are ticked one after another (a multi-select list): its selection adds up. */
    public void setMulti(boolean multiSelect) {
        this.multi = multiSelect;
    }

    public boolean isMulti() {
        return multi;
    }

    public FilterParameter getQueryFilterParameter() {
        return new FilterParameter();
    }

    private final AbstractGrid.GridState entryState = new AbstractGrid.GridState();

    /** The list's client state (paging, column filter): empty until the client posts some. */
    public AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    public void restoreSelection(String rowId) {
    }

    public void addBeforePackageDataListener(kd.bos.entity.datamodel.events.BeforePackageDataListener listener) {
    }

    public void addPackageDataListener(Consumer consumer) {
    }


    public void addBeforeBindDataListener(Object mobReportListPlugin) {
    }

    private final ListModel listModel = new ListModel();

    public ListModel getListModel() {
        return listModel;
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

    private List<Map<String, Object>> listFieldsControlColumns;

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    @SuppressWarnings("unchecked")
    public void setListFieldsControlColumns(List temp) {
        this.listFieldsControlColumns = temp;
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
        createListDataProviderListeners.add(function);
    }
}
