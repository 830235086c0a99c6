/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;
import java.util.List;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;

/**
 * Carries the opening of a field control's F7 selection: the control, row and original value given
 * when raised, a show parameter that can be replaced (a list one by default), a cancel flag, and
 * custom filters that listeners add.
 */
public class BeforeF7SelectEvent extends java.util.EventObject {

    public BeforeF7SelectEvent() {
        super(BeforeF7SelectEvent.class);
    }

    private FormShowParameter formShowParameter = new kd.bos.list.ListShowParameter();

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The field control whose F7 opens, the row and the value it holds: those given when raised. */
    private Object edit;
    private int row;
    private Object originalValue;
    private boolean cancel;
    private final List<QFilter> customQFilters = new java.util.ArrayList<>();

    public Object getSource() {
        return edit;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return edit instanceof BasedataEdit ? ((BasedataEdit) edit).getProperty() : null;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public String getSourceMethod() {
        return null;
    }

    public BeforeF7SelectEvent(Object basedataEditSingleMemberF7, int row, Object originalValue) {
        super(basedataEditSingleMemberF7 == null ? BeforeF7SelectEvent.class : basedataEditSingleMemberF7);
        this.edit = basedataEditSingleMemberF7;
        this.row = row;
        this.originalValue = originalValue;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setFormShowParameter(FormShowParameter parameter) {
        this.formShowParameter = parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public Object getPageId() {
        return null;
    }

    public void showForm(FormShowParameter parameter) {
    }

    public BeforeF7SelectEvent(BasedataEdit eb_singletreef7, int row, Object originalValue) {
        this((Object) eb_singletreef7, row, originalValue);
    }

    public void setFormShowParameter(Object showP) {
        if (showP instanceof FormShowParameter) {
            this.formShowParameter = (FormShowParameter) showP;
        }
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public int getRow() {
        return row;
    }

    public void addCustomQFilter(QFilter qFilter) {
        customQFilters.add(qFilter);
    }
}
