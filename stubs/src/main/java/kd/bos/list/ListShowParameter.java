/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import java.util.Map;
import kd.bos.form.OpenStyle;
import kd.bos.form.CloseCallBack;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    /** A list opens as the host's list form. */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String memberKey) {
        this.billFormId = memberKey;
    }

    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The rows the list opens with selected: none until the opener puts some in. */
    private final ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    private boolean multiSelect;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setLookUp(boolean lookUp) {
    }

    public void setShowUsed(boolean showUsed) {
    }

    public void setShowApproved(boolean showApproved) {
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setSelectedRows(Object[] selectedRowsList) {
    }

    public boolean isIsolationOrg() {
        return false;
    }

    public void setSelectedRow(Long modelId) {
    }
}
