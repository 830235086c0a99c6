/** Stand-in for the host platform's class of this name: the view of a bill (or base data) form. Opened on a saved
 * record (the pk of its show parameter), its model holds that record. */
package kd.bos.mvc.bill;

import kd.bos.base.BaseShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(BaseShowParameter showParameter) {
        super(showParameter);
    }

    /** The entity the bill form holds. */
    @Override
    public String getEntityId() {
        return getModel().getDataEntityType().getName();
    }
}
