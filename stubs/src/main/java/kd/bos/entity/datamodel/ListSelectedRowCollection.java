/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

import java.util.Iterator;

public class ListSelectedRowCollection implements Iterable<ListSelectedRow> {

    public Iterator<ListSelectedRow> iterator() {
        return null;
    }

    public void add(ListSelectedRow listSelectedRow) {
    }

    public int size() {
        return 0;
    }

    public void clear() {
    }

    public void addAll(ListSelectedRowCollection listSelectedRowCollection) {
    }

    public ListSelectedRow get(int value) {
        return null;
    }

    public boolean isEmpty() {
        return false;
    }

    public void setClearFlag(boolean clearFlag) {
    }
}
