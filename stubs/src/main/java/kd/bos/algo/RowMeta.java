/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

public class RowMeta {

    public RowMeta() {
    }

    public RowMeta(Object value) {
    }

    public int getFieldCount() {
        return 0;
    }

    public String getFieldName(int i) {
        return null;
    }
}
