/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class Control {

    protected String key;

    public void setKey(String key) {
        this.key = key;
    }

    protected IDataModel model;

    protected IFormView view;

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public Object get(String key) {
        return null;
    }

    /** The model set, else its view's (a control the plug-in made itself reads the form's data). */
    public IDataModel getModel() {
        return model != null || view == null ? model : view.getModel();
    }

    public IFormView getView() {
        return view;
    }

    public void setView(Object view) {
        if (view instanceof IFormView) {
            this.view = (IFormView) view;
        }
    }
}
