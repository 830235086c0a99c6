/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows of an entry grid's current page: from the start index up to (not including) the end index. */
public class EntryData {

    private final DynamicObject[] rows;

    public EntryData() {
        this(null);
    }

    public EntryData(Collection<DynamicObject> rows) {
        this.rows = rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] getDataEntitys() {
        return rows;
    }

    public int getStartIndex() {
        return 0;
    }

    public int getEndIndex() {
        return rows.length;
    }
}
