/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {

    public int getRowIndex() {
        return 0;
    }

    public DynamicObject getDataEntity() {
        return null;
    }
}
