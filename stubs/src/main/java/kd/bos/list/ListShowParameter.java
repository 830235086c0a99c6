/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;

public class ListShowParameter {

    public String getBillFormId() {
        return null;
    }

    public void setBillFormId(String memberKey) {
    }

    public void setFormId(String formId) {
    }

    public void setCustomParam(String key, Object value) {
    }

    public void setCaption(Object caption) {
    }

    public Object getListFilterParameter() {
        return null;
    }

    public void setFormConfig(FormConfig formConfig) {
    }

    public void addCustPlugin(String value) {
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return null;
    }

    public boolean isMultiSelect() {
        return false;
    }

    public void setLookUp(boolean lookUp) {
    }

    public void setShowUsed(boolean showUsed) {
    }

    public void setShowApproved(boolean showApproved) {
    }

    public void setMultiSelect(boolean multiSelect) {
    }
}
