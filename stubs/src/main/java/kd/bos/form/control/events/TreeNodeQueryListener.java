/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.List;
import java.util.function.Supplier;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
public class TreeNodeQueryListener {

    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void expandClick(ListExpandEvent e) {
    }

    public boolean isEmpty(List opinions) {
        return false;
    }

    public String getCache(String key, Class clazz, Supplier supplier) {
        return null;
    }

    public Object getEntryValue(String key, Object value, int rowIndex) {
        return null;
    }

    public Object getCustomFormParam(String key) {
        return null;
    }

    public boolean isNewEbForm() {
        return false;
    }

    public Object getModel() {
        return null;
    }
}
