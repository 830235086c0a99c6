/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list.events;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;

public interface CreateListDataProviderListener {

    default void initialize() {
    }

    default Long getModelId() {
        return null;
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    default void itemClick(ItemClickEvent evt) {
    }

    default void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default Object getPageCache() {
        return null;
    }

    default IFormView getView() {
        return null;
    }

    default BillList getControl(String key) {
        return null;
    }

    default void writeLog(String value, String value2) {
    }
}
