/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.plugin;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public abstract class AbstractMobFormPlugin {

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
    }

    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
    }

    public Object getView() {
        return null;
    }

    public void addClickListeners(String value) {
    }

    public Control getControl(String key) {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }
}
