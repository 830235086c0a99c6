/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A click on a hyperlink of a bill list: also the list row clicked. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, ListSelectedRow currentRow) {
        super(source, fieldName, currentRow == null ? -1 : currentRow.getRowKey());
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
