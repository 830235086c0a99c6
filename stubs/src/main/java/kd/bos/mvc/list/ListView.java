/** Stand-in for the host platform's class of this name: the view of a list form. Its bill list (billlistap) lists
 * the saved records of the list's entity; the rows selected there are the view's selected rows. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final BillList billList = new BillList();

    private final java.util.List<Long> selectedMainOrgIds = new java.util.ArrayList<>();

    private kd.bos.entity.filter.ControlFilters controlFilters;

    public ListView(ListShowParameter showParameter) {
        super(showParameter);
        billList.setKey("billlistap");
        billList.setEntityId(showParameter.getBillFormId());
        billList.setView(this);
        addControl("billlistap", billList);
        refresh();
    }

    /** The main organisations (values of the entity's main-org field) chosen in the list's filter. */
    public java.util.List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    /** The values chosen in the list's filter, as its filter was set up or last searched. */
    @Override
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setControlFilters(kd.bos.entity.filter.ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The list's entity, as the host gives it for a list view. */
    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    @Override
    public void clearSelection() {
        billList.putSelectedRows(new ListSelectedRowCollection());
    }

    /** The view updated: its list loads its rows again from the store, as the host's list view does. */
    @Override
    public void updateView() {
        refresh();
    }

    /** Lists the saved records of the entity again, those its opener's list filter and its list's setFilter keep, in its
     * order: a row each, with its key, number and name. */
    @Override
    public void refresh() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        billList.putCurrentListAllRows(rows);
        if (getBillFormId() == null) {
            return;
        }
        ListFilterParameter listFilter = ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
        List<QFilter> filters = listFilter == null ? new ArrayList<>() : new ArrayList<>(listFilter.getQFilters());
        if (listFilter != null && listFilter.getFilter() != null) {
            filters.add(listFilter.getFilter());
        }
        // and the values chosen in its filter's columns but its main org's (a base data column x.name by its ids, as x.id)
        String mainOrg = kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillFormId()).getMainOrg();
        (controlFilters == null ? new java.util.HashMap<String, List<Object>>() : controlFilters.getFilters()).forEach((field, values) -> {
            if (!values.isEmpty() && (mainOrg == null || !field.equals(mainOrg) && !field.startsWith(mainOrg + "."))
                    && !(field.endsWith(".name") && controlFilters.getFilter(field.substring(0, field.length() - 5) + ".id") != null)) {
                filters.add(new QFilter(field, values.size() == 1 ? "=" : "in", values.size() == 1 ? values.get(0) : values));
            }
        });
        for (DynamicObject record : billList.loadRows(billList.loadFilters(filters),
                billList.getOrderBy() != null ? billList.getOrderBy() : listFilter == null ? null : listFilter.getOrderBy())) {
            ListSelectedRow row = new ListSelectedRow(record.getPkValue());
            // a bill's number is its bill number field
            row.setNumber(record.containsProperty("number") ? record.getString("number")
                    : record.containsProperty("billno") ? record.getString("billno") : null);
            row.setName(record.containsProperty("name") ? record.getString("name") : null);
            row.setRowKey(rows.size());
            rows.add(row);
        }
    }
}
