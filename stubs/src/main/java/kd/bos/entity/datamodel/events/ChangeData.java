/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

public class ChangeData {

    public Object getNewValue() {
        return null;
    }

    public Object getOldValue() {
        return null;
    }

    public Object getDataEntity() {
        return null;
    }

    public int getRowIndex() {
        return 0;
    }
}
