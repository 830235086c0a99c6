/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.dataentity.entity.LocaleString;

public class FieldEdit extends Control {

    public void setKey(String controlKey) {
        super.setKey(controlKey);
    }

    public void setFieldKey(String controlKey) {
    }

    public void setView(IFormView formView) {
        super.setView(formView);
    }

    public void setModel(IDataModel dataModel) {
    }

    public void setEntryKey(String entryKey) {
    }

    public void setVisible(String key, boolean value) {
    }

    /** The field of the form's data the control edits, as its metadata declares it. */
    public Object getProperty() {
        return view == null ? null : view.getModel().getDataEntityType().getProperty(key);
    }

    public void setCaption(LocaleString caption) {
    }

    public void setMustInput(Boolean isMustInput) {
    }
}
