/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows of an entry grid's current page. */
public class EntryData {

    public DynamicObject[] getDataEntitys() {
        return new DynamicObject[0];
    }

    public int getStartIndex() {
        return 0;
    }

    public int getEndIndex() {
        return 0;
    }
}
