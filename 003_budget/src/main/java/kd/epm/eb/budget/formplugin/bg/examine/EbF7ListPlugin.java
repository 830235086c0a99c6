/*
 * Pick-list plugin: clicking btnok sends the rows selected in billlistap back to the parent view
 * and then closes this view.
 */
package kd.epm.eb.budget.formplugin.bg.examine;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class EbF7ListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for btnok.
        this.addClickListeners("btnok");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if(clickKey.equals("btnok")){
            // The selection is read at click time and returned even when it is empty.
            ListSelectedRowCollection rows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            this.getView().returnDataToParent(rows);
            this.getView().close();
        }

    }


}
