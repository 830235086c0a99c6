/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/** Rows read from a cube: next() moves to a row, getValues copies its values. */
public class OlapDataReader implements AutoCloseable {

    private final List<Object[]> rows;
    private final int fieldCount;
    private int index = -1;

    public OlapDataReader() {
        this(new ArrayList<>(), 0);
    }

    public OlapDataReader(List<Object[]> rows, int fieldCount) {
        this.rows = rows;
        this.fieldCount = fieldCount;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public boolean next() {
        if (index + 1 < rows.size()) {
            index++;
            return true;
        }
        return false;
    }

    public void getValues(Object[] values) {
        Object[] row = rows.get(index);
        System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
    }

    @Override
    public void close() {
        index = rows.size();
    }
}
