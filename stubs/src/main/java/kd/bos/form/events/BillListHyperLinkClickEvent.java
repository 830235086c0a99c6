/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    public ListSelectedRow getCurrentRow() {
        return null;
    }
}
