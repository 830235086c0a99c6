/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormView {

    public void returnDataToParent(ListSelectedRowCollection li) {
    }

    public Object getFormId() {
        return null;
    }
}
