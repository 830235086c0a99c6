/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListView {

    public String getBillFormId() {
        return null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return null;
    }
}
