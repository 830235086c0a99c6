/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import java.util.ArrayList;
import kd.bos.dataentity.entity.LocaleString;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.FuzzySearch;

public class BasedataEdit extends FieldEdit {

    private String fieldKey;
    private QFilter qFilter;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setFieldKey(String f7key) {
        this.fieldKey = f7key;
    }

    public void setModel(Object model) {
        if (model instanceof kd.bos.entity.datamodel.IDataModel) {
            setModel((kd.bos.entity.datamodel.IDataModel) model);
        }
    }

    public void setDisplayProp(String displayProp) {
    }

    public void setQFilter(QFilter qfilter) {
        this.qFilter = qfilter;
    }

    private String entryKey;

    public void setEntryKey(String sign) {
        this.entryKey = sign;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public void setQFilters(ArrayList qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /**
     * The caption is dropped in this stub, while the platform's control shows it as the field's
     * label.
     */
    public void setCaption(LocaleString caption) {
    }

    public QFilter getSearchFilter() {
        return null;
    }

    public void addBasedataFuzzySearchListener(Object value) {
    }

    public List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    /**
     * Does nothing in this stub, while the platform's control opens the F7 selection form.
     */
    public void click() {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void addBeforeF7SelectListener(Object value) {
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    @SuppressWarnings("unchecked")
    public void setQFilters(List qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    /** The field of the form's data the control edits (by its field key, else its key). */
    public IDataEntityProperty getProperty() {
        kd.bos.entity.datamodel.IDataModel model = getModel();
        return model == null || model.getDataEntityType() == null ? null
                : model.getDataEntityType().findProperty(fieldKey != null ? fieldKey : key);
    }

    /** Whether the field is a field of an entry's rows. */
    public boolean isEntryProperty(Object property) {
        return property instanceof IDataEntityProperty
                && ((IDataEntityProperty) property).getParent() instanceof kd.bos.entity.EntryType;
    }

    /**
     * The listener is dropped in this stub, so afterF7Select is never called, unlike the
     * platform's control, which calls it after a selection.
     */
    public void addAfterF7SelectListener(AfterF7SelectListener afterF7SelectListener) {
    }

    public boolean isF7Click() {
        return false;
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
        return null;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void addAfterF7SelectListener(Object value) {
    }
}
