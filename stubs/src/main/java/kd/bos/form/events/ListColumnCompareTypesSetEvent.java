/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.List;
import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent {

    public String getListFieldKey() {
        return null;
    }

    public List<ValueMapItem> getComboItems() {
        return null;
    }
}
