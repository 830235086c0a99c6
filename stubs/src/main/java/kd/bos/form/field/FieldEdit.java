/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class FieldEdit {

    public void setKey(String controlKey) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setView(IFormView formView) {
    }

    public void setModel(IDataModel dataModel) {
    }

    public void setEntryKey(String entryKey) {
    }
}
