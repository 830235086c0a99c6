/** Stand-in for the host platform's class of this name: the view of a list form. Its bill list (billlistap) lists
 * the saved records of the list's entity; the rows selected there are the view's selected rows. */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

public class ListView extends FormView implements IListView {

    private final BillList billList = new BillList();

    private final java.util.List<Long> selectedMainOrgIds = new java.util.ArrayList<>();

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

    /** Lists the saved records of the entity again: a row each, with its key, number and name. */
    @Override
    public void refresh() {
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        rows.clear();
        if (getBillFormId() == null) {
            return;
        }
        for (DynamicObject record : ORM.find(getBillFormId(), null, null, -1)) {
            ListSelectedRow row = new ListSelectedRow(record.getPkValue());
            row.setNumber(record.containsProperty("number") ? record.getString("number") : null);
            row.setName(record.containsProperty("name") ? record.getString("name") : null);
            row.setRowKey(rows.size());
            rows.add(row);
        }
    }
}
