package kd.epm.eb.spread.template.spreadmanager.list;

import java.util.ArrayList;

/**
 * A sparse list for row/column member positions: reading past the end gives null, and setting or
 * inserting past the end first pads the list with nulls up to that position.
 */
public class SPArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public SPArrayList() {
        super();
    }

    public SPArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public E get(int index) {
        if (index >= size()) {
            return null;
        }
        return super.get(index);
    }

    @Override
    public E set(int index, E element) {
        if (index >= size()) {
            padTo(index);
            super.add(element);
            return null;
        }
        return super.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        if (index > size()) {
            padTo(index);
        }
        super.add(index, element);
    }

    /**
     * Appends nulls until the list has exactly size entries.
     */
    private void padTo(int size) {
        ensureCapacity(size + 1);
        while (size() < size) {
            super.add(null);
        }
    }
}
