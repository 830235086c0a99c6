/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A list of data entities (entry rows or query results), with the type of its rows and its owner. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private Object parent;
    private int startRowIndex;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent, Collection<? extends DynamicObject> rows) {
        this(dynamicObjectType, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    /** Adds a new row of this collection's row type and returns it. */
    public DynamicObject addNew() {
        if (dynamicObjectType == null) {
            dynamicObjectType = new DynamicObjectType();
        }
        DynamicObject row = new DynamicObject(dynamicObjectType);
        row.setParent(parent);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (dynamicObjectType == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public int getRowCount() {
        return size();
    }
}
