/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent {

    public List<RowDataEntity> getRows() {
        return null;
    }

    public int getStartIndex() {
        return 0;
    }

    public Object getSource() {
        return null;
    }

    public java.util.Map<String, Object> getData() {
        return data;
    }

    private final java.util.Map<String, Object> data = new java.util.HashMap<>();
}
