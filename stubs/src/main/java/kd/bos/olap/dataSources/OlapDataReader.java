/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class OlapDataReader {

    public int getFieldCount() {
        return 0;
    }

    public boolean next() {
        return false;
    }

    public void getValues(Object[] values) {
    }

    public void close() {
    }
}
