/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class OlapDataWriter extends OlapDataReader implements AutoCloseable {

    public void setValues(Object[] values) {
    }

    public void flush() {
    }

    public void close() {
    }
}
