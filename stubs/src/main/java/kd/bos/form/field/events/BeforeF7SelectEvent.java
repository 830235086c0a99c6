/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;
import java.util.List;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends java.util.EventObject {

    public BeforeF7SelectEvent() {
        super(BeforeF7SelectEvent.class);
    }

    private FormShowParameter formShowParameter = new kd.bos.list.ListShowParameter();

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public Object getSource() {
        return null;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return null;
    }

    public Object getOriginalValue() {
        return null;
    }

    public String getSourceMethod() {
        return null;
    }

    public BeforeF7SelectEvent(Object basedataEditSingleMemberF7, int row, Object value) {
        super(basedataEditSingleMemberF7 == null ? BeforeF7SelectEvent.class : basedataEditSingleMemberF7);
    }

    public void setCancel(boolean cancel) {
    }

    public void setFormShowParameter(FormShowParameter parameter) {
        this.formShowParameter = parameter;
    }

    public boolean isCancel() {
        return false;
    }

    public Object getPageId() {
        return null;
    }

    public void showForm(FormShowParameter parameter) {
    }

    public BeforeF7SelectEvent(BasedataEdit eb_singletreef7, int value, Object value2) {
        super(eb_singletreef7 == null ? BeforeF7SelectEvent.class : eb_singletreef7);
    }

    public void setFormShowParameter(Object showP) {
    }

    public List<QFilter> getCustomQFilters() {
        return null;
    }

    public int getRow() {
        return 0;
    }

    public void addCustomQFilter(QFilter qFilter) {
    }
}
