/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

import java.util.Iterator;
import java.util.function.Consumer;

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

    public Object[] getPrimaryKeyValues() {
        return null;
    }

    public Object stream() {
        return null;
    }

    public ListSelectedRowCollection subList(int value, int value2) {
        return null;
    }

    public void removeIf(Consumer consumer) {
    }

    public Object[] getEntryPrimaryKeyValues() {
        return null;
    }

    public void remove(ListSelectedRow dynamicObject) {
    }
}
