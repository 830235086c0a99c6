/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A null source becomes a fresh Object, since EventObject's constructor rejects null with
 * IllegalArgumentException.
 */
public class ItemClickEvent extends EventObject {

    private String itemKey;
    private String operationKey;

    public ItemClickEvent() {
        this(null, null, null);
    }

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source == null ? new Object() : source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public ItemClickEvent(Object source, Object itemKey, String operationKey) {
        this(source, itemKey == null ? null : String.valueOf(itemKey), operationKey);
    }

    public ItemClickEvent(Object source, String itemKey, Object operationKey) {
        this(source, itemKey, operationKey == null ? null : String.valueOf(operationKey));
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
