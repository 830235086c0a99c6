/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class Control {

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public void setModel(IDataModel model) {
    }

    public void setView(IFormView view) {
    }

    public String getKey() {
        return key;
    }

    public Object get(String key) {
        return null;
    }

    public Object getModel() {
        return null;
    }

    public Object getView() {
        return null;
    }

    public void setView(Object view) {
    }
}
