package kd.epm.eb.app;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** A form plug-in for the start's own test, until the parts' plug-ins compile. */
public class DemoFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        getModel().setValue("status", "open");
        getPageCache().put("opened", "true");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        getView().showTipNotification(e.getProperty().getName() + " is now " + e.getChangeSet()[0].getNewValue());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("demo_detail");
        parameter.setCustomParam("name", getModel().getValue("name"));
        getView().showForm(parameter);
    }
}
