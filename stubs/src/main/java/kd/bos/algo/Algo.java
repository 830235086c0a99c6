/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Makes DataSets from rows. */
public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public static Algo create(Object name) {
        return new Algo(String.valueOf(name));
    }

    public DataSet createDataSet(Iterator<?> iterator, RowMeta rowMeta) {
        List<Row> rows = new ArrayList<>();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            rows.add(o instanceof Row ? (Row) o : new Row(rowMeta, (Object[]) o));
        }
        return new DataSet(rowMeta, rows);
    }

    public DataSet createDataSet(Iterator<?> iterator, Object rowMeta) {
        return createDataSet(iterator, (RowMeta) rowMeta);
    }
}
