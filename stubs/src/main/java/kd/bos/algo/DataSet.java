/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

public class DataSet implements AutoCloseable, Iterable<Row> {

    public boolean hasNext() {
        return false;
    }

    public Row next() {
        return null;
    }

    public DataSet[] splitByGroup(String value) {
        return null;
    }

    public boolean isEmpty() {
        return false;
    }

    public void close() {
    }

    public Object getRowMeta() {
        return null;
    }

    public JoinDataSet join(DataSet dataSet, Object value) {
        return null;
    }

    public DataSet copy() {
        return null;
    }

    public DataSet distinct() {
        return null;
    }
}
